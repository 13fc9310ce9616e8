package com.lorvino.ajax.manager;

import java.util.Map;

/**
 * Both endpoints take the reqh map together with the same pkcs1, base64Data, certSN and orderInfo
 * fields.
 */
public interface SignedOrderApi {

    /**
     * The Java parameter mockup is sent under the name "test", here and in submitTouchPriceOrder.
     */
    @retrofit2.q.m("MAPP001067/FUN0003.json")
    @retrofit2.q.e_2
    retrofit2.b_2<String> submitKeyRequest(@retrofit2.q.d_2 Map<String, String> reqh,
                                 @retrofit2.q.c_2("pkcs1") String pkcs1,
                                 @retrofit2.q.c_2("base64Data") String base64Data,
                                 @retrofit2.q.c_2("certSN") String certSN,
                                 @retrofit2.q.c_2("orderInfo") String orderInfo,
                                 @retrofit2.q.c_2("key") String key,
                                 @retrofit2.q.c_2("test") String mockup);

    @retrofit2.q.m("MAPP001067/FUN0001.json")
    @retrofit2.q.e_2
    retrofit2.b_2<String> submitTouchPriceOrder(@retrofit2.q.d_2 Map<String, String> reqh,
                                      @retrofit2.q.c_2("pkcs1") String pkcs1,
                                      @retrofit2.q.c_2("base64Data") String base64Data,
                                      @retrofit2.q.c_2("certSN") String certSN,
                                      @retrofit2.q.c_2("orderInfo") String orderInfo,
                                      @retrofit2.q.c_2("prodId") String prodId,
                                      @retrofit2.q.c_2("touPrice") String touPrice,
                                      @retrofit2.q.c_2("touCond") String touCond,
                                      @retrofit2.q.c_2("test") String mockup);

}
