/*
 * Checks how replies and requests are typed by their codes and how MQTT text becomes typed
 * packets. PacketType.fromCodePrefixMatch types reply codes, fromCodeStem types request codes, and
 * getRequestCode gives the code a type sends. PacketFactory.parseRequest builds a request packet
 * from a code and JSON. parseMqttMessage reads "code|json" text whose accepted body shape depends
 * on the topic. Each table row is asserted independently.
 */
package com.lorvino.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvino.core.service.TradeDispatcher.PacketType;
import com.lorvino.mqtt.MQMessage;
import com.lorvino.pkt.mqtt.request.QueryQuotePacket;
import com.lorvino.pkt.mqtt.response.QuoteUpdatePacket;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;
import com.lorvino.pkt.mqtt.response.SymbolInfo;
import com.lorvino.pkt.mqtt.response.SymbolInfoUpdatePacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** Routing by code: replies by their appId's prefix (and topic), requests by their code's stem. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PacketFactoryTest {

    /**
     * Wraps topic and text into one MQMessage, so each case reads as the topic plus the raw wire
     * text.
     */
    private static ResponseBasePacket parse(String topic, String text) {
        return PacketFactory.parseMqttMessage(new MQMessage(topic, text));
    }

    @Test
    public void repliesRouteByPrefixAndRequestsByStem() {
        // The table pins prefix rules. "QT30", "QT321" and "QT5" all give QUOTE_UPDATE while
        // "QT110" gives Non. "DP011" and "DP11" reach different types. The empty string and null
        // are expected to give Non rather than throw.
        String[][] replies = {
            {"QT30", "QUOTE_UPDATE"}, {"QT321", "QUOTE_UPDATE"}, {"QT5", "QUOTE_UPDATE"}, {"QT110", "Non"},
            {"DP011", "SYMBOL_INFO_UPDATE"}, {"DP11", "PROD_INFO_UPDATE"}, {"DP081", "FUTURES_OPTION_INVENTORY_UPDATE"},
            {"DP030", "Non"}, {"OR00", "ORDER_UPDATE"}, {"OR011", "RESTOCKING_ORDER_UPDATE"}, {"OR10", "ORDER_UPDATE_BY_ACCOUNT"},
            {"OR11", "RESTOCKING_ORDER_UPDATE_BY_ACCOUNT"}, {"TO00", "TOUCH_PRICE_UPDATE"}, {"TO011", "RESTOCKING_TOUCH_PRICE_UPDATE"},
            {"GR020", "RISK_UP_DOWN"}, {"HB00", "HEART_BEAT"}, {"HB01", "Non"}, {"ST001", "Non"}, {"", "Non"}, {null, "Non"},
        };
        for (String[] r : replies) {
            // The code serves as the assertion message, so a failing row names itself.
            assertEquals(r[0], r[1], PacketType.fromCodePrefixMatch(r[0]).name());
        }
        // Stems are matched on long request codes: "QT321093015123" types as QUERY_SINGLE_QUOTE,
        // while the bare "QT30" types as Non here.
        String[][] requests = {
            {"QT321093015123", "QUERY_SINGLE_QUOTE"}, {"QT311093015123", "QUERY_MULTIPLE_QUOTE"}, {"QT110093015123", "UNSUBSCRIBE_QUOTE_PACKET"},
            {"DP010093015123", "QUERY_SYMBOL_INFO"}, {"OR011093015123", "RESTOCKING_ORDER_UPDATE"}, {"QT30", "Non"}, {"TR321", "Non"},
        };
        for (String[] r : requests) {
            assertEquals(r[0], r[1], PacketType.fromCodeStem(r[0]).name());
        }
        // The code sent for a type need not be its stem. QUERY_SINGLE_QUOTE is matched from
        // "QT321…" but sends "QT30", which as a reply prefix types as QUOTE_UPDATE.
        assertEquals("QT30", PacketType.QUERY_SINGLE_QUOTE.getRequestCode());
        assertEquals("QT11", PacketType.UNSUBSCRIBE_QUOTE_PACKET.getRequestCode());
        assertEquals("HB00", PacketType.HEART_BEAT.getRequestCode());

        // The cast only succeeds if parseRequest picks the packet class from the code's stem. The
        // JSON "params" array fills m_Params in order.
        QueryQuotePacket query = (QueryQuotePacket) PacketFactory.parseRequest("QT321093015123", "{\"params\":[{\"market\":\"F\",\"symbol\":\"FITX\"}]}");
        assertEquals(PacketType.QUERY_SINGLE_QUOTE, query.getDataType());
        assertEquals("FITX", query.m_Params.get(0).symbol);
    }

    @Test
    public void quoteAndHeartbeatFormsDependOnTheTopic() {
        // One quote body is reused under both topics, so only the envelope differs between cases.
        String quote = "{\"prodId\":\"FITX\",\"settleMth\":\"202701\",\"dealPrice\":\"23050\"}";
        // mlg: a template whose body maps keys to quotes.
        QuoteUpdatePacket mlg = (QuoteUpdatePacket) parse("mlg/1.0.0", "QT30|{\"reqh\":{},\"header\":{},\"body\":{\"FITX202701\":" + quote + "}}");
        // In the mlg template the body map keeps its keys as sent, here "FITX202701".
        assertEquals("23050", mlg.serviceResponse.body.get("FITX202701").dealPrice);
        // mPortal: one quote as the body, or a map of them.
        QuoteUpdatePacket single = (QuoteUpdatePacket) parse("mPortal/CLIENT/10B", "500 20261215 QT321|{\"serviceResponse\":{\"code\":\"00-000\",\"body\":" + quote + "}}");
        // Text before the code is accepted, here two space-separated fields. A lone quote body is
        // keyed by its prodId, "FITX".
        assertEquals("202701", single.serviceResponse.body.get("FITX").settleMth);
        QuoteUpdatePacket many = (QuoteUpdatePacket) parse("mPortal/CLIENT/10B", "QT311|{\"serviceResponse\":{\"body\":{\"a\":" + quote + ",\"b\":" + quote.replace("202701", "202702") + "}}}");
        // A map body keeps its own keys, "a" and "b". The replace gives the second quote month
        // 202702, so a mix-up of entries would show.
        assertEquals("202702", many.serviceResponse.body.get("b").settleMth);

        // "HB00" is a heartbeat on the mlg topic only.
        assertEquals(PacketType.HEART_BEAT, parse("mlg/1.0.0", "HB00|{}").getDataType());
        // The same heartbeat text on the mPortal topic types as Non.
        assertEquals(PacketType.Non, parse("mPortal/CLIENT/10B", "HB00|{}").getDataType());

        // The nested range list must deserialize into SymbolInfo objects, not plain maps, for the
        // cast below.
        SymbolInfoUpdatePacket info = (SymbolInfoUpdatePacket) parse("mPortal/CLIENT/10B",
                "501 20261215 DP011|{\"serviceResponse\":{\"code\":\"00-000\",\"body\":{\"id\":\"FITX\",\"range\":{\"list\":[{\"price\":\"0\",\"ticket\":\"1\"}]}}}}");
        assertEquals("1", ((SymbolInfo) info.serviceResponse.body).range.list.get(0).ticket);
        // An error code with a string body still yields a SymbolInfoUpdatePacket instead of
        // failing to parse.
        assertTrue(parse("mPortal/CLIENT/10B", "DP011|{\"serviceResponse\":{\"code\":\"01-404\",\"body\":\"none\"}}") instanceof SymbolInfoUpdatePacket);
    }
}
