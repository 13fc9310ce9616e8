/*
 * Checks the two directions between the web page and JsMessageHandler. Actions the page sends
 * through the WL bridge must turn into events on the app's buses or open touch-price popups, and
 * calls from the native side must reach the receiver the page registered. start() boots the app,
 * opens a page and registers one Events recorder on three buses. Every posted event then lands in
 * one ordered list that the tests compare whole. tearDown unregisters the recorder from the
 * default bus before stopping the host.
 */
package com.lorvino.mportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import app.core.MasterApplication;

import com.google.gson.Gson;
import com.lorvino.event.js.Event_Callback;
import com.lorvino.host.Host;
import com.lorvino.local.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** The page's WL actions reach JsMessageHandler through the WL bridge; its sends reach the page's receiver. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JsMessageHandlerTest {
    /**
     * A touch-price order template whose %s is filled with touCond through String.format; the
     * tests fill it with "0" for one leg and "2" for two legs.
     */
    private static final String TOUCH = "{\"key\":\"T001\",\"actNo\":\"F018000123456\",\"prodId\":\"FITX\",\"prodName\":\"TX\","
            + "\"comym\":\"202701\",\"touCond\":\"%s\",\"touPrice\":\"18100\",\"touPrice2\":\"17900\",\"bs\":\"B\",\"bs2\":\"S\","
            + "\"qry\":\"1\",\"qry2\":\"1\",\"ordtype\":\"2\",\"ordtype2\":\"2\",\"price\":\"18100\",\"price2\":\"17900\",\"adyTrade\":\"N\","
            + "\"adyTrade2\":\"N\",\"os\":\"0\",\"os2\":\"0\",\"ordrole\":\"0\",\"ordrole2\":\"0\",\"seqNo\":\"1\"}";

    /** Every event posted on the buses it is registered on, as "Class json". */
    public static class Events {
        /**
         * Entries are added in delivery order, which lets the tests compare the whole list against
         * the order of the sends.
         */
        final List<String> got = new ArrayList<>();

        /**
         * Subscribing to Object, with greenrobot's default event inheritance, makes this one
         * method receive events of every class posted on a bus it is registered on.
         */
        @Subscribe
        public void on(Object event) {
            // Gson serializes the event's own fields, which is why the expected strings show field
            // names such as m_Data and m_Status.
            got.add(event.getClass().getSimpleName() + " " + new Gson().toJson(event));
        }
    }

    /**
     * A single instance is registered on all three buses, so events from any of them are merged
     * into one list.
     */
    private final Events events = new Events();
    private MasterApplication app;
    private Host.Page page;

    @After
    public void tearDown() throws Exception {
        // The default EventBus is static and process-wide, so the recorder must be removed from it
        // before the next test.
        EventBus.getDefault().unregister(events);
        Host.stop();
    }

    private void start() throws Exception {
        app = Host.start();
        page = new Host.Page(Host.portal());
        // Events are posted on the event handler's bus, the session manager's bus or the default
        // bus, so recording all three catches every one.
        app.getEventHandler().getEventBus().register(events);
        app.getSessionManager2().getEventBus().register(events);
        EventBus.getDefault().register(events);
    }

    @Test
    public void pageActionsPostTheirEventsAndOpenPopupsAndSendsReachThePage() throws Exception {
        start();
        // addActionReceiver returns the receiver id; page.results(receiver) later returns what
        // native code sent to that receiver.
        String receiver = page.send("WLBridge", "addActionReceiver", "[]");
        page.sendAction("InitDataCallback", "{\"appVersion\":\"1.0.0\"}");
        page.sendAction("LoginCallback", "{}");
        page.sendAction("GoIndexCallback", "{\"prodId\":\"FITX\"}");
        page.sendAction("IncreasePriceCallback", "{\"prodId\":\"FITX\",\"price\":\"18001\"}");
        page.sendAction("DecreasePriceCallback", "{\"prodId\":\"FITX\",\"price\":\"17999\"}");
        page.sendAction("MessageHandlerRouterCallback", "{\"kind\":\"deal\",\"count\":\"3\"}");
        page.sendAction("onPageShow", "{\"page\":\"MAPP001105\"}");
        // The list is asserted right after the sends with no wait, so each action is posted before
        // sendAction returns. The mapping is seen here: LoginCallback with "{}" gives LOGIN_OK
        // with an empty message, GoIndexCallback keeps its raw JSON string, and both price actions
        // give Event_TickTable.
        assertEquals(List.of("Event_InitData {\"m_Data\":{\"appVersion\":\"1.0.0\"}}",
                "Event_Login {\"m_Status\":\"LOGIN_OK\",\"m_Msg\":\"\"}",
                "Event_Callback {\"m_JsonString\":\"{\\\"prodId\\\":\\\"FITX\\\"}\"}",
                "Event_TickTable {\"m_Data\":{\"prodId\":\"FITX\",\"price\":\"18001\"}}",
                "Event_TickTable {\"m_Data\":{\"prodId\":\"FITX\",\"price\":\"17999\"}}",
                "Event_BadgeUpdate {\"m_Data\":{\"kind\":\"deal\",\"count\":\"3\"}}",
                "Event_AnalyticsScreen {\"m_ScreenName\":\"MAPP001105\"}"), events.got);
        // The Event_Callback is also held as a sticky event on the handler's bus, so a subscriber
        // that registers later can still read it.
        assertNotNull(app.getEventHandler().getEventBus().getStickyEvent(Event_Callback.class));

        // The reply to a handled action begins with "S01", the same as the reply to an unknown
        // action in the second test.
        assertTrue(page.sendAction("ShowTouchPriceDetail", String.format(TOUCH, "0")).startsWith("S01"));
        Dialog detail = ShadowDialog.getLatestDialog();
        // With touCond "0", the single-order detail layout is shown; its account field identifies
        // it.
        assertTrue(detail.isShowing() && detail.findViewById(R.id.touch_price_detail_account_tv) != null);
        page.sendAction("ShowTouchPriceDetail", String.format(TOUCH, "2")); // OCO: both legs
        // With touCond "2", the two-symbol layout is used instead, checked by its symbol-code
        // field.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.touch_price_two_symbol_detail_symbol_code_tv));

        app.getEventHandler().sendWithParams(JsMessageHandler.JsAction.ServerStatus, new JSONObject("{\"status\":\"00\"}"));
        List<String> toPage = page.results(receiver);
        // Each result line is a prefix, a space, then the JSON, so only the end of the line is
        // compared.
        assertTrue(toPage.get(0).endsWith(" {\"action\":\"ServerStatus\",\"data\":{\"status\":\"00\",\"callback\":\"Non\"}}"));
    }

    @Test
    public void unknownActionsAndTheIndexPagePostNothingAndCountRequestsGoThroughTheRouter() throws Exception {
        start();
        String receiver = page.send("WLBridge", "addActionReceiver", "[]");
        // An unknown action still gets an "S01" reply but posts no event.
        assertTrue(page.sendAction("NoSuchCallback", "{}").startsWith("S01"));
        page.sendAction("Non", "{}");
        page.sendAction("onPageShow", "{\"page\":\"MAPP000000_index\"}");
        // GoIndexCallback with the literal data "null" posts nothing, unlike the object form in
        // the first test.
        page.sendAction("GoIndexCallback", "null");
        assertEquals(List.of(), events.got);
        // None of these actions opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // With null params, GetDealReportCount is sent to the page as a MessageHandlerRouter
        // action whose appId names the request and whose callback is MessageHandlerRouterCallback.
        app.getEventHandler().sendWithParams(JsMessageHandler.JsAction.GetDealReportCount, null);
        assertTrue(page.results(receiver).get(0).endsWith(" {\"action\":\"MessageHandlerRouter\",\"data\":"
                + "{\"appId\":\"GetDealReportCount\",\"callback\":\"MessageHandlerRouterCallback\"}}"));
    }
}
