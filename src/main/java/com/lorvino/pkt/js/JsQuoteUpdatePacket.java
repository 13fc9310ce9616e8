/*
 * Turns a JSON array of quote requests into a service response whose body maps a composed symbol
 * id to a string map of quote values. Each element goes through convert, which looks the symbol up
 * in the TradeDispatcher cache for its market and copies every keyed QuoteField from the cached
 * snapshot. It also marks zero-priced bid/ask levels that have volume as "m" and blanks empty
 * placeholders. Elements whose market code is unknown or whose symbol has no snapshot add nothing.
 * toString serialises the result with Gson.
 */
package com.lorvino.pkt.js;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolCache.MarketType;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.model.SymbolQuote.QuoteField;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.ServiceResponse;
import com.lorvino.pkt.mqtt.response.ServiceResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsQuoteUpdatePacket extends ServiceResponse<LinkedTreeMap<String, LinkedTreeMap<String,String>>,String> {

    public JsQuoteUpdatePacket(JSONArray array) throws JSONException {

        this.serviceResponse = new ServiceResponseData<>();
        // Code, ext and msg are fixed before any element is read, so an empty array still yields a
        // response with code "00-000" and an empty body.
        this.serviceResponse.code = "00-000";
        serviceResponse.ext = "";
        serviceResponse.msg = "";
        this.serviceResponse.body = new LinkedTreeMap<>();

        int length = array.length();
        for (int i=0; i<length; i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            convert(jsonObject);
        }
    }

    private void convert(JSONObject jsonObject) throws JSONException {

        // getString throws JSONException when a key is absent, which aborts the whole constructor;
        // the four request values are echoed into the entry ahead of the quote fields.
        String symbol = jsonObject.getString("prodId");
        String month = jsonObject.getString("settleMth");
        String tag = jsonObject.getString("price");
        String type = jsonObject.getString("cp");
        LinkedTreeMap<String, String> quoteField = new LinkedTreeMap<>();
        quoteField.put("prodId", symbol);
        quoteField.put("settleMth", month);
        quoteField.put("price", tag);
        quoteField.put("cp", type);

        TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        String marketTypeString = jsonObject.getString("market");

        // A null from fromCode skips the element, and a market outside the four cases below leaves
        // snapshot null, so it is skipped too.
        MarketType m = MarketType.fromCode(marketTypeString);
        if (m != null) {
            SymbolCache cache = tradeDispatcher.getOrCreateQuoteSubscription(m);
            String symbolId = "";
            SymbolQuote snapshot = null;
            switch (m) {
                case Stock:
                case Index:
                    snapshot = cache.getSymbol(symbol);
                    // The id follows the lookup keys: stock and index use "<code>_<prodId>",
                    // futures add "_<settleMth>", and options add "_<settleMth>_<cp>_<price>",
                    // with cp placed before price here while the cache lookup takes price before
                    // cp.
                    symbolId = m.getCode() + "_" + symbol;
                    break;
                case Futures:
                    snapshot = cache.getSymbol(symbol, month);
                    symbolId = m.getCode() + "_" + symbol + "_" + month;
                    break;
                case Option:
                    snapshot = cache.getSymbol(symbol, tag, type, month);
                    symbolId = m.getCode() + "_" + symbol + "_" + month + "_" + type + "_" + tag;
                    break;
            }

            if (snapshot != null) {

                for (QuoteField field : QuoteField.values()) {
                    // Fields with an empty key are not sent.
                    if (!TextUtils.isEmpty(field.getKey())) {
                        // volume field paired with a bid/ask price field, NA for all other fields
                        QuoteField unsignedQty = QuoteField.NA;
                        String stringVal = snapshot.getValue(field);

                        switch (field) {
                            case BUY_PRICE1:
                                unsignedQty = QuoteField.BUY_VOL1;
                                break;
                            case BUY_PRICE2:
                                unsignedQty = QuoteField.BUY_VOL2;
                                break;
                            case BUY_PRICE3:
                                unsignedQty = QuoteField.BUY_VOL3;
                                break;
                            case BUY_PRICE4:
                                unsignedQty = QuoteField.BUY_VOL4;
                                break;
                            case BUY_PRICE5:
                                unsignedQty = QuoteField.BUY_VOL5;
                                break;
                            case SELL_PRICE1:
                                unsignedQty = QuoteField.SELL_VOL1;
                                break;
                            case SELL_PRICE2:
                                unsignedQty = QuoteField.SELL_VOL2;
                                break;
                            case SELL_PRICE3:
                                unsignedQty = QuoteField.SELL_VOL3;
                                break;
                            case SELL_PRICE4:
                                unsignedQty = QuoteField.SELL_VOL4;
                                break;
                            case SELL_PRICE5:
                                unsignedQty = QuoteField.SELL_VOL5;
                                break;
                        }

                        // a zero price with a non-zero volume is shown as a market order
                        if (QuoteField.NA != unsignedQty && !"M".equals(stringVal) && !"m".equals(stringVal)) {
                            double price = snapshot.getDouble(field);
                            long qty = snapshot.getLong(unsignedQty);
                            // Example: BUY_PRICE1 reads 0 while BUY_VOL1 reads 5, so the level is
                            // sent as "m"; a zero price with zero volume stays as read.
                            if (price == 0d && qty != 0) {
                                stringVal = "m";
                            }
                        }


                        // Empty, "null" and "-" all go out as "", so the client sees a single
                        // empty marker.
                        if (TextUtils.isEmpty(stringVal) || "null".equals(stringVal) || "-".equals(stringVal))
                            stringVal = "";

                        quoteField.put(field.getKey(), stringVal);
                    }
                }
                // A later element with the same symbol id replaces the earlier entry in the body
                // map.
                serviceResponse.body.put(symbolId, quoteField);
            }
        }
    }

    @Override
    public String toString() {
        // A new Gson is built on each call, and fields in this object graph without @Expose are
        // left out.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }
}
