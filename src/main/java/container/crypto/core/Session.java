package container.crypto.core;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

/**
 * The plain content of a key container: an RSA private key and, once a certificate was
 * imported, the certificate (DER). Encoded as
 * SEQUENCE { INTEGER 0, RSAPrivateKey, [0] EXPLICIT OCTET STRING certificate OPTIONAL }.
 */
public class Session {

    private static final int VERSION = 0;

    /** The private key. */
    public RSAPrivateCrtKeyParameters key;

    /** The certificate (DER), or null when none was imported. */
    public byte[] payload;

    private Session(RSAPrivateCrtKeyParameters key, byte[] payload) {
        this.key = key;
        this.payload = payload;
    }

    /**
     * Encodes a session holding only the key.
     */
    public static byte[] create(RSAPrivateCrtKeyParameters key) throws IOException {
        return encode(key, null);
    }

    /**
     * Encodes a session holding the key and the certificate given in Base64 (standard or URL-safe
     * alphabet, padding optional).
     *
     * @return the encoded session, or null when the certificate is not one for this key
     */
    public static byte[] derive(RSAPrivateCrtKeyParameters key, String payloadBase64)
            throws IOException, CertificateException {
        String text = payloadBase64.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        byte[] der = Base64.getMimeDecoder().decode(text);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        if (!(cert.getPublicKey() instanceof RSAPublicKey)
                || !((RSAPublicKey) cert.getPublicKey()).getModulus().equals(key.getModulus())) {
            return null;
        }
        return encode(key, cert.getEncoded());
    }

    /**
     * Decodes a session.
     *
     * @throws IllegalArgumentException when the bytes are not an encoded session (such as bytes
     *                                  decrypted with a wrong PIN)
     */
    public static Session parse(byte[] encoded) {
        ASN1Sequence seq;
        try {
            seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encoded));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("not a key container", e);
        }
        if (seq.size() < 2 || seq.size() > 3
                || ASN1Integer.getInstance(seq.getObjectAt(0)).intValueExact() != VERSION) {
            throw new IllegalArgumentException("not a key container");
        }
        RSAPrivateKey rsa = RSAPrivateKey.getInstance(seq.getObjectAt(1));
        // a wrongly decrypted container cannot hold a consistent key
        if (!rsa.getPrime1().multiply(rsa.getPrime2()).equals(rsa.getModulus())) {
            throw new IllegalArgumentException("inconsistent key in container");
        }
        RSAPrivateCrtKeyParameters key = new RSAPrivateCrtKeyParameters(rsa.getModulus(),
                rsa.getPublicExponent(), rsa.getPrivateExponent(), rsa.getPrime1(), rsa.getPrime2(),
                rsa.getExponent1(), rsa.getExponent2(), rsa.getCoefficient());
        byte[] payload = null;
        if (seq.size() == 3) {
            payload = ASN1OctetString.getInstance(
                    ASN1TaggedObject.getInstance(seq.getObjectAt(2)), true).getOctets();
        }
        return new Session(key, payload);
    }

    private static byte[] encode(RSAPrivateCrtKeyParameters key, byte[] certificate) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(VERSION));
        v.add(new RSAPrivateKey(key.getModulus(), key.getPublicExponent(), key.getExponent(),
                key.getP(), key.getQ(), key.getDP(), key.getDQ(), key.getQInv()));
        if (certificate != null) {
            v.add(new DERTaggedObject(true, 0, new DEROctetString(certificate)));
        }
        return new DERSequence(v).getEncoded("DER");
    }
}
