/*
 * Parses a raw MQTT text message of the form "header|body" into routing fields. The header's
 * whitespace-separated tokens give a type code, a date and an app id. The type code's digits then
 * set the payload type, alert level and file mode that handlers check.
 */
package com.lorvino.mqtt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MQMessage {
    public enum PayloadType {
        JSON, PIPE
    }

    public enum FileMode {
        NONE, LAST, ALL
    }

    public enum AlertLevel {
        NONE, ALERT, NOTIFICATION, ALL
    }

    public String msg;
    public String topic;
    public String date;
    public String nativeType;
    public String appId;
    public String body;
    public PayloadType payloadType;
    public FileMode fileMode;
    public AlertLevel alertLevel;

    /**
     * A null message, one of five characters or fewer, or one without a "|" leaves every field
     * except msg and topic null.
     */
    public MQMessage(String topic, String message) {
        this.msg = message;
        this.topic = topic;
        if (msg != null && msg.length() > 5) {
            try {
                int si = msg.indexOf("|");
                if (si != -1) {
                    // The split is on a single whitespace character, so two adjacent spaces yield
                    // an empty token and change the count; an empty header still yields one token.
                    String[] header = msg.substring(0, si).trim().split("\\s");
                    if (header.length == 3) {
                        nativeType = header[0];
                        date = header[1];
                        appId = header[2];
                    } else if (header.length == 1) {
                        nativeType = "500";
                        date = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date());
                        appId = header[0];
                    } else {
                        nativeType = header[0];
                        date = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date());
                        appId = header[1];
                    }
                    // Example: type "521" starts with 5, so it is JSON; its middle digit 2 gives
                    // NOTIFICATION; its last digit 1 gives LAST. A code outside these ranges
                    // leaves the matching field null.
                    if (nativeType.startsWith("3")) {
                        payloadType = PayloadType.PIPE;
                    } else if (nativeType.startsWith("5")) {
                        payloadType = PayloadType.JSON;
                    }

                    // matches() must cover the whole string, so only codes of exactly three
                    // characters, digits at both ends, get an alert level.
                    if (nativeType.matches("\\d0\\d")) {
                        alertLevel = AlertLevel.NONE;
                    } else if (nativeType.matches("\\d1\\d")) {
                        alertLevel = AlertLevel.ALERT;
                    } else if (nativeType.matches("\\d2\\d")) {
                        alertLevel = AlertLevel.NOTIFICATION;
                    } else if (nativeType.matches("\\d3\\d")) {
                        alertLevel = AlertLevel.ALL;
                    }

                    if (nativeType.endsWith("0")) {
                        fileMode = FileMode.NONE;
                    } else if (nativeType.endsWith("1")) {
                        fileMode = FileMode.LAST;
                    } else if (nativeType.endsWith("2")) {
                        fileMode = FileMode.ALL;
                    }
                    // The body is everything after the first "|", so later "|" characters stay in
                    // it.
                    body = msg.substring(si + 1);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    @Override
    public String toString() {
        // Only non-null fields are printed, in a fixed order, with the raw msg last.
        StringBuilder builder = new StringBuilder();
        builder.append("MQMsg [");
        if (payloadType != null) {
            builder.append("type=");
            builder.append(payloadType);
            builder.append(", ");
        }

        if (fileMode != null) {
            builder.append("file=");
            builder.append(fileMode);
            builder.append(", ");
        }
        if (alertLevel != null) {
            builder.append("alert=");
            builder.append(alertLevel);
            builder.append(", ");
        }
        if (nativeType != null) {
            builder.append("nativeType=");
            builder.append(nativeType);
            builder.append(", ");
        }
        if (date != null) {
            builder.append("date=");
            builder.append(date);
            builder.append(", ");
        }
        if (appId != null) {
            builder.append("appId=");
            builder.append(appId);
            builder.append(", ");
        }
        if (body != null) {
            builder.append("body=");
            builder.append(body);
            builder.append(", ");
        }
        if (msg != null) {
            builder.append("msg=");
            builder.append(msg);
        }
        builder.append("]");
        return builder.toString();
    }
}
