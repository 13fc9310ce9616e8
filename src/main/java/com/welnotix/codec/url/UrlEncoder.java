package com.welnotix.codec.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes form values (application/x-www-form-urlencoded, UTF-8).
 */
public class UrlEncoder {

    private UrlEncoder() {
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // every Java platform has UTF-8
            throw new IllegalStateException(e);
        }
    }
}
