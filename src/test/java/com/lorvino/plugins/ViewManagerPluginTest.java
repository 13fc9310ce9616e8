/*
 * Drives ViewManagerPlugin from the page and watches MainNavigator, the activity manager that
 * holds the current fragment. changeMainView sends a view id with key/value params and waits for
 * that view, while back sends a target and just waits a fixed time. The third test registers a
 * menu item at run time and changes the configuration's orientation, checking that the item's
 * orientation fragment is swapped in and then swapped back out.
 */
package com.lorvino.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.Bundle;

import com.lorvino.common.menu.model.MenuItem;
import com.lorvino.common.navigation.MainNavigator;
import com.lorvino.fragments.CheatCordovaFragment;
import com.lorvino.fragments.Empty;
import com.lorvino.fragments.IndexFragment;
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
 * ViewManagerPlugin opens the screen res/raw/menu.json maps the view id to, with the page's params, and goes
 * back; OrientationActivity swaps in a menu item's OrientFragmentName.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewManagerPluginTest {
    /** The landscape screen of the menu item the orientation test adds. */
    public static class Landscape extends Empty {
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
        // The navigator comes from the application singleton, so it is read only after Host.start.
        navigator = BaseApplication.getInstance().getActivityManager();
    }

    private void changeMainView(String viewId, String params) throws Exception {
        // The request is a JSON string inside a one-element array, and param is a list of
        // key/value objects.
        page.send("ViewManagerPlugin", "changeMainView", "[" + JSONObject.quote("{\"viewId\":\"" + viewId + "\",\"param\":" + params + "}") + "]");
        // The await result is ignored, so an unknown view id just costs the full 2000 ms wait.
        Host.await(() -> navigator.isShowing(viewId), 2000);
    }

    private void back(String viewId) throws Exception {
        page.send("ViewManagerPlugin", "back", "[\"" + viewId + "\"]");
        // The condition never holds, so this always waits the full 300 ms.
        Host.await(() -> false, 300);
    }

    @Test
    public void changeMainViewOpensTheScreenWithTheParamsAndEachBackKindReturns() throws Exception {
        start();
        // Registers the page as an action receiver; the answer is the id its later results are
        // looked up by.
        String receiver = page.send("WLBridge", "addActionReceiver", "[]");
        changeMainView("Index", "[]");
        assertTrue(navigator.getCurrentFragment() instanceof IndexFragment);
        changeMainView("Cordova", "[{\"key\":\"viewId\",\"value\":\"MAPP005000\"},{\"key\":\"month\",\"value\":null}]");
        assertTrue(navigator.getCurrentFragment() instanceof CheatCordovaFragment);
        Bundle args = navigator.getCurrentFragment().getArguments();
        assertEquals("MAPP005000", args.getString("viewId"));
        // A null param value arrives as an empty string in the fragment's arguments.
        assertEquals("", args.getString("month"));
        // the web view under it is told to show that page
        assertTrue(page.results(receiver).get(0).matches(".*\"action\":\"showActivePage\".*\"viewId\":\"MAPP005000\".*"));

        changeMainView("Empty", "[]");
        assertTrue(navigator.getCurrentFragment() instanceof Empty);
        // A view id goes back to that view, past the screens above it.
        back("Index"); // back to that view
        assertTrue(navigator.isShowing("Index"));
        changeMainView("Cordova", "[]");
        changeMainView("Empty", "[]");
        // An empty target goes back one step, here from Empty to Cordova.
        back(""); // one step
        assertTrue(navigator.isShowing("Cordova"));
        // The string null also goes back one step, from Cordova to Index.
        back("null");
        assertTrue(navigator.isShowing("Index"));
        changeMainView("Cordova", "[]");
        // BackButton goes back as the device key does, from Cordova to Index.
        back("BackButton"); // as the device's back key
        assertTrue(navigator.isShowing("Index"));
    }

    @Test
    public void unknownViewIdsAndActionsChangeNothing() throws Exception {
        start();
        changeMainView("NoSuchView", "[]");
        // An unknown view as the first request leaves no fragment at all.
        assertNull(navigator.getCurrentFragment());
        changeMainView("Empty", "[]");
        changeMainView("NoSuchView", "[]");
        // Neither an unknown back target nor a plain back from the only screen moves away from
        // Empty.
        back("NoSuchView");
        back("");
        assertTrue(navigator.isShowing("Empty"));
        // No dialog is shown for any of these requests.
        assertNull(ShadowDialog.getLatestDialog());
        // the plugin's own answer and Cordova's for a refused action race: the page gets the first
        assertTrue(page.exec("ViewManagerPlugin", "open", "[]", 2000).matches("(F07 \\S+ sInvalid action|S01 \\S+ sUNKNOW action:open for MQPlugin\\.)"));
        // The same race happens for an action FileManagerPlugin does not know.
        assertTrue(page.exec("FileManagerPlugin", "READ", "[]", 2000).matches("(F07 \\S+ sInvalid action|S01 \\S+ sUNKNOW action:READ for CachePlugin\\.)"));
    }

    @Test
    public void landscapeSwapsInTheOrientFragmentAndPortraitGoesBack() throws Exception {
        start();
        MenuItem item = new MenuItem();
        // Map.of is immutable, so the items go in as a mutable HashMap copy; OrientFragmentName is
        // given as a full class name.
        item.setItems(new HashMap<>(Map.of("ViewID", "Rotating", "FragmentName", "Empty", "OrientFragmentName", Landscape.class.getName(),
                "IsAddTab", "N", "IsNeedLogin", "N", "IsAddHistory", "Y")));
        // Registered in the session's menus under its view id, so changeMainView can find it.
        BaseApplication.getInstance().getSessionManager().getMenus().put("Rotating", item);
        changeMainView("Rotating", "[{\"key\":\"prodId\",\"value\":\"FITX\"}]");
        // A copy of the current configuration, so that only the orientation differs.
        Configuration config = new Configuration(portal.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Called directly, followed by idle so the fragment swap runs on the main looper.
        portal.onConfigurationChanged(config);
        Host.idle();
        assertTrue(navigator.getCurrentFragment() instanceof Landscape);
        // The params given when the view opened carry over to the swapped-in fragment.
        assertEquals("FITX", navigator.getCurrentFragment().getArguments().getString("prodId"));
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        portal.onConfigurationChanged(config);
        Host.idle();
        // An exact class check, because Landscape extends Empty and would also pass instanceof.
        assertEquals(Empty.class, navigator.getCurrentFragment().getClass());
    }
}
