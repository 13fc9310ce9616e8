/*
 * Carries a server URL, app version and device uuid as plain public strings.
 */
package com.lorvino.pkt.js;

public class InitDataCallback {
    public String serverUrl;
    public String appVersion;
    public String device_uuid;
}
