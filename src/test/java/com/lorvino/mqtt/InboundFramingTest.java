/*
 * Publishes inbound messages in several forms to a client topic and checks how MQProxy unpacks
 * them and which header fields each MQMessage carries. The forms are plain text, framed plain
 * payloads, framed gzipped payloads and pipe bodies. frame() builds the binary framing, and gzip()
 * compresses payloads. Bad frames are mixed in and must be dropped. An END message published last
 * lets the test wait for exactly five results and compare them in order against the want table.
 */
package com.lorvino.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.MasterApplication;

import com.lorvino.host.Host;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The inbound forms MQProxy unpacks and the headers MQMessage reads. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboundFramingTest {
    private static final String TOPIC = "mPortal/CLIENT/10123456789B";

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * Closing the GZIPOutputStream at the end of the try block writes the gzip trailer before the
     * bytes are read.
     */
    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** lead, a type (2 bytes, after 0x02 only), the length (4 bytes), the payload, then the tail. */
    private static byte[] frame(int lead, int type, int length, byte[] payload, byte... tail) {
        // 7 is the largest header: 1 lead byte + 2 type bytes + 4 length bytes. For
        // "DP011|{\"a\":1}" (13 bytes) with a 3-byte tail, that gives 23 bytes.
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 7 + tail.length).put((byte) lead);
        // Only lead 0x02 writes the type short; any other lead leaves 2 spare bytes that copyOf
        // trims off.
        if (lead == 0x02) {
            frame.putShort((short) type);
        }
        // The length is written as given rather than computed, which lets a test write a length
        // that does not match the payload.
        frame.putInt(length).put(payload).put(tail);
        return java.util.Arrays.copyOf(frame.array(), frame.position());
    }

    @Test
    public void framesAreUnpackedAndHeadersRead() throws Exception {
        Host.startBroker();
        MasterApplication app = Host.start();
        List<MQMessage> got = new CopyOnWriteArrayList<>();
        // Subscribes to TOPIC at QoS 1 with got::add as the message callback; connect must report
        // success.
        assertTrue(app.getMqProxy().connect("T1", "A123456789", "", "1.0.0", got::add, new String[] {TOPIC}, new int[] {1}));
        Host.Watcher broker = new Host.Watcher();

        byte[] plain = "DP011|{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] zipped = gzip("522 MAPP001500|{\"b\":2}");
        byte[] pipe = gzip("311 20261215 TR00|x|y");
        // An unframed text message whose header holds topic 500, a date and an appId.
        broker.publish(TOPIC, "500 20261215 HB01|{\"msg\":\"up\"}".getBytes(StandardCharsets.UTF_8));
        // Type 0 carries the plain payload after the 0x02 lead, with a three-byte tail.
        broker.publish(TOPIC, frame(0x02, 0, plain.length, plain, (byte) 3, (byte) 13, (byte) 10));
        // Type 1 carries a gzipped payload whose own header gives 522.
        broker.publish(TOPIC, frame(0x02, 1, zipped.length, zipped, (byte) 3, (byte) 13, (byte) 10));
        // Lead 0x0A has no type field and a one-byte tail, and here the payload is gzipped pipe
        // text.
        broker.publish(TOPIC, frame(0x0A, 0, pipe.length, pipe, (byte) 11));
        // Dropped: a length that does not match, a frame without its ETX, an unknown frame type.
        broker.publish(TOPIC, frame(0x0A, 0, pipe.length + 1, pipe, (byte) 11));
        // The same frame as the plain one except that its first tail byte is 0.
        broker.publish(TOPIC, frame(0x02, 0, plain.length, plain, (byte) 0, (byte) 13, (byte) 10));
        broker.publish(TOPIC, frame(0x02, 2, plain.length, plain, (byte) 3, (byte) 13, (byte) 10));
        // Published last, so five messages with END as the fifth, given in-order delivery on the
        // topic, shows that the three bad frames produced nothing.
        broker.publish(TOPIC, "END|{}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Host.await(() -> got.size() == 5, 10000));

        String[][] want = {
            // topic, nativeType, date, appId, body, payload type, alert level, file mode
            {"500", "20261215", "HB01", "{\"msg\":\"up\"}", "JSON", "NONE", "NONE"},
            {"500", null, "DP011", "{\"a\":1}", "JSON", "NONE", "NONE"},
            {"522", null, "MAPP001500", "{\"b\":2}", "JSON", "NOTIFICATION", "ALL"},
            {"311", "20261215", "TR00", "x|y", "PIPE", "ALERT", "LAST"},
            {"500", null, "END", "{}", "JSON", "NONE", "NONE"},
        };
        // Messages whose header has no date get today's date as yyyyMMdd, which is what a null in
        // the want table stands for.
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        for (int i = 0; i < want.length; i++) {
            MQMessage m = got.get(i);
            String[] w = want[i];
            assertEquals(TOPIC, m.topic);
            // Fields are joined into one string so a mismatch shows the whole message; the body is
            // trimmed before comparing.
            assertEquals(String.join(" ", w[0], w[1] == null ? today : w[1], w[2], w[3], w[4], w[5], w[6]),
                    String.join(" ", m.nativeType, m.date, m.appId, m.body.trim(), m.payloadType.name(), m.alertLevel.name(), m.fileMode.name()));
        }
    }
}
