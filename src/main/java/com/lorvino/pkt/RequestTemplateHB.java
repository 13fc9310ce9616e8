/*
 * Generic request envelope that Gson writes as a JSON object with a typed header and a body of any
 * type.
 */
package com.lorvino.pkt;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class RequestTemplateHB<H extends RequestHeader, B>
{
	@Expose
	@SerializedName("header")
	public H header;

	@Expose
	@SerializedName("body")
	public B body;
}
