/*
 * Abstract base for quote queries that holds user id, channel and a list of per-instrument
 * entries, with no app version field. It leaves getDataType to subclasses, so one JSON shape can
 * be reported as a single-quote, multiple-quote or runtime-chosen type.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public abstract class QueryQuotePacket implements RequestBasePacket {
	@Expose
	@SerializedName("uid")
	public String m_UserID;
	@Expose
	@SerializedName("channel")
	public String m_Channel;
	@Expose
	@SerializedName("params")
	public ArrayList<QueryQuoteParams> m_Params = new ArrayList<>();
	

	public QueryQuotePacket() {
	}

	/**
	 * A non-static inner class, so an entry is created through a packet instance. Its string
	 * fields stay null until set.
	 */
	public class QueryQuoteParams {
		@Expose
		@SerializedName("symbol")
		public String symbol;
		@Expose
		@SerializedName("prodId")
		public String prodId;
		@Expose
		@SerializedName("mode")
		public String mode;
		@Expose
		@SerializedName("detailedQuote")
		public boolean detailedQuote = true;
		@Expose
		@SerializedName("name")
		public String name;
		@Expose
		@SerializedName("account")
		public String account;
		@Expose
		@SerializedName("exchange")
		public String exchange;
		@Expose
		@SerializedName("brokerId")
		public String brokerId;
		@Expose
		@SerializedName("market")
		public String market;
		@Expose
		@SerializedName("month")
		public String month;
		@Expose
		@SerializedName("price")
		public String price;
		@Expose
		@SerializedName("cp")
		public String cp;
	}
}
