/*
 * Tests the tick engine by feeding symbol info (DP011, DP11) and QT30 quote messages through
 * arrive, which parses each one, writes the push cache and then hands it to TradeDispatcher. The
 * tests then check three things: how requestDepth steps and stops at price limits, how checkSymbol
 * judges prices, and how the code ladder is laid out. The last test covers fractional prices of
 * the whole'numerator/denominator form. Each test sets dispatcher before its first arrive.
 */
package com.lorvino.core.model;

import static org.junit.Assert.assertEquals;

import com.lorvino.core.model.SymbolCache.MarketType;
import com.lorvino.core.model.SymbolQuote.AdjustMode;
import com.lorvino.core.model.SymbolQuote.CheckResult;
import com.lorvino.core.service.PacketFactory;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.host.Host;
import com.lorvino.mqtt.MQMessage;
import com.lorvino.mqtt.MqttCacheWriter;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The tick engine (DefaultSymbolSource, OutBoardSymbolSource) and SymbolQuote's price text, from pushed symbol info. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TickRulesTest {
    /** The stand-in's form of range.list: each price with the tick (ticket) that applies from it upwards. */
    private static final String STOCK_TICKS = "[[0,0.01],[10,0.05],[50,0.1],[100,0.5],[500,1],[1000,5]]";
    private static final String OPTION_TICKS = "[[0,0.1],[10,0.5],[50,1],[500,5],[1000,10]]";

    /**
     * Set at the start of each test; arrive needs it set.
     */
    private TradeDispatcher dispatcher;

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** An inbound message as MQService's dispatcher handles it: the push cache, then TradeDispatcher. */
    private void arrive(String topic, String text) {
        MQMessage message = new MQMessage(topic, text);
        ResponseBasePacket packet = PacketFactory.parseMqttMessage(message);
        // The push cache is written before the dispatcher handles the packet, the same order as
        // the inbound handler.
        new MqttCacheWriter().handle(message, packet);
        dispatcher.handleResponse(packet);
    }

    private static String info(String id, String ticks, String more) {
        StringBuilder list = new StringBuilder();
        // Strips the outer "[[" and "]]" and splits on "],[". For example, "[[0,0.1],[10,0.5]]"
        // gives "0,0.1" and "10,0.5", which become
        // {"price":"0","ticket":"0.1"},{"price":"10","ticket":"0.5"}.
        for (String pair : ticks.substring(2, ticks.length() - 2).split("\\],\\[")) {
            String[] p = pair.split(",");
            list.append(list.length() == 0 ? "" : ",").append("{\"price\":\"").append(p[0]).append("\",\"ticket\":\"").append(p[1]).append("\"}");
        }
        // more is pasted raw into the body object, so it must start with a comma or be empty.
        return "{\"id\":\"" + id + "\",\"range\":{\"list\":[" + list + "]}" + more + "}";
    }

    private static String step(SymbolQuote quote, AdjustMode mode, String price, boolean inLimits) {
        StringBuilder out = new StringBuilder();
        // Asserts that requestDepth's boolean equals inLimits and returns whatever text it passed
        // to the callback.
        assertEquals(mode + " " + price, inLimits, quote.requestDepth(mode, price, out::append));
        return out.toString();
    }

    private static void check(SymbolQuote quote, CheckResult result, String... prices) {
        for (String price : prices) {
            assertEquals(price, result, quote.checkSymbol(price));
        }
    }

    @Test
    public void domesticTicksStepAcrossTheTableAndStopAtLimits() throws Exception {
        Host.start();
        dispatcher = com.lorvino.mportal.BaseApplication.getInstance().getModule(TradeDispatcher.class);
        arrive("mPortal/CLIENT/10123456789B", "501 20261215 DP011|{\"serviceResponse\":{\"code\":\"00-000\",\"body\":"
                + info("2330", STOCK_TICKS, ",\"minTick\":\"5\",\"highPriceLimit\":\"1155\",\"lowPriceLimit\":\"945\"") + "}}");
        SymbolQuote stock = dispatcher.getOrCreateQuoteSubscription(MarketType.Stock).getSymbol("2330");

        // 999 lies in the band from 500, where the tick is 1, so 999 + 1 = 1000. At 1000 the tick
        // becomes 5, so the next line gives 1005.
        assertEquals("1000", step(stock, AdjustMode.ADD, "999", true));
        assertEquals("1005", step(stock, AdjustMode.ADD, "1000", true));
        // Stepping down from 1000 uses the lower band's tick of 1.
        assertEquals("999", step(stock, AdjustMode.SUBTRACT, "1000", true));
        // Off-grid prices move to the next grid price in the direction of the step: 1001 goes up
        // to 1005, and 1004 goes down to 1000.
        assertEquals("1005", step(stock, AdjustMode.ADD, "1001", true));
        assertEquals("1000", step(stock, AdjustMode.SUBTRACT, "1004", true));
        // NON rounds to the nearest grid price: 1002.4 goes to 1000. In the next line the
        // thousands comma is accepted and 1002.5 rounds up to 1005.
        assertEquals("1000", step(stock, AdjustMode.NON, "1002.4", true));
        assertEquals("1005", step(stock, AdjustMode.NON, "1,002.5", true));
        // At a limit the step returns false and the price stays at the limit.
        assertEquals("1155", step(stock, AdjustMode.ADD, "1155", false));
        assertEquals("945", step(stock, AdjustMode.SUBTRACT, "945", false));
        check(stock, CheckResult.SUCCESS, "1155", "945", "999", "1000");
        // 1001 is off the 5-grid, 999.5 is off the 1-grid, 1160 and 944 are outside the limits,
        // and "x" is not a number.
        check(stock, CheckResult.ERROR, "1001", "999.5", "1160", "944", "x");
        ArrayList<String> ladder = stock.getCodes();
        // The ladder has 32 codes from 1000 to 1155 in steps of 5, plus 55 codes from 945 to 999
        // in steps of 1.
        assertEquals(32 + 55, ladder.size());
        // The ladder runs from the high limit down to the low limit, so 999 follows 1000.
        assertEquals(Arrays.asList("1155", "945", "999"), Arrays.asList(ladder.get(0), ladder.get(86), ladder.get(ladder.indexOf("1000") + 1)));
        // Five codes around 1001, with its nearest grid price 1000 in the middle.
        assertEquals(Arrays.asList("1010", "1005", "1000", "999", "998"), stock.getCodesFor(5, "1001"));

        // An option's limits come with its quote, not its symbol info.
        arrive("mPortal/CLIENT/10123456789B", "501 20261215 DP011|{\"serviceResponse\":{\"code\":\"00-000\",\"body\":" + info("TXO", OPTION_TICKS, "") + "}}");
        // The QT30 quote carries the option's limits of 0.1 and 2720.
        arrive("mlg/1.0.0", "QT30|{\"body\":{\"k\":{\"prodId\":\"TXO\",\"price\":\"22900\",\"cp\":\"C\",\"settleMth\":\"202701\","
                + "\"highPriceLimit\":\"2720\",\"lowPriceLimit\":\"0.1\",\"pefClose\":\"420\"}}}");
        SymbolQuote option = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol("TXO", "22900", "C", "202701");
        // Below 10 the tick is 0.1 and from 10 it is 0.5, so 10 steps down to 9.9 and up to 10.5.
        // From 49.5, one tick of 0.5 reaches 50.
        assertEquals("9.9", step(option, AdjustMode.SUBTRACT, "10", true));
        assertEquals("10", step(option, AdjustMode.ADD, "9.9", true));
        assertEquals("10.5", step(option, AdjustMode.ADD, "10", true));
        assertEquals("50", step(option, AdjustMode.ADD, "49.5", true));
        assertEquals("0.1", step(option, AdjustMode.SUBTRACT, "0.1", false));
        check(option, CheckResult.SUCCESS, "0.1", "2720", "10.5");
        // 0.15 is off the 0.1 grid, 10.2 is off the 0.5 grid, 2730 is above the high limit and 0
        // is below the low limit.
        check(option, CheckResult.ERROR, "0.15", "10.2", "2730", "0");
    }

    @Test
    public void outBoardFractionsStepInNumeratorUnits() throws Exception {
        Host.start();
        dispatcher = com.lorvino.mportal.BaseApplication.getInstance().getModule(TradeDispatcher.class);
        // Half a 32nd: minTick 1/64 of a point.
        arrive("mlg/1.0.0", "DP11|{\"header\":{\"code\":\"00-000\"},\"body\":{\"id\":\"ZB\",\"denominator\":\"32\",\"minTick\":\"0.015625\"}}");
        arrive("mlg/1.0.0", "QT30|{\"body\":{\"k\":{\"prodId\":\"ZB\",\"settleMth\":\"202703\",\"exchange\":\"CBOT\","
                + "\"highPriceLimit\":\"115'16/32\",\"lowPriceLimit\":\"105'16/32\"}}}");
        SymbolQuote bond = dispatcher.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol("ZB", "202703");

        // minTick 0.015625 x 32 = 0.5, so one step is half a 32nd: 12/32 + 0.5/32 = 12.5/32.
        assertEquals("110'12.5/32", step(bond, AdjustMode.ADD, "110'12/32", true));
        // 110 - 0.5/32 borrows from the whole part: 109'31.5/32.
        assertEquals("109'31.5/32", step(bond, AdjustMode.SUBTRACT, "110", true));
        // 12.8/32 rounds to the nearest half: 13/32.
        assertEquals("110'13/32", step(bond, AdjustMode.NON, "110'12.8/32", true));
        assertEquals("115'16/32", step(bond, AdjustMode.ADD, "115'16/32", false));
        check(bond, CheckResult.SUCCESS, "110'12.5/32", "105'16/32", "112");
        // 12.25/32 is off the half-32nd grid, a denominator of 64 is refused, and 115'17/32 is
        // above the high limit.
        check(bond, CheckResult.ERROR, "110'12.25/32", "110'12/64", "115'17/32");
        StringBuilder below = new StringBuilder();
        // Stepping down from 0 gives "-0.5/32" with no whole part; the boolean result is not
        // checked here.
        bond.requestBook(AdjustMode.SUBTRACT, "0", below::append);
        assertEquals("-0.5/32", below.toString());

        // Price text: whole'numerator/denominator.
        assertEquals(110.390625, bond.toDoubleOr("110'12.5/32", Double.NaN), 0);
        // The sign covers the whole value: -(1 + 3/32) = -1.09375.
        assertEquals(-1.09375, bond.toDoubleOr("-1'3/32", Double.NaN), 0);
        assertEquals(-0.375, bond.toDoubleOr("-3/8", Double.NaN), 0);
        // A zero denominator gives the fallback value.
        assertEquals(-1, bond.toDoubleOr("3/0", -1), 0);
        // A zero whole part written as "0'" is refused and gives the fallback value.
        assertEquals(-1, bond.toDoubleOr("0'3/8", -1), 0);
        // With whole 0 the text is just the fraction, with its sign when negative. A negative
        // numerator with a nonzero whole part gives an empty string. Null parts format the whole
        // number as a decimal, so "12.50" becomes "12.5".
        assertEquals(Arrays.asList("12'3/8", "3/8", "-3/8", "", "12.5"), Arrays.asList(bond.formatPrice("12", "3", "8"),
                bond.formatPrice("0", "3", "8"), bond.formatPrice("0", "-3", "8"), bond.formatPrice("12", "-3", "8"), bond.formatPrice("12.50", null, null)));
        // A bare fraction comes back unchanged.
        assertEquals("3/8", bond.parseSymbol("3/8"));
    }
}
