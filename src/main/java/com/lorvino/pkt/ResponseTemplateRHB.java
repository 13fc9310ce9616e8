/*
 * Generic response envelope read by Gson from the keys reqh, header and body, usable wherever a
 * ResponseBasePacket is expected.
 */
package com.lorvino.pkt;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;

public class ResponseTemplateRHB<R, H, B> implements ResponseBasePacket {

	@Expose
	@SerializedName("reqh")
	public R reqh;

	@Expose
	@SerializedName("header")
	public H header;

	@Expose
	@SerializedName("body")
	public B body;
}
