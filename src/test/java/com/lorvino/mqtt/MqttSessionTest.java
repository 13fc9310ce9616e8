package com.lorvino.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.core.MasterApplication;

import com.lorvino.host.Host;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/** The page's MQTT session through MQPlugin, against mosquitto and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MqttSessionTest {
    public static final String INIT = "[\"A123456789\",\"F018000123456\",\"\",\"1.0.0\",\"http://127.0.0.1:18080/\","
            + "\"{\\\"userProfile\\\":{\\\"index\\\":\\\"Index\\\",\\\"app_seq\\\":[],\\\"favorites\\\":[]},\\\"token\\\":\\\"T0001\\\",\\\"clientID\\\":\\\"C0001\\\",\\\"channelId\\\":\\\"CH0001\\\",\\\"quoteFutType\\\":\\\"1\\\","
            + "\\\"accounts\\\":\\\"F018000123456\\\",\\\"date\\\":\\\"20261215\\\",\\\"actnoConds\\\":{}}\"]";

    private Host.Page page;
    private String receiver;
    private Host.Watcher broker;

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** The page stores its ids (FileManagerPlugin INIT) and connects (MQPlugin CONNECT). */
    public static void connect(Host.Page page, MasterApplication app) throws Exception {
        page.exec("FileManagerPlugin", "INIT", INIT, 5000);
        page.exec("MQPlugin", "CONNECT", "[]", 5000);
        assertTrue("connected", Host.await(() -> app.getSyncManager().isConnected(), 10000));
    }

    /** The backend stand-in and the app started, the broker watched from then on, the page's session connected. */
    private MasterApplication connected() throws Exception {
        Host.startBackend();
        MasterApplication app = Host.start();
        broker = new Host.Watcher();
        page = new Host.Page(Host.portal());
        receiver = page.send("WLBridge", "addActionReceiver", "[]");
        connect(page, app);
        return app;
    }

    private long pageGot(String text) {
        return page.results(receiver).stream().filter(m -> m.contains(text)).count();
    }

    private void send(String topic, String command) throws Exception {
        page.exec("MQPlugin", "SEND_MSG", "[\"" + topic + "\"," + org.json.JSONObject.quote(command) + ",1]", 5000);
    }

    /** What FileManagerPlugin READ_COMMON (or READ_ROTATE) hands the page for a key. */
    private String read(String action, String key) {
        try {
            return String.valueOf(page.exec("FileManagerPlugin", action, "[\"" + key + "\"]", 5000));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pageSessionSubscribesSendsBeatsReconnectsAndEnds() throws Exception {
        MasterApplication app = connected();
        assertTrue(Host.await(() -> pageGot("\"connectStatus\":\"true\"") == 1, 5000));

        // The topics of notes/net.md 9.1, each fed a server status of its own; mlg/1.0.0 carries the quote reply.
        String[] topics = {"mPortal/CLIENT/10123456789B", "mPortal/ANNOUNCE", "mPortal/QOS_0/A123456789/C0001", "mPortal/QOS_2/A123456789/C0001"};
        for (int i = 0; i < topics.length; i++) {
            broker.publish(topics[i], ("HB0" + (i + 1) + "|{\"msg\":\"up\"}").getBytes());
        }
        for (int i = 0; i < topics.length; i++) {
            final String status = "\"status\":\"0" + (i + 1) + "\"";
            assertTrue(topics[i], Host.await(() -> pageGot(status) == 1, 5000));
        }

        // QR goes out as QT, which TradeDispatcher turns into a QT30 template, and as TR, raw.
        send("mPortal/WEBSERVER", "QR321093015123|{\"uid\":\"A123456789\",\"channel\":\"CH0001\",\"params\":[{\"market\":\"F\",\"symbol\":\"FITX\",\"month\":\"202701\"}]}");
        assertTrue(Host.await(() -> broker.count("mPortal/WEBSERVER TR321093015123|") == 1 && broker.count("mlg/FutQT {") == 1, 5000));
        assertEquals(0, broker.count("mPortal/WEBSERVER QT321"));
        assertTrue(Host.await(() -> broker.count("mlg/1.0.0 QT30|") == 2, 5000));

        // DP02 goes to the server once and is answered from the push cache after; DP99 never leaves the app.
        send("mPortal/WEBSERVER", "DP020093016000|{\"uid\":\"A123456789\",\"channel\":\"CH0001\"}");
        assertTrue(Host.await(() -> pageGot("\"appId\":\"DP021\"") == 1, 5000));
        send("mPortal/WEBSERVER", "DP020093017000|{\"uid\":\"A123456789\",\"channel\":\"CH0001\"}");
        assertTrue(Host.await(() -> pageGot("\"appId\":\"DP020093017000\"") == 1, 5000));
        assertTrue(page.results(receiver).stream().anyMatch(m -> m.contains("DP020093017000") && m.contains("台指期")));
        send("mPortal/WEBSERVER", "DP99093018000|{\"params\":[{\"searchDataType\":\"WORKING\",\"prodType\":\"F\",\"actNo\":\"F018000123456\"}]}");
        assertTrue(Host.await(() -> pageGot("\"appId\":\"DP99093018000\"") == 1, 5000));
        assertEquals(1, broker.count("mPortal/WEBSERVER DP020"));
        assertEquals(0, broker.count("mPortal/WEBSERVER DP99"));

        // A heartbeat every 30 s while connected.
        long beats = broker.count("mlg/HB {");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Host.await(() -> broker.count("mlg/HB {") == beats + 1, 5000));
        // the beat's thread queues the next one after sending; the clock moves on once it has
        Object task = ReflectionHelpers.getField(app.getSyncManager(), "heartBeatTask");
        Handler sender = ReflectionHelpers.getField(task, "sendHandler");
        assertTrue(Host.await(() -> sender.hasCallbacks(ReflectionHelpers.getField(task, "heartBeatSendTask")), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Host.await(() -> broker.count("mlg/HB {") == beats + 2, 5000));

        // The backend forces the user out (ST on the client topic).
        Host.control(Host.BACKEND_PORT, "/control/logout", "{\"uid\":\"A123456789\",\"msg\":\"bye\"}");
        assertTrue(Host.await(() -> pageGot("ML_ForceLogout") == 1, 5000));
        assertTrue(app.getSessionManager2().isLoggingOut());

        // The broker drops the link and comes back: MQProxy reconnects after its backoff, the page hears both.
        Host.stopBroker();
        assertTrue(Host.await(() -> !app.getSyncManager().isConnected() && pageGot("\"connectStatus\":\"false\"") > 0, 5000));
        Host.startBroker();
        assertTrue(Host.await(() -> pageGot("\"connectStatus\":\"true\"") == 2, 15000));

        page.exec("MQPlugin", "DISCONNECT", "[]", 5000);
        assertTrue(Host.await(() -> !app.getMqProxy().isConnected() && !app.getSyncManager().isConnected(), 5000));
    }

    /** The backend's TR and T4 answers are kept for the page; its announcements, reports, status and connect info are forwarded. */
    @Test
    public void serverAnswersAreKeptAndPushesForwarded() throws Exception {
        MasterApplication app = connected();
        String user = "{\"uid\":\"A123456789\",\"channel\":\"CH0001\",\"params\":[{\"market\":";

        // The TR part of a QR request: the series' prints, kept under TR, which READ_COMMON QR returns.
        send("mPortal/WEBSERVER", "QR321093015123|" + user + "\"F\",\"symbol\":\"FITX\",\"month\":\"202701\"}]}");
        assertTrue(Host.await(() -> read("READ_COMMON", "QR").matches(".*\"TR\":\\{.*\"FITX202701\":\\[\\{\"time\":.*\"price\":\"23050\",\"volume\":\"5\".*"), 5000));
        // T4: only the answer to the last T4 command sent is kept, a late one to an earlier command is dropped.
        send("mPortal/WEBSERVER", "T4210093016000|" + user + "\"F\",\"symbol\":\"FITX\",\"month\":\"202701\"}]}");
        assertTrue(Host.await(() -> read("READ_COMMON", "T4").contains("FITX202701"), 5000));
        send("mPortal/WEBSERVER", "T4310093017000|" + user + "\"S\",\"symbol\":\"2330\"}]}");
        assertTrue(Host.await(() -> read("READ_COMMON", "T4").contains("\"2330\":[{"), 5000));
        broker.publish("mPortal/CLIENT/10123456789B", "501 T4210|{\"late\":true}".getBytes());

        // Announcements: one newer than the last with its type, one not newer with an empty type.
        Host.control(Host.BACKEND_PORT, "/control/announce", "{\"sendTime\":\"20261216090000\",\"msg\":\"open\"}");
        assertTrue(Host.await(() -> pageGot("\"appId\":\"NT00\",\"type\":\"511\"") == 1, 5000));
        Host.control(Host.BACKEND_PORT, "/control/announce", "{\"sendTime\":\"20261216090000\",\"msg\":\"again\"}");
        assertTrue(Host.await(() -> pageGot("\"appId\":\"NT00\",\"type\":\"\"") == 1, 5000));
        // A TR00 report is appended under TR00 and forwarded; a server status and connect info are forwarded.
        Host.control(Host.BACKEND_PORT, "/control/report", "{\"uid\":\"A123456789\",\"msg\":\"dealt\"}");
        assertTrue(Host.await(() -> pageGot("\"appId\":\"TR00\",\"type\":\"502\"") == 1, 5000));
        assertTrue(read("READ_ROTATE", "TR00").contains("dealt"));
        assertTrue(read("READ_COMMON", "T4").contains("\"2330\":[{") && !read("READ_COMMON", "T4").contains("late"));
        Host.control(Host.BACKEND_PORT, "/control/status", "{\"status\":\"02\",\"msg\":\"maintenance\"}");
        assertTrue(Host.await(() -> pageGot("\"status\":\"02\",\"msg\":\"maintenance\"") == 1, 5000));
        Host.control(Host.BACKEND_PORT, "/control/connectinfo", "{\"uid\":\"A123456789\",\"host\":\"127.0.0.1\"}");
        assertTrue(Host.await(() -> pageGot("ML_JKConnectInfoObj") == 1 && pageGot("127.0.0.1") == 1, 5000));
    }
}
