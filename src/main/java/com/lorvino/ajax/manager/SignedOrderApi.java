/*
 * Declares two form-encoded POSTs that submit signed order data. Each sends the request-header map
 * as loose form fields beside named fields such as pkcs1, base64Data, certSN and orderInfo, and
 * returns the raw reply as a String. One call adds a key field, and the other adds product, touch
 * price and touch condition fields.
 */
package com.lorvino.ajax.manager;

import java.util.Map;

public interface SignedOrderApi {

    @retrofit2.http.POST("MAPP001067/FUN0003.json")
    @retrofit2.http.FormUrlEncoded
    retrofit2.Call<String> submitKeyRequest(@retrofit2.http.FieldMap Map<String, String> reqh,
                                 @retrofit2.http.Field("pkcs1") String pkcs1,
                                 @retrofit2.http.Field("base64Data") String base64Data,
                                 @retrofit2.http.Field("certSN") String certSN,
                                 @retrofit2.http.Field("orderInfo") String orderInfo,
                                 @retrofit2.http.Field("key") String key,
                                 @retrofit2.http.Field("test") String mockup);

    /**
     * As in submitKeyRequest, the Java parameter mockup fills the form field named test.
     */
    @retrofit2.http.POST("MAPP001067/FUN0001.json")
    @retrofit2.http.FormUrlEncoded
    retrofit2.Call<String> submitTouchPriceOrder(@retrofit2.http.FieldMap Map<String, String> reqh,
                                      @retrofit2.http.Field("pkcs1") String pkcs1,
                                      @retrofit2.http.Field("base64Data") String base64Data,
                                      @retrofit2.http.Field("certSN") String certSN,
                                      @retrofit2.http.Field("orderInfo") String orderInfo,
                                      @retrofit2.http.Field("prodId") String prodId,
                                      @retrofit2.http.Field("touPrice") String touPrice,
                                      @retrofit2.http.Field("touCond") String touCond,
                                      @retrofit2.http.Field("test") String mockup);

}
