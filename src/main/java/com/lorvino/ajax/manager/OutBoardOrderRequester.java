/*
 * Sends out-board new-order, cancel and quantity-amend packets over Retrofit and reports each
 * outcome to the application's TradingReportManager module. Each method builds a service from the
 * RestManager's Retrofit instance and enqueues the packet with an anonymous RestCallback. A reply
 * counts as success only when it has a header, code "00-000" and a body. Every other reply, and
 * every transport or HTTP error, is reported as an error, using "99-999" and the localized
 * network-timeout text when no header is available. The methods return as soon as the call is
 * enqueued, and reports arrive later from the callbacks.
 */
package com.lorvino.ajax.manager;

import com.lorvino.core.order.TradingReportManager;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.request.OutBoardAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.OutBoardCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.OutBoardNewOrderPacket;
import com.lorvino.pkt.mqtt.response.OutBoardAmendQuantityUpdatePacket;
import com.lorvino.pkt.mqtt.response.OutBoardCancelOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.OutBoardNewOrderUpdatePacket;

import retrofit2.Retrofit;

public class OutBoardOrderRequester {

    /**
     * Supplies the shared Retrofit instance; each request method reads it again, so all three
     * always use the manager's current instance.
     */
    private RestManager restManager;

    public OutBoardOrderRequester(RestManager manager) {
        this.restManager = manager;
    }

    /**
     * Request numbers are parsed with Integer.parseInt, so reqNo must be a decimal integer string.
     * If parsing throws inside a callback, RestCallback catches it and the order gets no report.
     */
    public void newOrders(OutBoardNewOrderPacket orderPacket) {
        Retrofit retrofit = this.restManager.getRetrofit();
        OutBoardOrderApi service = retrofit.create(OutBoardOrderApi.class);
        // Used only as the apiName label in RestCallback's log lines; it does not identify the
        // individual request.
        String reqId = "newOrders" + OutBoardOrderRequester.class.getSimpleName();
        service.insertOutBoardOrder(orderPacket)
                .enqueue(new RestCallback<OutBoardNewOrderUpdatePacket, Object>(reqId, null) {

                    // Reached from RestCallback for non-200 2xx statuses, error bodies and
                    // transport failures. Because there may be no response, the request number
                    // comes from the outgoing packet.
                    @Override
                    public void onError(Throwable t, Object d) {

                        BaseApplication.getInstance().getModule(TradingReportManager.class).respondInsertOrderError(
                                Integer.parseInt(orderPacket.header.reqNo),
                                "99-999",
                                BaseApplication.getInstance().getString(R.string.network_timeout));
                    }

                    @Override
                    public void onSuccess(OutBoardNewOrderUpdatePacket r, Object d) {

                        // All three conditions must hold, so a reply with code "00-000" but a null
                        // body is still reported as an error.
                        if (r.header != null && "00-000".equals(r.header.code) && r.body != null) {
                            // The request number here comes from the response's reqh, not its
                            // header, and the new order id comes from the response body.
                            BaseApplication.getInstance().getModule(TradingReportManager.class).respondInsertOrderOk(Integer.parseInt(r.reqh.reqNo), r.body.orderId, r.header.msg, null);
                        } else {
                            // Covers a non-success code as well as a missing header. When the
                            // header is null, the same fallback code and timeout message as
                            // onError are used.
                            BaseApplication.getInstance().getModule(TradingReportManager.class).respondInsertOrderError(
                                    Integer.parseInt(r.reqh.reqNo),
                                    r.header != null ? r.header.code : "99-999",
                                    r.header != null ? r.header.msg : BaseApplication.getInstance().getString(R.string.network_timeout));
                        }

                    }
                });
    }

    /**
     * Same flow as newOrders, but every report also carries the order id. That id is always taken
     * from the outgoing packet, because the response body is never read.
     */
    public void cancelOrder(OutBoardCancelOrderPacket orderPacket) {
        Retrofit retrofit = this.restManager.getRetrofit();
        OutBoardOrderApi service = retrofit.create(OutBoardOrderApi.class);
        String reqId = "cancelOrder" + OutBoardOrderRequester.class.getSimpleName();
        service.cancelOutBoardOrder(orderPacket)
                .enqueue(new RestCallback<OutBoardCancelOrderUpdatePacket, Object>(reqId, null) {

                    @Override
                    public void onError(Throwable t, Object d) {

                        BaseApplication.getInstance().getModule(TradingReportManager.class).respondCancelOrderError(
                                Integer.parseInt(orderPacket.header.reqNo),
                                orderPacket.header.orderId,
                                "99-999",
                                BaseApplication.getInstance().getString(R.string.network_timeout));
                    }

                    @Override
                    public void onSuccess(OutBoardCancelOrderUpdatePacket r, Object d) {

                        if (r.header != null && "00-000".equals(r.header.code) && r.body != null) {
                            // The body must be non-null for this branch, but none of its fields
                            // are used.
                            BaseApplication.getInstance().getModule(TradingReportManager.class).respondCancelOrderOk(Integer.parseInt(r.reqh.reqNo), orderPacket.header.orderId, r.header.msg, null);
                        } else {
                            BaseApplication.getInstance().getModule(TradingReportManager.class).respondCancelOrderError(
                                    Integer.parseInt(r.reqh.reqNo),
                                    orderPacket.header.orderId,
                                    r.header != null ? r.header.code : "99-999",
                                    r.header != null ? r.header.msg : BaseApplication.getInstance().getString(R.string.network_timeout));
                        }

                    }
                });
    }

    /**
     * Follows the same pattern as cancelOrder. The order id again comes from the request packet in
     * all four reports.
     */
    public void amendOrderQuantity(OutBoardAmendOrderQuantityPacket orderPacket) {
        Retrofit retrofit = this.restManager.getRetrofit();
        OutBoardOrderApi service = retrofit.create(OutBoardOrderApi.class);
        String reqId = "amendOrderQuantity" + OutBoardOrderRequester.class.getSimpleName();
        service.amendOutBoardOrderQuantity(orderPacket)
                .enqueue(new RestCallback<OutBoardAmendQuantityUpdatePacket, Object>(reqId, null) {

                    @Override
                    public void onError(Throwable t, Object d) {

                        BaseApplication.getInstance().getModule(TradingReportManager.class).respondAmendQuantityError(
                                Integer.parseInt(orderPacket.header.reqNo),
                                orderPacket.header.orderId,
                                "99-999",
                                BaseApplication.getInstance().getString(R.string.network_timeout));
                    }

                    @Override
                    public void onSuccess(OutBoardAmendQuantityUpdatePacket r, Object d) {

                        if (r.header != null && "00-000".equals(r.header.code) && r.body != null) {
                            BaseApplication.getInstance().getModule(TradingReportManager.class).respondAmendQuantityOk(Integer.parseInt(r.reqh.reqNo), orderPacket.header.orderId, r.header.msg, null);
                        } else {

                            BaseApplication.getInstance().getModule(TradingReportManager.class).respondAmendQuantityError(
                                    Integer.parseInt(r.reqh.reqNo),
                                    orderPacket.header.orderId,
                                    r.header != null ? r.header.code : "99-999",
                                    r.header != null ? r.header.msg : BaseApplication.getInstance().getString(R.string.network_timeout));
                        }

                    }
                });
    }

}
