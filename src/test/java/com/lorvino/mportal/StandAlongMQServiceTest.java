/*
 * Runs StandAlongMQService in a non-main process and checks that it opens an MQTT link of its own,
 * reports the takeover to both server topics, and turns a pushed alert into a notification. The
 * test first writes the persisted values the service reads, then watches the broker before the
 * service starts so the takeover messages are seen.
 */
package com.lorvino.mportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.core.MasterApplication;

import com.lorvino.host.Host;
import com.lorvino.util.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** In its own process, StandAlongMQService keeps a link of its own and shows the alerts pushed meanwhile. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandAlongMQServiceTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void backgroundServiceConnectsAndNotifiesAnAlert() throws Exception {
        Host.startBackend();
        // The ":background" suffix on the package name makes the app start as a secondary process,
        // which isMainProcess reports as false.
        MasterApplication app = Host.start(Host.PACKAGE + ":background");
        assertFalse(app.isMainProcess());
        // What the main process left behind: the ids of INIT and MPortal.onStop's foreground flag.
        FileManager files = app.getFileManager();
        files.writePersistenceData("CLIENT_ID", "C0001");
        files.writePersistenceData("UID", "A123456789");
        files.writePersistenceData(FileManager.MPORTAL_FOREGROUND, "FALSE");
        // The watcher is created before the service starts so it sees the BG010 messages sent on
        // connect.
        Host.Watcher broker = new Host.Watcher();

        // The service is created and then started with flags 0 and start id 1.
        Robolectric.buildService(StandAlongMQService.class).create().startCommand(0, 1);
        // The connection is made asynchronously, so the test polls for up to 10 s.
        assertTrue(Host.await(() -> app.getMqProxy().isConnected(), 10000));
        // Once connected it tells both servers that the background process holds the link.
        assertTrue(Host.await(() -> broker.count("mPortal/WEBSERVER BG010") == 1 && broker.count("mPortal/SOCKETSERVER BG010") == 1, 5000));

        // The msg holds an HTML line break, which the notification text shows as a full-width
        // comma ("Stop，hit").
        Host.control(Host.BACKEND_PORT, "/control/alert", "{\"uid\":\"A123456789\",\"title\":\"TXO\",\"msg\":\"Stop<br/>hit\"}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 10 s until some notification carries text.
        assertTrue(Host.await(() -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT) != null), 10000));
        Notification alert = shadowOf(manager).getNotification(0);
        // The title has a prefix before the alert title, so only the end is compared.
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(" TXO"));
        assertEquals("Stop，hit", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default", alert.getChannelId());
    }
}
