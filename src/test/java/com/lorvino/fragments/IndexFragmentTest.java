/*
 * Drives the home tile screen ("Index") the way a user would. Each test starts the host app, opens
 * the screen through the ViewManagerPlugin bridge, and then works the tiles. Tiles are found only
 * by scrolling the RecyclerView and reading the title text view of each laid-out row. The tests
 * cover opening native or web screens, adding a tile from a symbol search, dragging and removing
 * tiles, applying for a certificate, and tapping the mic with no speech app installed. tileAt,
 * titles and tile share that scroll-and-read path, and changeMainView waits until the activity
 * manager reports the requested view.
 */
package com.lorvino.fragments;

import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.ID;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.finished;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.login;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.standInCa;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.started;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.storedCert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.MasterApplication;

import com.lorvino.common.navigation.MainNavigator;
import com.lorvino.host.Host;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.MPortal;
import com.lorvino.mqtt.MqttSessionTest;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The home tiles the page opens (view "Index"): tiles open their screens, a searched symbol gets a tile, tiles are
 * dragged and removed; the certificate tile applies for the logged-in id's certificate at TWCA_URL.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexFragmentTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one, so the host one test started does not carry
        // into the next.
        Host.stop();
    }

    /** The user scrolls down the tiles until the one at pos shows; returns it, or null past the last. */
    private static View tileAt(int pos) {
        RecyclerView tiles = BaseApplication.getInstance().getCurrentActivity().findViewById(R.id.indrx_rev);
        // Past the last item it returns null instead of scrolling. titles() relies on this to
        // stop.
        if (pos >= tiles.getAdapter().getItemCount()) {
            return null;
        }
        // scrollToPosition only requests a layout. The idle lets it run, since without it the view
        // holder for pos may still be null and the next line would throw.
        tiles.scrollToPosition(pos);
        Host.idle();
        return tiles.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.index_item_cl);
    }

    private static String title(View tile) {
        return ((TextView) tile.findViewById(R.id.index_item_action_tv)).getText().toString();
    }

    /** The tiles' titles in order, as the user sees them scrolling down. */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Each step asks for the position after the last title read, titles.size(). After 0, 1 and
        // 2 it asks for 3, and it ends at the first null.
        for (View tile = tileAt(0); tile != null; tile = tileAt(titles.size())) {
            titles.add(title(tile));
        }
        return titles;
    }

    /** The user scrolls down the tiles until the one with that title shows. */
    private static View tile(String title) {
        View tile = tileAt(0);
        // No tile with that title ends at a null tile, so title() throws and the test fails
        // instead of looping forever.
        for (int pos = 1; !title.equals(title(tile)); pos++) {
            tile = tileAt(pos);
        }
        return tile;
    }

    private static void changeMainView(Host.Page page, String viewId) throws Exception {
        // The plugin takes a JSON array holding one string, so the view JSON is quoted inside it.
        // "Index" sends ["{\"viewId\":\"Index\",\"param\":[]}"].
        page.send("ViewManagerPlugin", "changeMainView", "[" + JSONObject.quote("{\"viewId\":\"" + viewId + "\",\"param\":[]}") + "]");
        // Waits up to 2000 ms for the activity manager to show that view id.
        assertTrue(Host.await(() -> BaseApplication.getInstance().getActivityManager().isShowing(viewId), 2000));
    }

    @Test
    public void tilesOpenTheirScreensAndASearchedSymbolGetsATileOpeningItsQuote() throws Exception {
        // Only this test starts the backend, because it connects MQTT and searches a symbol. The
        // drag test runs without it.
        Host.startBackend();
        MasterApplication app = Host.start();
        MPortal portal = Host.portal();
        Host.Page page = new Host.Page(portal);
        MqttSessionTest.connect(page, app);
        MainNavigator navigator = app.getActivityManager();
        changeMainView(page, "Index");
        // a native screen through menu.json, given the tile's symbol
        tile("期貨快點50指期").performClick();
        assertTrue(Host.await(() -> navigator.isShowing("MAPP001070"), 2000));
        // The tile's symbol reaches the quote screen as a fragment argument under this key.
        assertEquals("FIT5", navigator.getCurrentFragment().getArguments().getString("QuoteDetailKeySymbolProdId"));
        // Back must return to Index before the next tile() call, which reads the current
        // activity's tile list.
        portal.onBackPressed();
        assertTrue(Host.await(() -> navigator.isShowing("Index"), 2000));
        // a page id with no menu entry: the web page, through the Cordova view
        tile("商品資訊").performClick();
        assertTrue(Host.await(() -> navigator.isShowing("Cordova"), 2000));
        // The Cordova view receives the page id as its "viewId" argument.
        assertEquals("MAPP005000", navigator.getCurrentFragment().getArguments().getString("viewId"));
        portal.onBackPressed();
        assertTrue(Host.await(() -> navigator.isShowing("Index"), 2000));

        EditText search = portal.findViewById(R.id.index_search_ed);
        search.setText("2330");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The searched symbol's tile is expected at position 0. The longer 5000 ms wait allows for
        // the search round trip.
        assertTrue(Host.await(() -> "證劵快點台積電".equals(title(tileAt(0))), 5000));
        tile("證劵快點台積電").performClick();
        assertTrue(Host.await(() -> navigator.isShowing("MAPP001065"), 2000));
        assertEquals("2330", navigator.getCurrentFragment().getArguments().getString("QuoteDetailKeySymbolProdId"));
    }

    @Test
    public void draggedAndRemovedTilesStaySoWhenTheUserComesBack() throws Exception {
        Host.start();
        MPortal portal = Host.portal();
        Host.Page page = new Host.Page(portal);
        changeMainView(page, "Index");
        // The edit button enters edit mode, and the second click ends it. Dragging and the remove
        // icons are used while it is on.
        portal.findViewById(R.id.title_bar_edit_mlimg).performClick();
        Host.drag(tile("台指期閃電報價"), tile("期貨快點50指期"));
        tile("T字報價").findViewById(R.id.index_item_remove_mlimg).performClick();
        // Lets the removal settle before leaving edit mode.
        Host.idle();
        portal.findViewById(R.id.title_bar_edit_mlimg).performClick();
        List<String> order = titles();
        assertEquals(List.of("期貨快點50指期", "台指期閃電報價", "證劵快點大立光"), order.subList(0, 3));
        // The full count is checked along with the head, so a stray or missing tile also fails.
        assertEquals(12, order.size());

        tile("商品資訊").performClick();
        assertTrue(Host.await(() -> BaseApplication.getInstance().getActivityManager().isShowing("Cordova"), 2000));
        portal.onBackPressed();
        assertTrue(Host.await(() -> BaseApplication.getInstance().getActivityManager().isShowing("Index"), 2000));
        // The order must survive going back from a web page.
        assertEquals(order, titles());
        changeMainView(page, "Cordova");
        // The order must also survive switching the main view away and back.
        changeMainView(page, "Index");
        assertEquals(order, titles());
    }

    @Test
    public void certificateTileAppliesForLoggedInId() throws Exception {
        // Logs in with the shared ID through the crypto plugin test's helpers, and opens Index
        // with a 500 ms exec wait.
        Host.Page page = started();
        login(page, ID);
        page.exec("ViewManagerPlugin", "changeMainView", "[{\"viewId\":\"Index\"}]", 500);
        // the user scrolls the tiles until the certificate tile shows, and taps it
        tile("申請憑證").performClick();
        // tapDialog returns the dialog's message before tapping the named button, so each message
        // is checked on the way.
        assertEquals(ID + " 沒有有效的憑證，是否申請憑證？", Host.tapDialog("申請憑證"));
        assertEquals("憑證申請完成", Host.tapDialog("確定"));
        finished();
        X509Certificate cert = storedCert();
        // X509Certificate.verify throws if the stored certificate was not signed with that CA's
        // key.
        cert.verify(standInCa().getPublicKey());
        // The subject CN is the logged-in ID followed by "::ANDROID".
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=" + ID + "::ANDROID"));
    }

    @Test
    public void micOnADeviceWithoutSpeechInputLeavesTheHomeTilesOpen() throws Exception {
        Host.start();
        MPortal portal = Host.portal();
        Host.Page page = new Host.Page(portal);
        changeMainView(page, "Index");
        // no app on the device answers the speech intent
        Shadows.shadowOf((Application) BaseApplication.getInstance()).checkActivities(true);
        portal.findViewById(R.id.index_search_mic_mlimg).performClick();
        Host.idle();
        // The tap must not crash, and Index must still be the shown view.
        assertTrue(BaseApplication.getInstance().getActivityManager().isShowing("Index"));
    }
}
