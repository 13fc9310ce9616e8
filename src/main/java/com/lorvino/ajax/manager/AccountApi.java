package com.lorvino.ajax.manager;

import com.lorvino.pkt.mqtt.request.LogoutPacket;

/**
 * Account endpoints. login and bindCertificate take separately named string fields, while logout
 * takes a single LogoutPacket.
 */
public interface AccountApi {

    /**
     * The Java parameter names differ from the field names in places, e.g. deviceUuid is sent as
     * "device_uuid".
     */
    @retrofit2.q.e_2
    @retrofit2.q.m("CORE000/CFUN000000.json")
    retrofit2.b_2<String> login(@retrofit2.q.c_2("appVersion") String appVersion,
                                                @retrofit2.q.c_2("source") String source,
                                                @retrofit2.q.c_2("uid") String uid,
                                                @retrofit2.q.c_2("pass") String pass,
                                                @retrofit2.q.c_2("memPass") String memPass,
                                                @retrofit2.q.c_2("device_uuid") String deviceUuid,
                                                @retrofit2.q.c_2("device_os") String deviceOs,
                                                @retrofit2.q.c_2("push_token") String pushToken,
                                                @retrofit2.q.c_2("appHash") String appHash);

    @retrofit2.q.e_2
    @retrofit2.q.m("CORE000/CFUN000006.json")
    retrofit2.b_2<String> bindCertificate(@retrofit2.q.c_2("cert") String cert, @retrofit2.q.c_2("bind") String bind);

    @retrofit2.q.m("StkQry/Logout")
    retrofit2.b_2<String> logout(@retrofit2.q.a_2 LogoutPacket packet);
}
