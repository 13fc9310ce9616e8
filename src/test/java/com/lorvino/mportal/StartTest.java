/*
 * Starts the app in its default process and checks that it is the main process and has built its
 * managers. It then checks that MPortal is the current activity, shows a TabHost with tabs, and
 * loads the local index page in its web view.
 */
package com.lorvino.mportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import app.core.MasterApplication;

import com.lorvino.common.R;
import com.lorvino.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The app starts as the main process and MPortal shows the shell with the web view. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void mainProcessBuildsManagersAndPortalShowsShell() throws Exception {
        // Host.start with no process name starts the main process.
        MasterApplication app = Host.start();
        assertTrue(app.isMainProcess());
        assertNotNull(app.getEventHandler());
        assertNotNull(app.getDataStore());
        assertNotNull(app.getEventTracker());
        assertNotNull(app.getTwcaCertUtil());
        assertNotNull(app.getFileManager());

        MPortal portal = Host.portal();
        // The application's current-activity reference points at the MPortal instance Host.portal
        // returned.
        assertSame(portal, app.getCurrentActivity());
        TabHost tabs = portal.findViewById(R.id.tbhostclasstype);
        // The shell's tab widget must have at least one tab.
        assertTrue(tabs.getTabWidget().getTabCount() > 0);
        // The page's web view loads index.html from localhost.
        assertEquals("https://localhost/index.html", new Host.Page(portal).url());
    }
}
