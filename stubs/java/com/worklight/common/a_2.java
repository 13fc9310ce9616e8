// Stand-in for IBM MobileFirst's client Logger (com.worklight.common.Logger), under the obfuscated name the code
// calls: f0(Context) = setContext. The stand-in keeps the context; nothing is sent to a MobileFirst server.
package com.worklight.common;

import android.content.Context;

public class a_2 {
    private static Context context;

    public static void f0(Context ctx) {
        context = ctx;
    }
}
