package com.lorvino.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.Bundle;

import com.lorvino.common.menu.model.MenuItem;
import com.lorvino.common.navigation.MainNavigator;
import com.lorvino.fragments.BaseFragment;
import com.lorvino.host.Host;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.MPortal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * J2: ViewManagerPlugin opens the screen a menu item names, with the page's params, and goes back; OrientationActivity
 * swaps in the item's OrientFragmentName. The app's own screens do not compile yet, so the menu items here name Probe.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewManagerPluginTest {
    /** A screen class for the menu items the tests add. */
    public static class Probe extends BaseFragment {
        @Override
        public void connectionStatusChange(boolean connected) {
        }
    }

    public static class ProbeLandscape extends Probe {
    }

    private MPortal portal;
    private Host.Page page;
    private MainNavigator navigator;

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    private void start() throws Exception {
        Host.start();
        portal = Host.portal();
        page = new Host.Page(portal);
        navigator = BaseApplication.getInstance().getActivityManager();
    }

    private static void addMenuItem(String viewId, String orientFragmentName) {
        MenuItem item = new MenuItem();
        item.setItems(new HashMap<>(Map.of("ViewID", viewId, "FragmentName", Probe.class.getName(),
                "OrientFragmentName", orientFragmentName, "IsAddTab", "N", "IsNeedLogin", "N", "IsAddHistory", "Y")));
        BaseApplication.getInstance().getSessionManager().getMenus().put(viewId, item);
    }

    private void changeMainView(String viewId, String params) throws Exception {
        page.send("ViewManagerPlugin", "changeMainView", "[" + JSONObject.quote("{\"viewId\":\"" + viewId + "\",\"param\":" + params + "}") + "]");
        Host.await(() -> navigator.isShowing(viewId), 2000);
    }

    private void back(String viewId) throws Exception {
        page.send("ViewManagerPlugin", "back", "[\"" + viewId + "\"]");
        Host.await(() -> false, 300);
    }

    @Test
    public void changeMainViewOpensTheScreenWithTheParamsAndEachBackKindReturns() throws Exception {
        start();
        for (String viewId : new String[] {"ProbeA", "ProbeB", "ProbeC"}) {
            addMenuItem(viewId, "N");
        }
        changeMainView("ProbeA", "[{\"key\":\"prodId\",\"value\":\"FITX\"},{\"key\":\"month\",\"value\":null}]");
        assertTrue(navigator.isShowing("ProbeA"));
        Bundle args = navigator.getCurrentFragment().getArguments();
        assertEquals("FITX", args.getString("prodId"));
        assertEquals("", args.getString("month"));

        changeMainView("ProbeB", "[]");
        changeMainView("ProbeC", "[]");
        back("ProbeA"); // back to that view
        assertTrue(navigator.isShowing("ProbeA"));
        changeMainView("ProbeB", "[]");
        changeMainView("ProbeC", "[]");
        back(""); // one step
        assertTrue(navigator.isShowing("ProbeB"));
        back("null");
        assertTrue(navigator.isShowing("ProbeA"));
        changeMainView("ProbeB", "[]");
        back("BackButton"); // as the device's back key
        assertTrue(navigator.isShowing("ProbeA"));
    }

    @Test
    public void unknownViewIdsAndActionsChangeNothing() throws Exception {
        start();
        changeMainView("NoSuchView", "[]");
        assertNull(navigator.getCurrentFragment());
        addMenuItem("ProbeA", "N");
        changeMainView("ProbeA", "[]");
        changeMainView("NoSuchView", "[]");
        back("NoSuchView");
        back("");
        assertTrue(navigator.isShowing("ProbeA"));
        assertNull(ShadowDialog.getLatestDialog());
        // the plugin's own answer and Cordova's for a refused action race: the page gets the first
        assertTrue(page.exec("ViewManagerPlugin", "open", "[]", 2000).matches("(F07 \\S+ sInvalid action|S01 \\S+ sUNKNOW action:open for MQPlugin\\.)"));
        assertTrue(page.exec("FileManagerPlugin", "READ", "[]", 2000).matches("(F07 \\S+ sInvalid action|S01 \\S+ sUNKNOW action:READ for CachePlugin\\.)"));
    }

    @Test
    public void landscapeSwapsInTheOrientFragmentAndPortraitGoesBack() throws Exception {
        start();
        addMenuItem("ProbeA", ProbeLandscape.class.getName());
        changeMainView("ProbeA", "[{\"key\":\"prodId\",\"value\":\"FITX\"}]");
        Configuration config = new Configuration(portal.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        portal.onConfigurationChanged(config);
        Host.idle();
        assertTrue(navigator.getCurrentFragment() instanceof ProbeLandscape);
        assertEquals("FITX", navigator.getCurrentFragment().getArguments().getString("prodId"));
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        portal.onConfigurationChanged(config);
        Host.idle();
        assertEquals(Probe.class, navigator.getCurrentFragment().getClass());
    }
}
