/*
 * Gson body with one field, sent under the JSON key orTime rather than its Java name.
 */
package com.lorvino.pkt.mqtt.request.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RestockingOrderRecordByAccount {
    @Expose@SerializedName("orTime") public String m_OrderReportLastUpdateTime;
}
