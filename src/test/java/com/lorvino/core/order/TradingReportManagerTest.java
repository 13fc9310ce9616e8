package com.lorvino.core.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.MasterApplication;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.event.ajax.Event_AmendOrderQuantity;
import com.lorvino.event.ajax.Event_CancelOrder;
import com.lorvino.event.ajax.Event_InsertOrder;
import com.lorvino.host.Host;
import com.lorvino.login.LoginManagerTest;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.plugins.TWCAcMobileCryptoPluginTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** J9 and J10: orders and order queries from the page through AjaxPlugin send, signed, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradingReportManagerTest {
    static final String UID = TWCAcMobileCryptoPluginTest.ID;
    static final String FUTURES = "F018000123456";

    /** The order events the screens receive from the report manager's bus. */
    public static class Events {
        public final List<Object> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Event_InsertOrder event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_AmendOrderQuantity event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_CancelOrder event) {
            got.add(event);
        }
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    static TradingReportManager reports() {
        return ((MasterApplication) BaseApplication.getInstance()).getDataStore();
    }

    /** The user holds a certificate, has logged in on the page (session handed over) and the MQTT link is up. */
    static Host.Page trading() throws Exception {
        Host.startBackend();
        Host.Page page = TWCAcMobileCryptoPluginTest.applied();
        JSONObject body = LoginManagerTest.payload(LoginManagerTest.login(page, UID, "pass1234"))
                .getJSONObject("serviceResponse").getJSONObject("body");
        LoginManagerTest.init(page, UID, body);
        page.exec("MQPlugin", "CONNECT", "[]", 15000);
        return page;
    }

    static JSONObject futures(String buysell, String price, String quantity) throws Exception {
        return new JSONObject().put("market", "F").put("prodId", "FITX").put("month", "202701").put("buysell", buysell)
                .put("price", price).put("quantity", quantity).put("od", "").put("orderRole", "R").put("os", "O").put("ot", "0")
                .put("account", FUTURES);
    }

    static JSONObject send(Host.Page page, String action, JSONObject data) throws Exception {
        String result = LoginManagerTest.send(page, action, data);
        assertTrue(action + " got no result", result != null);
        return LoginManagerTest.payload(result);
    }

    @Test
    public void futuresOrderFromThePageIsSignedFilledAndReported() throws Exception {
        Host.Page page = trading();
        Events events = new Events();
        reports().getEventBus().register(events);

        JSONObject reply = send(page, "newOrder", futures("B", "23051", "2"));
        assertEquals("00-000", reply.getJSONObject("header").getString("code"));
        String orderId = reply.getJSONObject("body").getString("orderId");
        assertTrue(events.got.get(0) instanceof Event_InsertOrder);

        // the fill comes back as an order report on the user's client topic
        TradeRecords account = reports().findAccountHandler(SymbolCache.MarketType.Futures, FUTURES);
        assertTrue(Host.await(() -> "2".equals(account.getOrderStatus(orderId)), 15000));
    }
}
