package com.lorvino.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import app.core.MasterApplication;

import com.lorvino.host.Host;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.plugins.TWCAcMobileCryptoPluginTest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The page's Login and Logout through AjaxPlugin send, against the backend stand-in's user table. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginManagerTest {
    public static final String SERVER = "http://127.0.0.1:" + Host.BACKEND_PORT + "/";

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, so whatever Host started in one test is stopped
        // before the next one calls Host.start again.
        Host.stop();
    }

    public static String md5(String text) throws Exception {
        // Hashes the UTF-8 bytes, so non-ASCII passwords hash the same way as on the page.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest as a positive number but drops leading zero
        // bytes; %032x pads back to 32 hex digits, so a digest starting 0x0a still prints as
        // "0a…".
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** AjaxPlugin send {action, data} as the page calls it; returns the callback's first result. */
    public static String send(Host.Page page, String action, JSONObject data) throws Exception {
        // The page's argument shape: a one-element array whose object carries data as a JSON
        // string, not a nested object.
        String args = new JSONArray().put(new JSONObject().put("action", action).put("data", data.toString())).toString();
        return page.exec("AjaxPlugin", "send", args, 15000);
    }

    public static JSONObject payload(String result) throws Exception {
        // Results look like "S01 … {json}" or "F… {json}"; the limit of 3 keeps any spaces inside
        // the JSON in the third part.
        return new JSONObject(result.split(" ", 3)[2]);
    }

    /** The page's Login with the page's hashing of the password. */
    public static String login(Host.Page page, String uid, String password) throws Exception {
        // pass is md5 of the password alone, and memPass is md5 of uid and password joined, e.g.
        // md5("A123456789pass1234").
        JSONObject data = new JSONObject().put("serverUrl", SERVER).put("uid", uid).put("pass", md5(password))
                .put("memPass", md5(uid + password)).put("appVersion", "1.0.0").put("source", "MMOBILE")
                .put("device_os", "android").put("device_uuid", "device-1").put("push_token", "");
        return send(page, "Login", data);
    }

    /** The page hands the login over (FileManagerPlugin INIT with the reply's body), as after its own Login. */
    public static void init(Host.Page page, String uid, JSONObject loginBody) throws Exception {
        // Takes the first of the comma-separated accounts, e.g. "592A0123456" from
        // "592A0123456,F018000123456,G018000123456".
        String account = loginBody.getString("accounts").split(",")[0];
        // INIT's arguments, in order: uid, account, an empty string, app version, server, and the
        // whole login body as a string.
        page.exec("FileManagerPlugin", "INIT", new JSONArray().put(uid).put(account).put("").put("1.0.0").put(SERVER)
                .put(loginBody.toString()).toString(), 15000);
    }

    /** Starts the backend stand-in and the app, logs the page in and hands the session over. */
    public static Host.Page loggedIn(String uid, String password) throws Exception {
        // The backend must be up before Login posts to SERVER.
        Host.startBackend();
        Host.start();
        Host.Page page = new Host.Page(Host.portal());
        // The INIT step needs only the body inside serviceResponse, not the reply's header.
        JSONObject body = payload(login(page, uid, password)).getJSONObject("serviceResponse").getJSONObject("body");
        init(page, uid, body);
        return page;
    }

    private static LoginManager session() {
        // The session is read through the application cast to MasterApplication.
        return ((MasterApplication) BaseApplication.getInstance()).getSessionManager2();
    }

    @Test
    public void pageLoginHandsOverTheSessionAndLogoutEndsIt() throws Exception {
        Host.startBackend();
        Host.start();
        Host.Page page = new Host.Page(Host.portal());

        String result = login(page, "A123456789", "pass1234");
        assertTrue(result, result.startsWith("S01 "));
        JSONObject reply = payload(result).getJSONObject("serviceResponse");
        assertEquals("00-000", reply.getString("code"));
        JSONObject body = reply.getJSONObject("body");
        assertEquals("592A0123456,F018000123456,G018000123456", body.getString("accounts"));
        assertEquals("1", body.getString("quoteFutType"));

        init(page, "A123456789", body);
        assertEquals(body.getString("token"), session().getToken());
        assertEquals("C0001", session().getClientId());

        JSONObject logout = payload(send(page, "Logout", new JSONObject()));
        // Logout's code sits under header, unlike Login's under serviceResponse.
        assertEquals("00-000", logout.getJSONObject("header").getString("code"));
        assertEquals(null, session().getToken());
    }

    @Test
    public void aServerAddressWithoutItsSchemeAnswersThePageLoginWithAnError() throws Exception {
        Host.startBackend();
        Host.start();
        Host.Page page = new Host.Page(Host.portal());
        JSONObject data = new JSONObject().put("serverUrl", "127.0.0.1:" + Host.BACKEND_PORT + "/").put("uid", "A123456789")
                .put("pass", md5("pass1234")).put("memPass", md5("A123456789pass1234")).put("appVersion", "1.0.0")
                .put("source", "MMOBILE").put("device_os", "android").put("device_uuid", "device-1").put("push_token", "");

        String result = send(page, "Login", data);
        // A failed call starts with "F"; String.valueOf keeps the assertion message printable when
        // result is null.
        assertTrue(String.valueOf(result), result != null && result.startsWith("F"));
        JSONObject reply = payload(result).getJSONObject("serviceResponse");
        assertEquals("99-999", reply.getString("code"));
        assertEquals(BaseApplication.getInstance().getString(com.lorvino.local.R.string.network_timeout), reply.getString("msg"));
    }

    /** The native login screen: the page opens it, the user types the id and password and taps login. */
    private static void nativeLogin(Host.Page page, String uid, String password) throws Exception {
        // changeMainView takes an array holding the view request as a quoted JSON string, which
        // JSONObject.quote produces.
        page.send("ViewManagerPlugin", "changeMainView", "[" + JSONObject.quote("{\"viewId\":\"Login\",\"param\":[]}") + "]");
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        // The screen opens asynchronously, so this waits up to 5 s for the login button before
        // typing.
        assertTrue(Host.await(() -> activity.findViewById(com.lorvino.local.R.id.login_login_ll) != null, 5000));
        ((TextView) activity.findViewById(com.lorvino.local.R.id.login_account_ed)).setText(uid);
        ((TextView) activity.findViewById(com.lorvino.local.R.id.login_password_ed)).setText(password);
        activity.findViewById(com.lorvino.local.R.id.login_login_ll).performClick();
        Host.idle();
    }

    @Test
    public void nativeLoginScreenLogsInWithHashedPasswordAndTellsThePage() throws Exception {
        Host.Page page = loggedIn("A123456789", "pass1234");
        send(page, "Logout", new JSONObject());
        // The receiver is registered after the logout, so its first message is the one the native
        // screen sends.
        String receiver = page.send("WLBridge", "addActionReceiver", "[]");

        // The lower-case id still produces an upper-case idno in the session, as asserted below.
        nativeLogin(page, "a123456789", "pass1234");
        // the screen tells the page once the session is set
        assertTrue(Host.await(() -> !page.results(receiver).isEmpty(), 15000));
        assertEquals("A123456789", session().getIdno());
        assertEquals("F018000123456", ((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount());
        String toPage = page.results(receiver).get(0);
        assertTrue(toPage, toPage.contains("\"action\":\"Login\"") && toPage.contains(session().getToken()));
    }

    @Test
    public void wrongPasswordAnswersThePageAndTheScreenWithTheServersMessage() throws Exception {
        Host.Page page = loggedIn("A123456789", "pass1234");
        // The page is already logged in here; a second Login with the wrong password still gets
        // the server's error reply.
        JSONObject reply = payload(login(page, "A123456789", "pass9999")).getJSONObject("serviceResponse");
        assertEquals("01-001", reply.getString("code"));
        assertEquals("帳號或密碼錯誤", reply.getString("msg"));

        send(page, "Logout", new JSONObject());
        nativeLogin(page, "A123456789", "pass9999");
        TextView account = BaseApplication.getInstance().getCurrentActivity().findViewById(com.lorvino.local.R.id.login_account_ed);
        // The native screen shows the server's message as the account field's error, and the
        // session stays without a token.
        assertTrue(Host.await(() -> account.getError() != null, 15000));
        assertEquals("帳號或密碼錯誤", account.getError().toString());
        assertEquals(null, session().getToken());
    }

    @Test
    public void boundUserLogsInWithItsSignedCertificate() throws Exception {
        Host.startBackend();
        // The page comes from the crypto plugin test's setup, with its certificate already
        // applied; the backend is started first.
        Host.Page page = TWCAcMobileCryptoPluginTest.applied();
        String uid = TWCAcMobileCryptoPluginTest.ID;
        // the page keeps the bound ids under their encrypted form, as the app's binding stored them
        String bound = new JSONObject().put(BaseApplication.getInstance().getFileManager().encryptAES(uid), uid).toString();
        // There is no pass field: the server is expected to accept the login through the signed
        // certificate instead.
        JSONObject data = new JSONObject().put("uid", uid).put("jsonString", bound).put("serverUrl", SERVER)
                .put("appVersion", "1.0.0").put("device_os", "android").put("device_uuid", "device-1").put("push_token", "")
                .put("source", "MMOBILE");
        JSONObject reply = payload(send(page, "LoginForBoundUser", data)).getJSONObject("serviceResponse");
        assertEquals("00-000", reply.getString("code"));
        assertEquals("592A0123456,F018000123456,G018000123456", reply.getJSONObject("body").getString("accounts"));
    }
}
