// Stands in for the TWCA certificate authority behind the TMC gateway: a test CA (BouncyCastle) that
// verifies PKCS#10 requests and PKCS#1 renewal signatures and issues X.509 certificates. Not the real TWCA.
package standin.twca;

import java.io.*;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.*;
import org.bouncycastle.asn1.x500.style.*;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.openssl.*;
import org.bouncycastle.openssl.jcajce.*;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/** The gateway's own certificate authority: one RSA key and a self-signed CA certificate. */
final class TestCa {

  static final long DAY_MS = 24L * 3600 * 1000;
  static final int VALID_DAYS = 365;

  private final SecureRandom random = new SecureRandom();
  private final PrivateKey caKey;
  private final X509CertificateHolder caCert;

  /** Loads ca-key.pem / ca.pem from the state directory, or makes a new CA (and saves it there if given). */
  TestCa(Path stateDir) throws IOException, GeneralSecurityException {
    Path keyFile = stateDir == null ? null : stateDir.resolve("ca-key.pem");
    Path certFile = stateDir == null ? null : stateDir.resolve("ca.pem");
    if (keyFile != null && Files.exists(keyFile) && Files.exists(certFile)) {
      try (PEMParser kp = new PEMParser(Files.newBufferedReader(keyFile));
           PEMParser cp = new PEMParser(Files.newBufferedReader(certFile))) {
        Object k = kp.readObject();
        JcaPEMKeyConverter conv = new JcaPEMKeyConverter();
        caKey = k instanceof PEMKeyPair ? conv.getKeyPair((PEMKeyPair) k).getPrivate()
            : conv.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) k);
        caCert = (X509CertificateHolder) cp.readObject();
      }
      return;
    }
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048, random);
    KeyPair kp = gen.generateKeyPair();
    caKey = kp.getPrivate();
    X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "TW")
        .addRDN(BCStyle.O, "TWCA Stand-in").addRDN(BCStyle.CN, "TWCA Stand-in Test CA").build();
    long now = System.currentTimeMillis() / 1000 * 1000;
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, newSerial(), new Date(now - DAY_MS),
        new Date(now + 10 * 365 * DAY_MS), name, kp.getPublic());
    JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(kp.getPublic()));
    caCert = b.build(signer());
    if (stateDir != null) {
      Files.createDirectories(stateDir);
      Files.writeString(keyFile, pem(caKey));
      Files.writeString(certFile, caPem());
    }
  }

  String caPem() throws IOException {
    return pem(caCert);
  }

  private static String pem(Object o) throws IOException {
    StringWriter sw = new StringWriter();
    try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
      w.writeObject(o);
    }
    return sw.toString();
  }

  private ContentSigner signer() throws GeneralSecurityException {
    try {
      return new JcaContentSignerBuilder("SHA256withRSA").build(caKey);
    } catch (org.bouncycastle.operator.OperatorCreationException e) {
      throw new GeneralSecurityException(e);
    }
  }

  /** Positive serial in [2^62, 2^63): fits the client's Long parsing and is always 16 hex digits. */
  BigInteger newSerial() {
    return BigInteger.valueOf((random.nextLong() >>> 1) | (1L << 62));
  }

  /** Parses a PKCS#10 request (PEM, Base64 or Base64url) and checks its self-signature; null when it does not verify. */
  static PKCS10CertificationRequest verifiedCsr(String text) {
    try {
      PKCS10CertificationRequest csr = new PKCS10CertificationRequest(decode(text));
      boolean ok = csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()));
      boolean rsa = PKCSObjectIdentifiers.rsaEncryption.equals(csr.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());
      return ok && rsa ? csr : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** Issues an end-entity certificate for the request's key, subject C=TW, O=..., OU=venderId, CN=cn. */
  X509CertificateHolder issue(SubjectPublicKeyInfo key, String cn, String venderId) throws GeneralSecurityException, IOException {
    X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "TW").addRDN(BCStyle.O, "TWCA Stand-in");
    if (venderId != null && !venderId.isEmpty()) nb.addRDN(BCStyle.OU, venderId);
    X500Name subject = nb.addRDN(BCStyle.CN, cn).build();
    long now = System.currentTimeMillis() / 1000 * 1000;
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(caCert.getSubject(), newSerial(),
        new Date(now - 60_000), new Date(now - 60_000 + VALID_DAYS * DAY_MS), subject, key);
    JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
    b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key));
    b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
    return b.build(signer());
  }

  /**
   * Checks a renewal "sign": a PKCS#1 v1.5 signature (Base64) over the bytes of the CSR text as sent, made with the
   * old certificate's key. SHA256withRSA is what the client side is to use (cert.md §9.3); SHA1withRSA is also accepted.
   */
  static String verifyRenewSign(X509CertificateHolder oldCert, String csrText, String sign) {
    try {
      PublicKey pub = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(oldCert.getSubjectPublicKeyInfo().getEncoded()));
      byte[] sig = decode(sign);
      for (String alg : new String[] {"SHA256withRSA", "SHA1withRSA"}) {
        Signature s = Signature.getInstance(alg);
        s.initVerify(pub);
        s.update(csrText.getBytes(StandardCharsets.UTF_8));
        if (s.verify(sig)) return alg;
      }
    } catch (Exception e) {
      // falls through: not a valid signature
    }
    return null;
  }

  /** Lenient Base64: PEM markers, whitespace, the URL-safe alphabet and missing padding are all accepted. */
  static byte[] decode(String text) {
    String s = text.replaceAll("-----[A-Za-z0-9 ]+-----", "").replace(' ', '+').replaceAll("\\s", "")
        .replace('-', '+').replace('_', '/');
    while (s.length() % 4 != 0) s += "=";
    return Base64.getDecoder().decode(s);
  }

  static String hex(BigInteger serial) {
    String h = serial.toString(16).toUpperCase();
    return h.length() % 2 == 1 ? "0" + h : h;
  }

  static X509CertificateHolder parseCert(String base64) throws IOException {
    return new X509CertificateHolder(decode(base64));
  }
}
