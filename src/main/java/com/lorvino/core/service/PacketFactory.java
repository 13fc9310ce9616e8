/*
 * Turns raw JSON text from MQTT messages and from a JS bridge into typed packet objects, using one
 * lazily built Gson instance shared by every parse. Each parse entry point switches on a type
 * code, deserialises the text into the matching packet class, and falls back to an anonymous
 * placeholder whose type is Non when the type has no case or a caught parse error occurs.
 * parseResponse and parseMqttMessage are thin wrappers around parseResponseByTopic. The topic
 * matters only for quote updates and heartbeats, where an "mlg/" prefix selects a different
 * result.
 */
package com.lorvino.core.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.lorvino.core.service.TradeDispatcher.PacketType;
import com.lorvino.mqtt.MQMessage;
import com.lorvino.pkt.QuoteUpdateDeserializerAdapter;
import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.js.JsAmendOrderPricePacker;
import com.lorvino.pkt.js.JsAmendOrderQuantityPacker;
import com.lorvino.pkt.js.JsBasePacket;
import com.lorvino.pkt.js.JsCancelOrderPacker;
import com.lorvino.pkt.js.JsCancelPreOrderPacker;
import com.lorvino.pkt.js.JsGetDealRecordsPacker;
import com.lorvino.pkt.js.JsGetOrdersPacker;
import com.lorvino.pkt.js.JsGetPreOrdersPacker;
import com.lorvino.pkt.js.JsGetWorkingOrdersPacker;
import com.lorvino.pkt.js.JsLoginForBoundUserPacker;
import com.lorvino.pkt.js.JsLoginPacker;
import com.lorvino.pkt.js.JsLogoutPacker;
import com.lorvino.pkt.js.JsNewOrderPacker;
import com.lorvino.pkt.mqtt.request.QueryQuoteInterceptPacket;
import com.lorvino.pkt.mqtt.request.RequestBasePacket;
import com.lorvino.pkt.mqtt.response.FuturesOptionInventoryPacket;
import com.lorvino.pkt.mqtt.response.OrderUpdateByAccountPacket;
import com.lorvino.pkt.mqtt.response.OrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.ProdInfoUpdatePacket;
import com.lorvino.pkt.mqtt.response.QuoteUpdate;
import com.lorvino.pkt.mqtt.response.QuoteUpdatePacket;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;
import com.lorvino.pkt.mqtt.response.RestockingOrderUpdateByAccountPacket;
import com.lorvino.pkt.mqtt.response.RestockingOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.RestockingTouchPriceUpdatePacket;
import com.lorvino.pkt.mqtt.response.RiskMarketAnalysisUpdatePacket;
import com.lorvino.pkt.mqtt.response.RiskProfitAndLossUpdatePacket;
import com.lorvino.pkt.mqtt.response.RiskUpDownUpdatePacket;
import com.lorvino.pkt.mqtt.response.ServiceResponseFormatErrorPacket;
import com.lorvino.pkt.mqtt.response.SingleQuoteUpdatePacket;
import com.lorvino.pkt.mqtt.response.SymbolInfoUpdatePacket;
import com.lorvino.pkt.mqtt.response.TouchPriceUpdatePacket;

/**
 * Static-only helper; the cached Gson is the only state kept between calls.
 */
public class PacketFactory {
    /**
     * Built on first use by getGson and reused afterwards, so its settings apply to every packet
     * parsed here.
     */
    private static Gson gson;

    private static Gson getGson(){
        if(gson==null){
            // Only fields marked with Gson's Expose annotation are read, so a packet field without
            // it keeps its default even when the JSON contains it; QuoteUpdate values go through
            // the custom adapter wherever they appear, including inside the map and template types
            // below.
            gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(QuoteUpdate.class, new QuoteUpdateDeserializerAdapter())
                    .create();
        }
        return gson;
    }
    /**
     * Maps a request topic to a request packet: fromCodeStem reduces the topic to a PacketType,
     * and only the two quote-query types and the unsubscribe type produce something other than the
     * Non placeholder.
     */
    public static RequestBasePacket parseRequest(String topic, String jsonString) {

        // Returned unchanged for any other type, or when the quote query JSON has a syntax error.
        RequestBasePacket pkt = new RequestBasePacket() {
            @Override
            public PacketType getDataType() {
                return PacketType.Non;
            }
        };

        PacketType packetType = PacketType.fromCodeStem(topic);
        switch (packetType) {

            case QUERY_SINGLE_QUOTE:
            case QUERY_MULTIPLE_QUOTE: {
                try {
                    QueryQuoteInterceptPacket queryPacket = getGson().fromJson(jsonString, new TypeToken<QueryQuoteInterceptPacket>() {
                    }.getType());
                    // Both quote-query types share one class, so the actual type is stamped on
                    // after parsing; without it the caller could not tell a single quote query
                    // from a multiple one.
                    queryPacket.setDataType(packetType);
                    pkt = queryPacket;
                }catch (JsonSyntaxException e){
                    e.printStackTrace();
                }
                break;
            }

            case UNSUBSCRIBE_QUOTE_PACKET:
                // Unsubscribe takes nothing from the JSON, so jsonString is ignored here.
                pkt = new RequestBasePacket() {
                    @Override
                    public PacketType getDataType() {
                        return PacketType.UNSUBSCRIBE_QUOTE_PACKET;
                    }
                };
                break;
            default:
                break;
        }

        return pkt;
    }

    /**
     * Builds the packet for one bridge action by parsing jsonString into that action's packer
     * class; actions without a case, and any failed parse, leave the Non placeholder.
     */
    public static JsBasePacket parseJsPacket(TradeDispatcher.JsAction jsAction, String jsonString) {

        JsBasePacket packet = new JsBasePacket() {
            @Override
            public TradeDispatcher.JsAction getJsAction() {
                return TradeDispatcher.JsAction.Non;
            }
        };

        // The outer catch covers failures outside the per-case handlers, such as a null jsAction,
        // since switching on a null enum throws NullPointerException; the result is then the
        // placeholder.
        try {

            switch (jsAction) {

                case LOGIN: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsLoginPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case LOGIN_FOR_BOUND_USER: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsLoginForBoundUserPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case LOGOUT: {
                    // Logout needs no payload, so the JSON is not parsed at all.
                    packet = new JsLogoutPacker();
                    break;
                }

                case NEW_ORDER: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsNewOrderPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case AMEND_ORDER_PRICE: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsAmendOrderPricePacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case AMEND_ORDER_QUANTITY: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsAmendOrderQuantityPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case CANCEL_ORDER: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsCancelOrderPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case GET_DEAL_RECORDS: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsGetDealRecordsPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case CANCEL_PRE_ORDER: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsCancelPreOrderPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case GET_PRE_ORDERS: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsGetPreOrdersPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case GET_WORKING_ORDERS: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsGetWorkingOrdersPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case GET_ORDERS: {
                    try {

                        packet = getGson().fromJson(jsonString, new TypeToken<JsGetOrdersPacker>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packet;
    }

    /**
     * Parses an inbound response of the given type; the topic is consulted only for QUOTE_UPDATE
     * and HEART_BEAT, and every other type is a plain parse into its packet class, keeping the Non
     * placeholder on failure.
     */
    public static ResponseBasePacket parseResponseByTopic(PacketType packetType, String jsonString, String topic) {

        System.currentTimeMillis();
        // Returned for unlisted types, for QUOTE_UPDATE when the JSON or topic is null, for
        // HEART_BEAT on topics without the mlg/ prefix, and whenever a parse throws.
        ResponseBasePacket pkt = new ResponseBasePacket() {
            @Override
            public PacketType getDataType() {
                return PacketType.Non;
            }
        };

        try {

            switch (packetType) {

                case QUOTE_UPDATE: {

                    // parseResponse passes a null topic, so quote updates reached through it fall
                    // through to the placeholder.
                    if(jsonString!=null&&topic!=null) {
                        if (topic.startsWith("mlg/")) {
                            // Topics under mlg/ carry a template whose body is a string-keyed map
                            // of quotes; the map goes straight into QuoteUpdatePacket and is
                            // returned early, skipping the shared return.
                            ResponseTemplateRHB<Object,Object, LinkedTreeMap<String, QuoteUpdate>> rhb = getGson().fromJson(jsonString, new TypeToken<ResponseTemplateRHB<Object,Object, LinkedTreeMap<String, QuoteUpdate>>>() {
                            }.getType());
                            return new QuoteUpdatePacket((LinkedTreeMap<String, QuoteUpdate>) rhb.body);
                        } else {
                            // Other topics are first read in the single-quote shape, and the body
                            // then decides how the result is built.
                            SingleQuoteUpdatePacket response = getGson().fromJson(jsonString, new TypeToken<SingleQuoteUpdatePacket>() {
                            }.getType());
                            if (response.serviceResponse.body != null) {
                                // A body with a non-empty prodId is wrapped as is; a body whose
                                // prodId is null or empty sends the same text through a second
                                // parse directly as a QuoteUpdatePacket.
                                if (!TextUtils.isEmpty(((QuoteUpdate) response.serviceResponse.body).prodId)) {
                                    pkt = new QuoteUpdatePacket(response);
                                } else {
                                    QuoteUpdatePacket temp = getGson().fromJson(jsonString, new TypeToken<QuoteUpdatePacket>() {
                                    }.getType());
                                    pkt = temp;
                                }
                            } else {
                                // A missing body is still wrapped rather than parsed again.
                                pkt = new QuoteUpdatePacket(response);
                            }
                        }
                    }
                    break;
                }

                case SYMBOL_INFO_UPDATE: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<SymbolInfoUpdatePacket>() {
                        }.getType());
                    } catch (Exception e) {

                        // When the normal shape fails, the text is read as a format-error response
                        // with the raw JSON attached and wrapped, so the caller still receives a
                        // symbol-info packet; if that also fails, the placeholder stays.
                        try {
                            e.printStackTrace();
                            ServiceResponseFormatErrorPacket errorPacket = getGson().fromJson(jsonString, new TypeToken<ServiceResponseFormatErrorPacket>() {
                            }.getType());
                            errorPacket.m_RawData = jsonString;
                            pkt = new SymbolInfoUpdatePacket(errorPacket);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    break;
                }

                case ORDER_UPDATE: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<OrderUpdatePacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case PROD_INFO_UPDATE: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<ProdInfoUpdatePacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case RESTOCKING_ORDER_UPDATE: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<RestockingOrderUpdatePacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case FUTURES_OPTION_INVENTORY_UPDATE: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<FuturesOptionInventoryPacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case RESTOCKING_TOUCH_PRICE_UPDATE: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<RestockingTouchPriceUpdatePacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case RISK_MARKET_ANALYSIS: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<RiskMarketAnalysisUpdatePacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case RISK_UP_DOWN: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<RiskUpDownUpdatePacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case RISK_PROFIT_AND_LOSS: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<RiskProfitAndLossUpdatePacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case RESTOCKING_ORDER_UPDATE_BY_ACCOUNT: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<RestockingOrderUpdateByAccountPacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case ORDER_UPDATE_BY_ACCOUNT: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<OrderUpdateByAccountPacket>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case TOUCH_PRICE_UPDATE: {
                    try {

                        pkt = getGson().fromJson(jsonString, new TypeToken<TouchPriceUpdatePacket>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case HEART_BEAT: {
                    // Only mlg/ topics yield a HEART_BEAT packet; a null topic, as passed by
                    // parseResponse, throws here and the outer catch returns the placeholder.
                    if (topic.startsWith("mlg/")) {
                        pkt = new ResponseBasePacket() {
                            @Override
                            public PacketType getDataType() {
                                return PacketType.HEART_BEAT;
                            }
                        };
                    }
                    break;
                }
                default:
                    break;
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return pkt;
    }

    public static ResponseBasePacket parseResponse(PacketType packetType, String rawPkt) {
        // Passes no topic, so the topic-dependent cases above give the placeholder.
        return parseResponseByTopic(packetType,rawPkt,null);
    }
    public static ResponseBasePacket parseMqttMessage(MQMessage mqMessage){
        // Derives the type by prefix-matching the message's appId and passes its body and topic,
        // so the mlg/ branches can apply.
        return parseResponseByTopic(PacketType.fromCodePrefixMatch(mqMessage.appId),mqMessage.body,mqMessage.topic);
    }
}
