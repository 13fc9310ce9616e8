// Stand-in for IBM MobileFirst's WLAnalytics (com.worklight.common.WLAnalytics), under the obfuscated names the
// code calls: c(Application) = init, b(b_3) = addDeviceEventListener, b_3 = DeviceEvent. The stand-in records
// the application and the device events asked for; nothing is sent to a MobileFirst analytics server.
package com.worklight.common;

import android.app.Application;

import java.util.EnumSet;
import java.util.Set;

public class b_2 {
    public enum b_3 {
        NETWORK,
        LIFECYCLE
    }

    private static Application application;
    private static final Set<b_3> deviceEvents = EnumSet.noneOf(b_3.class);

    public static void c(Application app) {
        application = app;
    }

    public static synchronized void b(b_3 event) {
        deviceEvents.add(event);
    }
}
