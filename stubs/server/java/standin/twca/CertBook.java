// Stands in for the TWCA gateway's certificate records: the certificates issued per (id, venderId), whether the
// client reported them installed, and their status (active / revoked / expired / expiring). Not the real TWCA.
package standin.twca;

import java.io.IOException;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import org.bouncycastle.asn1.x500.style.*;
import org.bouncycastle.cert.X509CertificateHolder;

final class CertBook {

  /** QueryCert states, as the client's CertRequestTask.toCertState reads them; 40 = unknown/other. */
  static final int ACTIVE = 0, REVOKED = 20, EXPIRED = 30, EXPIRING = 31, UNKNOWN = 40;
  /** A certificate this close to its notAfter is reported expiring. */
  static final long EXPIRING_WINDOW_MS = 30 * TestCa.DAY_MS;

  static final class Rec {
    final String id, venderId, deviceType, deviceId;
    final X509CertificateHolder cert;
    boolean installed;
    int forced = -1; // status set through /control, or -1

    Rec(String id, String venderId, String deviceType, String deviceId, X509CertificateHolder cert) {
      this.id = id;
      this.venderId = venderId;
      this.deviceType = deviceType;
      this.deviceId = deviceId;
      this.cert = cert;
    }

    BigInteger serial() {
      return cert.getSerialNumber();
    }

    String cn() {
      return IETFUtils.valueToString(cert.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
    }

    String base64() throws IOException {
      return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    /** A state set through /control wins over the dates. */
    int status() {
      if (forced >= 0) return forced;
      long now = System.currentTimeMillis();
      long nta = cert.getNotAfter().getTime();
      if (now > nta) return EXPIRED;
      return nta - now < EXPIRING_WINDOW_MS ? EXPIRING : ACTIVE;
    }
  }

  private final List<Rec> recs = new ArrayList<>(); // in issue order
  private final Path file;

  CertBook(Path stateDir) throws IOException {
    this.file = stateDir == null ? null : stateDir.resolve("certs.txt");
    if (file != null && Files.exists(file)) {
      for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
        String[] f = line.split("\t", -1);
        if (f.length < 7) continue;
        Rec r = new Rec(dec(f[0]), dec(f[1]), dec(f[2]), dec(f[3]), new X509CertificateHolder(TestCa.decode(f[6])));
        r.installed = "1".equals(f[4]);
        r.forced = Integer.parseInt(f[5]);
        recs.add(r);
      }
    }
  }

  synchronized void add(Rec r) throws IOException {
    recs.add(r);
    save();
  }

  /** Latest certificate issued to (id, venderId), or null. */
  synchronized Rec latest(String id, String venderId) {
    for (int i = recs.size() - 1; i >= 0; i--) {
      Rec r = recs.get(i);
      if (r.id.equals(id) && r.venderId.equals(venderId)) return r;
    }
    return null;
  }

  /** A certificate of this id with this serial (any venderId), or null. */
  synchronized Rec bySerial(String id, BigInteger serial) {
    for (Rec r : recs) {
      if ((id == null || r.id.equals(id)) && r.serial().equals(serial)) return r;
    }
    return null;
  }

  /** For /control: the latest installed certificate of the id, else its latest issued one. */
  synchronized Rec latestOf(String id) {
    Rec any = null;
    for (int i = recs.size() - 1; i >= 0; i--) {
      Rec r = recs.get(i);
      if (!r.id.equals(id)) continue;
      if (r.installed) return r;
      if (any == null) any = r;
    }
    return any;
  }

  synchronized void save() throws IOException {
    if (file == null) return;
    StringBuilder sb = new StringBuilder();
    for (Rec r : recs) {
      sb.append(enc(r.id)).append('\t').append(enc(r.venderId)).append('\t').append(enc(r.deviceType)).append('\t')
          .append(enc(r.deviceId)).append('\t').append(r.installed ? "1" : "0").append('\t').append(r.forced)
          .append('\t').append(r.base64()).append('\n');
    }
    Path tmp = file.resolveSibling("certs.txt.tmp");
    Files.writeString(tmp, sb, StandardCharsets.UTF_8);
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  private static String enc(String s) {
    return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
  }

  private static String dec(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }
}
