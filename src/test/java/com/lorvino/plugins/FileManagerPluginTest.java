/*
 * Drives FileManagerPlugin's storage actions through a Robolectric-hosted page and checks both the
 * answers and what lands in SharedPreferences. Each test calls start() first, which fills app and
 * page, and then reaches the plugin only through call(). Most answers are a status code followed
 * by a payload prefixed with "s". INIT hands over the user id and the login JSON, which the
 * id-keyed encryption and the rotate store depend on. The four stores PERSISTENCE, ROTATE, COMMON
 * and TMP share one write/read/remove/reset action scheme.
 */
package com.lorvino.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.core.MasterApplication;

import com.lorvino.host.Host;
import com.lorvino.util.FileManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The page's store through FileManagerPlugin, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileManagerPluginTest {
    /**
     * Login JSON handed to INIT as its last element; its clientID is what READ_PERSISTENCE answers
     * for CLIENT_ID.
     */
    private static final String LOGIN = "{\"userProfile\": {\"index\": \"Index\"}, \"token\": \"T0001\", \"clientID\": \"C0001\","
            + " \"accounts\": \"F018000123456\", \"date\": \"20261215\", \"actnoConds\": {}}";
    /**
     * INIT's arguments in order: user id, account, an empty field, a version, a server URL and the
     * login JSON, quoted so it travels as one string element.
     */
    private static final String INIT = "[\"A123456789\",\"F018000123456\",\"\",\"1.0.0\",\"http://127.0.0.1:18080/\","
            + JSONObject.quote(LOGIN) + "]";

    private MasterApplication app;
    private Host.Page page;

    @After
    public void tearDown() throws Exception {
        // Every test starts the host itself, so every test is paired with this stop.
        Host.stop();
    }

    private void start() throws Exception {
        app = Host.start();
        page = new Host.Page(Host.portal());
    }

    /** The page's answer without its callback id, e.g. "S01 sOK". */
    private String call(String action, String args) throws InterruptedException {
        // Answers arrive as status, callback id and payload separated by spaces, and dropping the
        // first inner token turns e.g. "S01 cb3 sOK" into "S01 sOK". The call waits up to 5000 ms.
        return page.exec("FileManagerPlugin", action, args, 5000).replaceFirst(" \\S+ ", " ");
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void pageWritesReadsRemovesAndResetsEachStore() throws Exception {
        start();
        assertEquals("S01 sOK", call("INIT", INIT));
        // UID answers INIT's first element, and CLIENT_ID answers the login JSON's clientID.
        assertEquals("S01 sA123456789", call("READ_PERSISTENCE", "[\"UID\"]"));
        assertEquals("S01 sC0001", call("READ_PERSISTENCE", "[\"CLIENT_ID\"]"));
        // values under id/user keys, and keys holding the user's id, are kept AES-encrypted
        FileManager files = app.getFileManager();
        // userName is stored under its plain key with an encrypted value, while a key holding the
        // user's id is itself stored encrypted with a plain value.
        call("WRITE_PERSISTENCE", "[\"userName\",\"Tom\"]");
        call("WRITE_PERSISTENCE", "[\"fav_A123456789\",\"2330\"]");
        Map<String, ?> stored = prefs("ML_PersistenceSharedPreferences").getAll();
        assertEquals("Tom", files.decryptAES((String) stored.get("userName")));
        // The raw map is searched for the entry whose stored value is the plain text, and that
        // entry's key decrypts back to the written key.
        assertEquals("fav_A123456789", files.decryptAES(stored.keySet().stream().filter(k -> "2330".equals(stored.get(k))).findFirst().get()));
        // Reads through the plugin give back the plain value for both stored forms.
        assertEquals("S01 sTom", call("READ_PERSISTENCE", "[\"userName\"]"));
        assertEquals("S01 s2330", call("READ_PERSISTENCE", "[\"fav_A123456789\"]"));

        for (String store : new String[] {"PERSISTENCE", "ROTATE", "COMMON", "TMP"}) {
            // Only ROTATE and COMMON writes take a date as their first argument, so for ROTATE the
            // arguments become the date, "k", "v".
            String date = store.equals("ROTATE") || store.equals("COMMON") ? "\"20261215\"," : "";
            String none = store.equals("PERSISTENCE") ? "S01 s" : "S01 sOK"; // a missing value answers "" or OK
            assertEquals("S01 sOK", call("WRITE_" + store, "[" + date + "\"k\",\"v\"]"));
            // The store name is the assertion message, so a failure names the store that broke.
            assertEquals(store, "S01 sv", call("READ_" + store, "[\"k\"]"));
            assertEquals("S01 sOK", call("REMOVE_" + store, "[\"k\"]"));
            assertEquals(store, none, call("READ_" + store, "[\"k\"]"));
            // Rewritten so that RESET has something to clear, which is then checked by the same
            // missing-value answer.
            call("WRITE_" + store, "[" + date + "\"k\",\"v\"]");
            assertEquals("S01 sOK", call("RESET_" + store, "[]"));
            assertEquals(store, none, call("READ_" + store, "[\"k\"]"));
        }

        // One ROTATE value holding two JSON objects joined by "_@@_".
        call("WRITE_ROTATE", "[\"20261215\",\"MAPP001110\"," + JSONObject.quote("{\"n\":1}_@@_{\"n\":2}") + "]");
        // loadData parses the parts into a JSON array in reverse order with no "s" prefix, while
        // loadDataPipe keeps them as strings in written order.
        assertEquals("S01 [{\"n\":2},{\"n\":1}]", call("loadData", "[\"MAPP001110\"]"));
        assertEquals("S01 [\"{\\\"n\\\":1}\",\"{\\\"n\\\":2}\"]", call("loadDataPipe", "[\"MAPP001110\"]"));
        // An unknown key gives a one-element array with a NO DATA message rather than an empty
        // array.
        assertEquals("S01 [{\"msg\":\"NO DATA!\"}]", call("loadData", "[\"none\"]"));
        call("WRITE_COMMON", "[\"20261215\",\"QT\",\"{\\\"q\\\":1}\"]");
        call("WRITE_COMMON", "[\"20261215\",\"TR\",\"{\\\"t\\\":2}\"]");
        // Reading QR answers one object that gathers the COMMON values under QT and TR, each
        // parsed as JSON rather than kept as text.
        assertEquals("S01 s{\"QT\":{\"q\":1},\"TR\":{\"t\":2}}", call("READ_COMMON", "[\"QR\"]"));
        // READ_MEMORY with QT and a product list answers a success envelope with an empty body,
        // while DP with no list answers OK.
        assertEquals("S01 s{\"serviceResponse\":{\"msg\":\"\",\"ext\":\"\",\"code\":\"00-000\",\"body\":{}}}",
                call("READ_MEMORY", "[\"QT\",[{\"prodId\":\"FITX\",\"settleMth\":\"202701\",\"price\":\"\",\"cp\":\"\",\"market\":\"?\"}]]"));
        assertEquals("S01 sOK", call("READ_MEMORY", "[\"DP\"]"));
    }

    @Test
    public void rotateStoreNeedsInitAndANewDateWipesRotateAndCommon() throws Exception {
        start();
        // Before INIT there is no user id, so READ_ROTATE answers the plugin's refusal text
        // instead of data.
        assertEquals("S01 s不合法或未知的使用者 ID嘗試讀取資料...", call("READ_ROTATE", "[\"k\"]"));
        call("INIT", INIT);
        call("WRITE_ROTATE", "[\"20261215\",\"k\",\"r\"]");
        call("WRITE_COMMON", "[\"20261215\",\"k\",\"c\"]");
        call("WRITE_PERSISTENCE", "[\"k\",\"p\"]");
        call("WRITE_TMP", "[\"k\",\"t\"]");
        // A COMMON write on the same date leaves ROTATE intact.
        call("WRITE_COMMON", "[\"20261215\",\"k2\",\"same day\"]");
        assertEquals("S01 sr", call("READ_ROTATE", "[\"k\"]"));

        // A COMMON write with a later date clears ROTATE and COMMON before storing. Afterwards k
        // in both stores answers OK as missing, k2 holds only the new value, and PERSISTENCE and
        // TMP keep theirs.
        call("WRITE_COMMON", "[\"20261216\",\"k2\",\"next day\"]");
        assertEquals("S01 sOK", call("READ_ROTATE", "[\"k\"]"));
        assertEquals("S01 sOK", call("READ_COMMON", "[\"k\"]"));
        assertEquals("S01 snext day", call("READ_COMMON", "[\"k2\"]"));
        assertEquals("S01 sp", call("READ_PERSISTENCE", "[\"k\"]"));
        assertEquals("S01 st", call("READ_TMP", "[\"k\"]"));
    }

    @Test
    public void rPassIsStoredInBase64AndAnOldPlainValueMigrates() throws Exception {
        start();
        // R_PASS is kept under its own Base64 text as the key.
        String key = Base64.encodeToString("R_PASS".getBytes("UTF-8"), Base64.NO_WRAP);
        SharedPreferences stored = prefs("ML_PersistenceSharedPreferences");
        // Written straight through FileManager under the plain key, bypassing the plugin's
        // encoding.
        app.getFileManager().writePersistenceData("R_PASS", "old"); // as an earlier version kept it
        // The first read finds the plain entry, returns it and moves it: the plain key is removed
        // and the value is stored Base64-encoded under the encoded key.
        assertEquals("S01 sold", call("READ_PERSISTENCE", "[\"R_PASS\"]"));
        assertNull(stored.getString("R_PASS", null));
        assertEquals("b2xk", stored.getString(key, null));
        // Reading again is served from the migrated entry.
        assertEquals("S01 sold", call("READ_PERSISTENCE", "[\"R_PASS\"]"));

        // New writes go straight to the encoded key.
        call("WRITE_PERSISTENCE", "[\"R_PASS\",\"new\"]");
        assertEquals("bmV3", stored.getString(key, null));
        assertEquals("S01 snew", call("READ_PERSISTENCE", "[\"R_PASS\"]"));
    }
}
