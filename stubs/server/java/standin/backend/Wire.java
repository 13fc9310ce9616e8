// Stands in for the trading backend's MQTT wire format, as the client's com.lorvino.mqtt.MQProxy/MQMessage parse it
// and com.lorvino.mportal.MQService/BaseService write it: mlg frames (STX, type 0/1 = plain/gzip, 4-byte big-endian
// length, payload, ETX CR LF), "<nativeType> <yyyyMMdd> <appId>|<json>" texts, and the per-user client topic.
package standin.backend;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class Wire {
  private Wire() {}

  /** An mlg frame holding gzip("<appId>|<json>"), as MQProxy.messageArrived reads a 0x02 frame with type 1. */
  static byte[] mlgFrame(String appId, String json) {
    try {
      ByteArrayOutputStream gz = new ByteArrayOutputStream();
      try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
        z.write((appId + "|" + json).getBytes(StandardCharsets.UTF_8));
      }
      byte[] p = gz.toByteArray();
      ByteArrayOutputStream out = new ByteArrayOutputStream(p.length + 10);
      out.write(new byte[] {0x02, 0x00, 0x01, (byte) (p.length >> 24), (byte) (p.length >> 16), (byte) (p.length >> 8), (byte) p.length});
      out.write(p);
      out.write(new byte[] {0x03, 0x0D, 0x0A});
      return out.toByteArray();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A plain mPortal text: nativeType "500" (JSON, no alert, no cache) or "501" (cache the last one). */
  static byte[] portalText(String nativeType, String appId, String json) {
    String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
    return (nativeType + " " + date + " " + appId + "|" + json).getBytes(StandardCharsets.UTF_8);
  }

  /** Payload text of an inbound message: a 0x0A gzip frame, a 0x02 plain/gzip frame, or plain text. */
  static String decode(byte[] d) throws IOException {
    int n = d.length;
    if (n > 6 && d[0] == 0x0A && d[n - 1] == 0x0B) return gunzip(d, 5, n - 6);
    if (n > 10 && d[0] == 0x02) {
      int type = (d[1] & 0xFF) << 8 | d[2] & 0xFF;
      int len = (d[3] & 0xFF) << 24 | (d[4] & 0xFF) << 16 | (d[5] & 0xFF) << 8 | d[6] & 0xFF;
      if (n <= len + 7 || d[len + 7] != 0x03) throw new IOException("bad frame length " + len + " of " + n);
      if (type == 0) return new String(d, 7, len, StandardCharsets.UTF_8);
      if (type == 1) return gunzip(d, 7, len);
      throw new IOException("bad frame type " + type);
    }
    return new String(d, StandardCharsets.UTF_8);
  }

  private static String gunzip(byte[] d, int off, int len) throws IOException {
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(d, off, len))) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** "mPortal/CLIENT/<uid with its leading letter as its number, A=10..Z=35>B", as MQService.connect subscribes it. */
  static String clientTopic(String uid) {
    char c = Character.toUpperCase(uid.charAt(0));
    String lead = (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ? String.valueOf(Character.getNumericValue(c)) : "null";
    return "mPortal/CLIENT/" + lead + uid.substring(1) + "B";
  }
}
