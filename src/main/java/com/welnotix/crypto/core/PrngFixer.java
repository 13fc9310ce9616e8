/*
 * On API 16 to 18 only, apply reads 1024 bytes from /dev/urandom and hands them to
 * NativeCrypto.RAND_seed through reflection. On any other API level it returns at once. A failed
 * read or a failed reflective call surfaces as a SecurityException, so the caller cannot carry on
 * unseeded.
 */
package com.welnotix.crypto.core;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * The fix for the weak seeding of OpenSSL's PRNG on Android 4.1 - 4.3 (API 16 - 18): seeds it
 * with bytes from /dev/urandom. Other versions need nothing.
 */
public class PrngFixer {

    private PrngFixer() {
    }

    public static void apply() {
        // Both bounds are inclusive: API 16 and API 18 are seeded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        try {
            byte[] seed = new byte[1024];
            DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom"));
            try {
                // readFully throws EOFException, an IOException, if fewer than 1024 bytes arrive.
                in.readFully(seed);
            } finally {
                // Closes the stream even when the read fails.
                in.close();
            }
            // The class is looked up by name at run time, so a missing class ends in
            // ClassNotFoundException and then the SecurityException below.
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            Method randSeed = nativeCrypto.getMethod("RAND_seed", byte[].class);
            // The receiver is null because RAND_seed is static. The cast to Object passes the
            // array as the single argument instead of spreading it as varargs.
            randSeed.invoke(null, (Object) seed);
        } catch (IOException | ReflectiveOperationException e) {
            throw new SecurityException("failed to seed OpenSSL PRNG", e);
        }
    }
}
