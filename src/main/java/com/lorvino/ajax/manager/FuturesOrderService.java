/*
 * Sends futures order requests over REST and turns each asynchronous outcome into a call on the
 * application's TradingReportManager module. Each public method builds a FuturesOrderApi proxy
 * from the shared Retrofit instance and enqueues the call. A RestCallback then routes the result
 * to the module's matching respond...Ok or respond...Error method. When there is no usable server
 * reply, the code "99-999" and the localized network_timeout text are reported. A reply counts as
 * success only when its header code is "00-000" and its body is present. Nothing is returned to
 * the caller, and every result arrives through the report manager.
 */
package com.lorvino.ajax.manager;

import com.lorvino.core.order.TradingReportManager;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.request.FuturesAmendOrderPricePacket;
import com.lorvino.pkt.mqtt.request.FuturesAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.FuturesCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.FuturesNewOrderPacket;
import com.lorvino.pkt.mqtt.request.header.FuturesAmendOrderPriceRequestHeader;
import com.lorvino.pkt.mqtt.request.header.FuturesAmendOrderQuantityRequestHeader;
import com.lorvino.pkt.mqtt.request.header.FuturesCancelOrderRequestHeader;
import com.lorvino.pkt.mqtt.response.FuturesAmendOrderPriceUpdatePacket;
import com.lorvino.pkt.mqtt.response.FuturesAmendOrderQuantityUpdatePacket;
import com.lorvino.pkt.mqtt.response.FuturesCancelOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.FuturesNewOrderUpdatePacket;

public class FuturesOrderService {

    /**
     * getRetrofit() is called again on every request rather than its result being cached here.
     */
    private RestManager restManager;

    public FuturesOrderService(RestManager restManager) {
        this.restManager = restManager;
    }

    public void amendOrderPrice(FuturesAmendOrderPricePacket packet) {
        // A new API proxy is created per call. The tag given to RestCallback is the method name
        // joined to the simple class name, so "amendOrderPrice" + "FuturesOrderService" gives
        // "amendOrderPriceFuturesOrderService".
        restManager.getRetrofit().create(FuturesOrderApi.class).amendOrderPrice(packet).enqueue(new RestCallback<FuturesAmendOrderPriceUpdatePacket, Object>("amendOrderPrice" + FuturesOrderService.class.getSimpleName(), null) {
            @Override
            public void onError(Throwable t, Object context) {
                // With no reply to read, the request number and order id come from the packet that
                // was sent. The header must be a FuturesAmendOrderPriceRequestHeader and reqNo a
                // decimal integer string, otherwise the cast or Integer.parseInt throws inside the
                // callback.
                BaseApplication.getInstance().getModule(TradingReportManager.class)
                        .respondAmendPriceError(Integer.parseInt(((FuturesAmendOrderPriceRequestHeader) packet.header).reqNo),
                                ((FuturesAmendOrderPriceRequestHeader) packet.header).orderId,
                                "99-999",
                                BaseApplication.getInstance().getString(R.string.network_timeout));
            }

            @Override
            public void onSuccess(FuturesAmendOrderPriceUpdatePacket response, Object context) {
                // Any of three conditions makes the reply a failure: no header, a header code
                // other than "00-000", or a missing body. A reply with code "00-000" but a null
                // body is therefore still reported as an error.
                if (response.header == null || !"00-000".equals(response.header.code) || response.body == null) {
                    // Here the request number is read from the request header echoed in the reply
                    // (response.reqh), while the order id still comes from the sent packet. A
                    // missing header falls back to "99-999" and the timeout text; otherwise the
                    // server's own code and message are passed on.
                    BaseApplication.getInstance().getModule(TradingReportManager.class)
                            .respondAmendPriceError(Integer.parseInt(((FuturesAmendOrderPriceRequestHeader) response.reqh).reqNo),
                                    ((FuturesAmendOrderPriceRequestHeader) packet.header).orderId,
                                    response.header == null ? "99-999" : response.header.code,
                                    response.header == null ? BaseApplication.getInstance().getString(R.string.network_timeout) : response.header.msg);
                } else {
                    // The success report passes the server message and the whole reply packet
                    // along with the request number and order id.
                    BaseApplication.getInstance().getModule(TradingReportManager.class)
                            .respondAmendPriceOk(Integer.parseInt(((FuturesAmendOrderPriceRequestHeader) response.reqh).reqNo),
                                    ((FuturesAmendOrderPriceRequestHeader) packet.header).orderId,
                                    response.header.msg,
                                    response);
                }
            }
        });
    }

    /**
     * Follows the same steps as amendOrderPrice, but casts headers to
     * FuturesAmendOrderQuantityRequestHeader and reports through the respondAmendQuantity methods.
     * The request travels to the same FUN402 path as cancelOrder.
     */
    public void amendOrderQuantity(FuturesAmendOrderQuantityPacket packet) {
        restManager.getRetrofit().create(FuturesOrderApi.class).amendOrderQuantity(packet).enqueue(new RestCallback<FuturesAmendOrderQuantityUpdatePacket, Object>("amendOrderQuantity" + FuturesOrderService.class.getSimpleName(), null) {
            @Override
            public void onError(Throwable t, Object context) {
                BaseApplication.getInstance().getModule(TradingReportManager.class)
                        .respondAmendQuantityError(Integer.parseInt(((FuturesAmendOrderQuantityRequestHeader) packet.header).reqNo),
                                ((FuturesAmendOrderQuantityRequestHeader) packet.header).orderId,
                                "99-999",
                                BaseApplication.getInstance().getString(R.string.network_timeout));
            }

            @Override
            public void onSuccess(FuturesAmendOrderQuantityUpdatePacket response, Object context) {
                if (response.header == null || !"00-000".equals(response.header.code) || response.body == null) {
                    BaseApplication.getInstance().getModule(TradingReportManager.class)
                            .respondAmendQuantityError(Integer.parseInt(((FuturesAmendOrderQuantityRequestHeader) response.reqh).reqNo),
                                    ((FuturesAmendOrderQuantityRequestHeader) packet.header).orderId,
                                    response.header == null ? "99-999" : response.header.code,
                                    response.header == null ? BaseApplication.getInstance().getString(R.string.network_timeout) : response.header.msg);
                } else {
                    BaseApplication.getInstance().getModule(TradingReportManager.class)
                            .respondAmendQuantityOk(Integer.parseInt(((FuturesAmendOrderQuantityRequestHeader) response.reqh).reqNo),
                                    ((FuturesAmendOrderQuantityRequestHeader) packet.header).orderId,
                                    response.header.msg,
                                    response);
                }
            }
        });
    }

    /**
     * Same flow as the amend methods, reporting through respondCancelOrderOk and
     * respondCancelOrderError with headers cast to FuturesCancelOrderRequestHeader.
     */
    public void cancelOrder(FuturesCancelOrderPacket packet) {
        restManager.getRetrofit().create(FuturesOrderApi.class).cancelOrder(packet).enqueue(new RestCallback<FuturesCancelOrderUpdatePacket, Object>("cancelOrder" + FuturesOrderService.class.getSimpleName(), null) {
            @Override
            public void onError(Throwable t, Object context) {
                BaseApplication.getInstance().getModule(TradingReportManager.class)
                        .respondCancelOrderError(Integer.parseInt(((FuturesCancelOrderRequestHeader) packet.header).reqNo),
                                ((FuturesCancelOrderRequestHeader) packet.header).orderId,
                                "99-999",
                                BaseApplication.getInstance().getString(R.string.network_timeout));
            }

            @Override
            public void onSuccess(FuturesCancelOrderUpdatePacket response, Object context) {
                if (response.header == null || !"00-000".equals(response.header.code) || response.body == null) {
                    BaseApplication.getInstance().getModule(TradingReportManager.class)
                            .respondCancelOrderError(Integer.parseInt(((FuturesCancelOrderRequestHeader) response.reqh).reqNo),
                                    ((FuturesCancelOrderRequestHeader) packet.header).orderId,
                                    response.header == null ? "99-999" : response.header.code,
                                    response.header == null ? BaseApplication.getInstance().getString(R.string.network_timeout) : response.header.msg);
                } else {
                    BaseApplication.getInstance().getModule(TradingReportManager.class)
                            .respondCancelOrderOk(Integer.parseInt(((FuturesCancelOrderRequestHeader) response.reqh).reqNo),
                                    ((FuturesCancelOrderRequestHeader) packet.header).orderId,
                                    response.header.msg,
                                    response);
                }
            }
        });
    }

    /**
     * Differs from the other three methods: the packet header is read without a cast, and error
     * reports carry no order id. On success the order id is read from the reply body rather than
     * from the packet.
     */
    public void newOrder(FuturesNewOrderPacket packet) {
        restManager.getRetrofit().create(FuturesOrderApi.class).newOrder(packet).enqueue(new RestCallback<FuturesNewOrderUpdatePacket, Object>("newOrder" + FuturesOrderService.class.getSimpleName(), null) {
            @Override
            public void onError(Throwable t, Object context) {
                BaseApplication.getInstance().getModule(TradingReportManager.class)
                        .respondInsertOrderError(Integer.parseInt(packet.header.reqNo),
                                "99-999",
                                BaseApplication.getInstance().getString(R.string.network_timeout));
            }

            @Override
            public void onSuccess(FuturesNewOrderUpdatePacket response, Object context) {
                if (response.header == null || !"00-000".equals(response.header.code) || response.body == null) {
                    BaseApplication.getInstance().getModule(TradingReportManager.class)
                            .respondInsertOrderError(Integer.parseInt(response.reqh.reqNo),
                                    response.header == null ? "99-999" : response.header.code,
                                    response.header == null ? BaseApplication.getInstance().getString(R.string.network_timeout) : response.header.msg);
                } else {
                    // The order id given to respondInsertOrderOk is the one the server returned in
                    // response.body.orderId. The null-body check above ensures the body exists on
                    // this branch.
                    BaseApplication.getInstance().getModule(TradingReportManager.class)
                            .respondInsertOrderOk(Integer.parseInt(response.reqh.reqNo),
                                    response.body.orderId,
                                    response.header.msg,
                                    response);
                }
            }
        });
    }
}
