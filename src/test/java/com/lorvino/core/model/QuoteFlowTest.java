/*
 * One Robolectric test of quotes end to end. The test starts the backend and Host and connects a
 * page over MQTT. The page sends a QT321 quote request through MQPlugin, and the test subscribes
 * itself to QuoteManager's bus. It checks that the FITX and index quotes match the backend's
 * /control/quote book. It then pushes book and trade changes, checks that symbol info is fetched
 * and cached to a file for tick checks, and finally sends QT110, which must empty the backend's
 * subscriptions.
 */
package com.lorvino.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.MasterApplication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvino.core.model.SymbolCache.MarketType;
import com.lorvino.core.model.SymbolQuote.QuoteField;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.host.Host;
import com.lorvino.mqtt.MqttSessionTest;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** A page's quote request reaches QuoteManager, and the stand-in's books reach the screens' events. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuoteFlowTest {
    /**
     * A CopyOnWriteArrayList lets the await conditions stream over the list while the handlers add
     * to it, without ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onQuote(Event_QuoteUpdate event) {
        events.add(event);
    }

    @Subscribe
    public void onInfo(Event_SymbolInfoUpdate event) {
        events.add(event);
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * Sends the control call with a null body and parses the reply as a JSON object. Checked
     * exceptions are wrapped so the helper can run inside an await condition.
     */
    private static JsonObject backend(String path) {
        try {
            return JsonParser.parseString(Host.control(Host.BACKEND_PORT, path, null)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static QuoteField field(String key) {
        // get() throws NoSuchElementException when no QuoteField has this key, which fails the
        // test.
        return java.util.Arrays.stream(QuoteField.values()).filter(f -> key.equals(f.getKey())).findFirst().get();
    }

    private boolean updated(SymbolQuote quote, QuoteField field, String value) throws InterruptedException {
        // Waits up to 10000 ms for an update event for this exact SymbolQuote instance (compared
        // with ==) that lists the field. It also checks the quote's current value rather than a
        // value carried by the event, so a later update also satisfies it.
        return Host.await(() -> events.stream().anyMatch(e -> e instanceof Event_QuoteUpdate && ((Event_QuoteUpdate) e).m_Symbol == quote
                && ((Event_QuoteUpdate) e).m_UpdateFileds.contains(field) && value.equals(quote.getValue(field))), 10000);
    }

    @Test
    public void pageQuoteRequestGetsTheStandInsQuotesAndUpdates() throws Exception {
        // The backend is started before Host.
        Host.startBackend();
        MasterApplication app = Host.start();
        Host.Page page = new Host.Page(Host.portal());
        MqttSessionTest.connect(page, app);
        QuoteManager quotes = app.getEventTracker().getQuoteManager();
        // This test object is the subscriber, so onQuote and onInfo fill events from here on.
        quotes.getEventBus().register(this);

        page.exec("MQPlugin", "SEND_MSG", "[\"mPortal/WEBSERVER\",\"QT321093015123|{\\\"uid\\\":\\\"A123456789\\\",\\\"channel\\\":\\\"CH0001\\\","
                + "\\\"params\\\":[{\\\"market\\\":\\\"F\\\",\\\"symbol\\\":\\\"FITX\\\",\\\"month\\\":\\\"202701\\\"}]}\",0]", 5000);
        // One SymbolCache per market; the quote sits in the futures one under its product and month.
        SymbolCache futures = app.getEventTracker().getOrCreateQuoteSubscription(MarketType.Futures);
        // A second lookup returns the same SymbolCache instance.
        assertSame(futures, app.getEventTracker().getOrCreateQuoteSubscription(MarketType.Futures));
        SymbolQuote fitx = futures.getSymbol("FITX", "202701");
        JsonObject book = backend("/control/quote?symbol=FITX202701");
        // Only BUY_PRICE1 is awaited; once it matches, the other fields are expected to be in
        // place and are compared at once.
        assertTrue(updated(fitx, QuoteField.BUY_PRICE1, book.get("buyPrice1").getAsString()));
        for (String key : new String[] {"dealPrice", "buyVol1", "sellPrice1", "sellVol1", "highPriceLimit", "pefClose"}) {
            assertEquals(key, book.get(key).getAsString(), fitx.getValue(field(key)));
        }
        // The index asked along with it lands in the index cache.
        SymbolQuote index = app.getEventTracker().getOrCreateQuoteSubscription(MarketType.Index).getSymbol("1000");
        // The index value is polled because it arrives apart from the FITX quote.
        assertTrue(Host.await(() -> backend("/control/quote?symbol=1000").get("dealPrice").getAsString().equals(index.getValue(QuoteField.DEAL_PRICE)), 5000));

        // Each change of the stand-in's book is pushed and posted again.
        Host.control(Host.BACKEND_PORT, "/control/book", "{\"symbol\":\"FITX202701\",\"side\":\"B\",\"price\":\"23050\",\"volume\":\"7\"}");
        // The buy volume is awaited, then the price of the same push is read directly.
        assertTrue(updated(fitx, QuoteField.BUY_VOL1, "7"));
        assertEquals("23050", fitx.getValue(QuoteField.BUY_PRICE1));
        Host.control(Host.BACKEND_PORT, "/control/trade", "{\"symbol\":\"FITX202701\",\"price\":\"23051\",\"volume\":\"2\"}");
        assertTrue(updated(fitx, QuoteField.DEAL_PRICE, "23051"));

        // The tick engine asks for the symbol info it lacks (DP010); the push cache keeps it in a file.
        assertEquals(SymbolQuote.CheckResult.UNABLE_CHECK, fitx.checkSymbol("23050"));
        assertTrue(Host.await(() -> events.stream().anyMatch(e -> e instanceof Event_SymbolInfoUpdate), 10000));
        assertTrue(new File(app.getFilesDir(), "ML/SymbolInfoCache/FITX.txt").exists());
        // With the symbol info cached, 25355 passes and 25356 one point above it fails.
        assertEquals(SymbolQuote.CheckResult.SUCCESS, fitx.checkSymbol("25355"));
        assertEquals(SymbolQuote.CheckResult.ERROR, fitx.checkSymbol("25356"));
        StringBuilder up = new StringBuilder();
        // Adding one tick from 23051 gives 23052, a step of 1 at this price.
        assertTrue(fitx.requestDepth(SymbolQuote.AdjustMode.ADD, "23051", up::append));
        assertEquals("23052", up.toString());

        // QT110 from the page ends every subscription at the stand-in.
        page.exec("MQPlugin", "SEND_MSG", "[\"mPortal/WEBSERVER\",\"QT110093019000|{}\",0]", 5000);
        // Polls the backend's state until its subscriptions array is empty.
        assertTrue(Host.await(() -> backend("/control/state").getAsJsonArray("subscriptions").size() == 0, 5000));
    }
}
