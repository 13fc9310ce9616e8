/*
 * Runs the stock deal-record and order queries through a Retrofit StockQueryService and returns
 * each reply to a Cordova CallbackContext. Both methods enqueue the call and return at once. The
 * reply text is parsed as a JSON object and passed to success. A parse failure or a transport
 * failure calls error with the network timeout text, so the caller cannot tell those two cases
 * apart.
 */
package com.lorvino.ajax.manager;

import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.request.StockGetDealRecordsPacket;
import com.lorvino.pkt.mqtt.request.StockGetOrdersPacket;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class StockQueryManager {

    /**
     * Supplies the Retrofit instance used to create the query service on each call.
     */
    private RestManager restManager;

    public StockQueryManager(RestManager restManager) {
        this.restManager = restManager;
    }

    public void getDealRecords(StockGetDealRecordsPacket stockGetDealRecordsPacket, CallbackContext callbackContext) {
        // The reply arrives as a string and is parsed into a JSONObject. A reply that is not a
        // JSON object prints a stack trace and reports an error to the callback context.
        restManager.getRetrofit().create(StockQueryService.class).getDealRecords(stockGetDealRecordsPacket).enqueue(new RestCallback<String, CallbackContext>("getDealRecords" + StockQueryManager.class.getSimpleName(), callbackContext) {
            @Override
            public void onSuccess(String result, CallbackContext context) {
                try {
                    callbackContext.success(new JSONObject(result));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                }
            }

            // A transport failure reports an error to the callback context.
            @Override
            public void onError(Throwable throwable, CallbackContext context) {
                callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
            }
        });
    }

    /**
     * Same flow as getDealRecords with the orders packet: a JSON object reply goes to success, and
     * a non-object reply or a failed call sends the network timeout text to error.
     */
    public void getOrders(StockGetOrdersPacket stockGetOrdersPacket, CallbackContext callbackContext) {
        restManager.getRetrofit().create(StockQueryService.class).getOrders(stockGetOrdersPacket).enqueue(new RestCallback<String, CallbackContext>("getOrders" + StockQueryManager.class.getSimpleName(), callbackContext) {
            @Override
            public void onSuccess(String result, CallbackContext context) {
                try {
                    callbackContext.success(new JSONObject(result));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A reply such as a JSON array or plain text lands here, not in onError.
                    callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                }
            }

            @Override
            public void onError(Throwable throwable, CallbackContext context) {
                callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
            }
        });
    }
}
