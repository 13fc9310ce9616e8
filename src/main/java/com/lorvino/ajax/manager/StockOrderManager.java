/*
 * Sends stock order requests (new order, price amend, quantity amend, cancel and pre-order cancel)
 * as asynchronous Retrofit calls and hands each outcome to the TradingReportManager module taken
 * from BaseApplication. Every method builds a fresh StockOrderService from the RestManager's
 * Retrofit instance and enqueues the packet, so it returns before any reply arrives. For the first
 * four methods a reply counts as success only when it has a header with code "00-000" and a body.
 * Anything else goes to the matching error report with the server's code and message. A transport
 * failure reports code "99-999" with the network timeout text and takes the request number from
 * the packet that was sent, because there is no reply.
 */
package com.lorvino.ajax.manager;

import com.lorvino.core.order.TradingReportManager;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.request.StockAmendOrderPricePacket;
import com.lorvino.pkt.mqtt.request.StockAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.StockCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.StockCancelPreOrderPacket;
import com.lorvino.pkt.mqtt.request.StockNewOrderPacket;
import com.lorvino.pkt.mqtt.response.StockAmendOrderPriceUpdatePacket;
import com.lorvino.pkt.mqtt.response.StockAmendOrderQuantityUpdatePacket;
import com.lorvino.pkt.mqtt.response.StockCancelOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.StockCancelPreOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.StockNewOrderUpdatePacket;

public class StockOrderManager {

    /**
     * Supplies the Retrofit instance for every call; there is no setter, so it stays the one
     * passed to the constructor.
     */
    private RestManager restManager;

    public StockOrderManager(RestManager restManager) {
        this.restManager = restManager;
    }

    public void newOrder(StockNewOrderPacket stockNewOrderPacket) {
        // The callback name is the method name joined to the class name, e.g.
        // "newOrderStockOrderManager". The second argument is null, so the object parameter in
        // both callbacks is null.
        restManager.getRetrofit().create(StockOrderService.class).newOrder(stockNewOrderPacket).enqueue(new RestCallback<StockNewOrderUpdatePacket, Object>("newOrder" + StockOrderManager.class.getSimpleName(), null) {
            @Override
            public void onSuccess(StockNewOrderUpdatePacket result, Object object) {
                // The header, its code and the body must all be present for the OK path, so a
                // reply with code "00-000" but no body is reported as an error carrying that code.
                if (result.header != null && "00-000".equals(result.header.code) && result.body != null) {
                    TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    // The request number comes back as text in the reply's reqh and is parsed as a
                    // decimal int, e.g. "17" gives 17. The order id is read from the reply body
                    // here, while the amend and cancel methods take it from the request packet.
                    tradingReportManager.respondInsertOrderOk(Integer.parseInt(result.reqh.reqNo), result.body.orderId, result.header.msg, result);
                } else {
                    TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    tradingReportManager.respondInsertOrderError(Integer.parseInt(result.reqh.reqNo), result.header.code, result.header.msg);
                }
            }

            @Override
            public void onError(Throwable throwable, Object object) {
                // No reply exists here, so the request number is parsed from the packet that was
                // sent.
                BaseApplication.getInstance().getModule(TradingReportManager.class).respondInsertOrderError(Integer.parseInt(stockNewOrderPacket.header.reqNo),
                        "99-999", BaseApplication.getInstance().getString(R.string.network_timeout));
            }
        });
    }

    public void amendOrderPrice(StockAmendOrderPricePacket stockAmendOrderPricePacket) {
        restManager.getRetrofit().create(StockOrderService.class).amendOrderPrice(stockAmendOrderPricePacket).enqueue(new RestCallback<StockAmendOrderPriceUpdatePacket, Object>("amendOrderPrice" + StockOrderManager.class.getSimpleName(), null) {
            @Override
            public void onSuccess(StockAmendOrderPriceUpdatePacket result, Object object) {
                if (result.header != null && "00-000".equals(result.header.code) && result.body != null) {
                    TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    // The order id reported is the one from the request packet, so the OK and
                    // error reports both name the order the caller asked to amend.
                    tradingReportManager.respondAmendPriceOk(Integer.parseInt(result.reqh.reqNo), stockAmendOrderPricePacket.header.orderId, result.header.msg, result);
                } else {
                    TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    tradingReportManager.respondAmendPriceError(Integer.parseInt(result.reqh.reqNo), stockAmendOrderPricePacket.header.orderId, result.header.code, result.header.msg);
                }
            }

            @Override
            public void onError(Throwable throwable, Object object) {
                // This is the same fallback as newOrder, with the request's order id added so the
                // failure can be matched to its order.
                BaseApplication.getInstance().getModule(TradingReportManager.class).respondAmendPriceError(Integer.parseInt(stockAmendOrderPricePacket.header.reqNo), stockAmendOrderPricePacket.header.orderId,
                        "99-999", BaseApplication.getInstance().getString(R.string.network_timeout));
            }
        });
    }

    public void amendOrderQuantity(StockAmendOrderQuantityPacket stockAmendOrderQuantityPacket) {
        // Mirrors amendOrderPrice, using the quantity packet and the quantity report methods.
        restManager.getRetrofit().create(StockOrderService.class).amendOrderQuantity(stockAmendOrderQuantityPacket).enqueue(new RestCallback<StockAmendOrderQuantityUpdatePacket, Object>("amendOrderQuantity" + StockOrderManager.class.getSimpleName(), null) {
            @Override
            public void onSuccess(StockAmendOrderQuantityUpdatePacket result, Object object) {
                if (result.header != null && "00-000".equals(result.header.code) && result.body != null) {
                    TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    // As with the price amend and cancel replies, the response object is forwarded
                    // so that the waiting JS callback gets its answer.
                    tradingReportManager.respondAmendQuantityOk(Integer.parseInt(result.reqh.reqNo), stockAmendOrderQuantityPacket.header.orderId, result.header.msg, result);
                } else {
                    TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    tradingReportManager.respondAmendQuantityError(Integer.parseInt(result.reqh.reqNo), stockAmendOrderQuantityPacket.header.orderId, result.header.code, result.header.msg);
                }
            }

            @Override
            public void onError(Throwable throwable, Object object) {
                BaseApplication.getInstance().getModule(TradingReportManager.class).respondAmendQuantityError(Integer.parseInt(stockAmendOrderQuantityPacket.header.reqNo), stockAmendOrderQuantityPacket.header.orderId,
                        "99-999", BaseApplication.getInstance().getString(R.string.network_timeout));
            }
        });
    }

    /**
     * Cancels a placed order. Outcomes go to respondCancelOrderOk or respondCancelOrderError with
     * the order id from the request packet.
     */
    public void cancelOrder(StockCancelOrderPacket stockCancelOrderPacket) {
        restManager.getRetrofit().create(StockOrderService.class).cancelOrder(stockCancelOrderPacket).enqueue(new RestCallback<StockCancelOrderUpdatePacket, Object>("cancelOrder" + StockOrderManager.class.getSimpleName(), null) {
            @Override
            public void onSuccess(StockCancelOrderUpdatePacket result, Object object) {
                if (result.header != null && "00-000".equals(result.header.code) && result.body != null) {
                    TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    tradingReportManager.respondCancelOrderOk(Integer.parseInt(result.reqh.reqNo), stockCancelOrderPacket.header.orderId, result.header.msg, result);
                } else {
                    TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    tradingReportManager.respondCancelOrderError(Integer.parseInt(result.reqh.reqNo), stockCancelOrderPacket.header.orderId, result.header.code, result.header.msg);
                }
            }

            @Override
            public void onError(Throwable throwable, Object object) {
                BaseApplication.getInstance().getModule(TradingReportManager.class).respondCancelOrderError(Integer.parseInt(stockCancelOrderPacket.header.reqNo), stockCancelOrderPacket.header.orderId,
                        "99-999", BaseApplication.getInstance().getString(R.string.network_timeout));
            }
        });
    }

    /**
     * Cancels a pre-order. Unlike the other methods, the reply is not checked here: each reply,
     * whatever its code, is passed whole to onStockCancelPreOrderUpdate.
     */
    public void cancelPreOrder(StockCancelPreOrderPacket stockCancelPreOrderPacket) {
        restManager.getRetrofit().create(StockOrderService.class).cancelPreOrder(stockCancelPreOrderPacket).enqueue(new RestCallback<StockCancelPreOrderUpdatePacket, Object>("cancelPreOrder" + StockOrderManager.class.getSimpleName(), null) {
            @Override
            public void onSuccess(StockCancelPreOrderUpdatePacket result, Object object) {
                BaseApplication.getInstance().getModule(TradingReportManager.class).onStockCancelPreOrderUpdate(result);
            }

            @Override
            public void onError(Throwable throwable, Object object) {
                // Only a transport failure is reported as an error from here, identified by the
                // packet's request number and pre-order number.
                BaseApplication.getInstance().getModule(TradingReportManager.class).respondCancelPreOrderError(Integer.parseInt(stockCancelPreOrderPacket.header.reqNo), stockCancelPreOrderPacket.header.preOrderNo,
                        "99-999", BaseApplication.getInstance().getString(R.string.network_timeout));
            }
        });
    }
}
