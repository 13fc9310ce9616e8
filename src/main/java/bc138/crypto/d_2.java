package bc138.crypto;

import common.pki.RecipientKey;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * PKI operations of the TWCA client on BouncyCastle: CSR, PKCS#1 and PKCS#7 signatures
 * (SHA-256 with RSA) and reading certificate fields. Base64 output uses the standard alphabet
 * without line breaks.
 */
public class d_2 {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private d_2() {
    }

    /**
     * Builds a PKCS#10 request for subject CN=cn, signed with the key pair's private key.
     *
     * @return the request (DER) in Base64
     */
    public static String d(String cn, AsymmetricCipherKeyPair keyPair)
            throws IOException, OperatorCreationException {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cn).build();
        PKCS10CertificationRequest csr = new PKCS10CertificationRequestBuilder(subject,
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keyPair.getPublic()))
                .build(signer(keyPair.getPrivate()));
        return Base64.toBase64String(csr.getEncoded());
    }

    /**
     * PKCS#1 v1.5 signature (SHA-256) of the data.
     */
    public static byte[] q(byte[] data, RSAPrivateCrtKeyParameters key) throws CryptoException {
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        signer.init(true, key);
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    /**
     * PKCS#7 (CMS) SignedData over the data, with the signer's certificate.
     *
     * @param detached 0 keeps the data inside the SignedData; any other value leaves it out
     * @return the SignedData (DER) in Base64
     */
    public static String n(byte[] data, RSAPrivateCrtKeyParameters key, RecipientKey cert, int detached)
            throws OperatorCreationException, CMSException, IOException {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
                .build(signer(key), cert.getCertificate()));
        generator.addCertificate(cert.getCertificate());
        CMSSignedData signed = generator.generate(new CMSProcessableByteArray(data), detached == 0);
        return Base64.toBase64String(signed.getEncoded());
    }

    /**
     * Parses a certificate (DER).
     */
    public static X509Certificate h(byte[] der) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * @return the subject's common name, or null when it has none
     */
    public static String g(X509Certificate cert) {
        RDN[] cns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        if (cns.length == 0) {
            return null;
        }
        return IETFUtils.valueToString(cns[0].getFirst().getValue());
    }

    /**
     * @return the serial number in upper-case hex with an even number of digits
     */
    public static String l(X509Certificate cert) {
        String serial = cert.getSerialNumber().toString(16).toUpperCase();
        return serial.length() % 2 == 1 ? "0" + serial : serial;
    }

    private static ContentSigner signer(AsymmetricKeyParameter key) throws OperatorCreationException {
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(SIGNATURE_ALGORITHM);
        AlgorithmIdentifier digAlg = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg);
        return new BcRSAContentSignerBuilder(sigAlg, digAlg).build(key);
    }
}
