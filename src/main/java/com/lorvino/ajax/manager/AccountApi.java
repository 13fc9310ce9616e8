/*
 * Declares the Retrofit endpoints for signing in, binding a certificate and signing out. Each call
 * returns the server reply as a raw String for the caller to parse, and each path resolves against
 * the base URL of the Retrofit instance that creates the interface.
 */
package com.lorvino.ajax.manager;

import com.lorvino.pkt.mqtt.request.LogoutPacket;

public interface AccountApi {

    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("CORE000/CFUN000000.json")
    retrofit2.Call<String> login(@retrofit2.http.Field("appVersion") String appVersion,
                                                @retrofit2.http.Field("source") String source,
                                                @retrofit2.http.Field("uid") String uid,
                                                @retrofit2.http.Field("pass") String pass,
                                                @retrofit2.http.Field("memPass") String memPass,
                                                @retrofit2.http.Field("device_uuid") String deviceUuid,
                                                @retrofit2.http.Field("device_os") String deviceOs,
                                                @retrofit2.http.Field("push_token") String pushToken,
                                                @retrofit2.http.Field("appHash") String appHash);

    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("CORE000/CFUN000006.json")
    retrofit2.Call<String> bindCertificate(@retrofit2.http.Field("cert") String cert, @retrofit2.http.Field("bind") String bind);

    /**
     * Unlike the two calls above, the packet goes through the Retrofit converter as the request
     * body and not as form fields.
     */
    @retrofit2.http.POST("StkQry/Logout")
    retrofit2.Call<String> logout(@retrofit2.http.Body LogoutPacket packet);
}
