package common.pki;

import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;

/**
 * The signer's certificate that goes with a PKCS#7 signature.
 */
public class RecipientKey {

    private final X509CertificateHolder certificate;

    private RecipientKey(X509CertificateHolder certificate) {
        this.certificate = certificate;
    }

    /**
     * @param der the certificate (DER)
     */
    public static RecipientKey fromBytes(byte[] der) throws IOException {
        return new RecipientKey(new X509CertificateHolder(der));
    }

    public X509CertificateHolder getCertificate() {
        return certificate;
    }
}
