/*
 * Builds a flat, Gson-serialisable order-update record from an order, its symbol quote, a product
 * name and an order side. The four-argument constructor fills the order fields and blanks the
 * close-deal fields. The two other constructors call it first, then overwrite closeDealTime,
 * closeDealPrice and closeDealQ with fill data from a deal or an update message. That order
 * matters: running the chained call last would reset the fill values to "" or to the order's dealt
 * quantity.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.model.SymbolCache.MarketType;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.Deal;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderRecord;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class JsOrderUpdate {

    @Expose @SerializedName("account")          public String account;
    @Expose @SerializedName("buyOrSellCall")    public String buyOrSellCall;
    @Expose @SerializedName("closeDealTime")    public String closeDealTime;
    @Expose @SerializedName("closeDealPrice")   public String closeDealPrice;
    @Expose @SerializedName("closeDealQ")       public String closeDealQ;
    @Expose @SerializedName("condition")        public String condition;
    @Expose @SerializedName("contractDate")     public String contractDate;
    @Expose @SerializedName("dealTime")         public String dealTime;
    @Expose @SerializedName("entrustPrice")     public String entrustPrice;
    @Expose @SerializedName("entrustQ")         public String entrustQ;
    @Expose @SerializedName("futures")          public boolean futures;
    @Expose @SerializedName("isCancel")         public boolean isCancel;
    @Expose @SerializedName("isComplete")       public boolean isComplete;
    @Expose @SerializedName("isComplex")        public String isComplex;
    @Expose @SerializedName("isDayTrade")       public String isDayTrade;
    @Expose @SerializedName("orderCondition")   public String orderCondition;
    @Expose @SerializedName("orderNo")          public String orderNo;
    @Expose @SerializedName("productionName")   public String productionName;
    @Expose @SerializedName("productionNo")     public String productionNo;
    @Expose @SerializedName("orderType")        public String orderType;
    @Expose @SerializedName("orderDate")        public String orderDate;
    @Expose @SerializedName("orderTime")        public String orderTime;
    @Expose @SerializedName("resultCode")       public String resultCode;
    @Expose @SerializedName("resultMsg")        public String resultMsg;
    @Expose @SerializedName("strikePrice")      public String strikePrice;
    @Expose @SerializedName("transactionType")  public String transactionType;
    @Expose @SerializedName("transRightType")   public String transRightType;
    @Expose @SerializedName("type")             public String type;
    @Expose @SerializedName("status")           public String status;

    /**
     * Leaves every field at its default, null for strings and false for booleans.
     */
    public JsOrderUpdate() {}

    /**
     * The order part comes from deal.getOrder(); the deal's own time, price and quantity then
     * become the close-deal fields.
     */
    public JsOrderUpdate(Deal deal, SymbolQuote quote, String productionName, OrderForm.OrderSide side) {
        this(deal.getOrder(), quote, productionName, side);

        SimpleDateFormat fmtTime_1 = new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN);
        SimpleDateFormat fmtTime_2 = new SimpleDateFormat("HHmmssSS", Locale.TAIWAN);
        // The time is parsed as two-digit hour, minute and second followed by fractional digits,
        // then rewritten as HH:mm:ss, so "09301250" becomes "09:30:12" and the trailing digits are
        // dropped.
        this.closeDealTime = fmtTime_1.format(fmtTime_2.parse(deal.getTime(), new ParsePosition(0)));
        this.closeDealPrice = deal.getDealPrice();
        this.closeDealQ = deal.getDealQty();
    }

    /**
     * Works like the Deal variant, but the order comes from orderRecord and the fill time, price
     * and quantity come from data.
     */
    public JsOrderUpdate(OrderRecord orderRecord, OrderUpdateData data, SymbolQuote quote, String productionName, OrderForm.OrderSide side) {
        this(orderRecord, quote, productionName, side);

        SimpleDateFormat fmtTime_1 = new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN);
        SimpleDateFormat fmtTime_2 = new SimpleDateFormat("HHmmssSS", Locale.TAIWAN);
        this.closeDealTime = fmtTime_1.format(fmtTime_2.parse(data.getTime(), new ParsePosition(0)));
        this.closeDealPrice = data.getDealPrice();
        this.closeDealQ = data.getDealQty();
    }

    public JsOrderUpdate(OrderRecord orderRecord, SymbolQuote quote, String productionName, OrderForm.OrderSide side) {
        // With a null quote nothing is set here, so the record stays all null/false apart from the
        // three close-deal fields that the chained constructors write afterwards.
        if (quote != null) {
            // A completed order reports its dealt quantity as the entrusted amount; an open one
            // reports the ordered quantity.
            this.entrustQ = orderRecord.isDone() ? orderRecord.getDealQty() : orderRecord.getQty();
            this.account = BaseApplication.getInstance().getModule(TradingReportManager.class).toFuturesCustId(orderRecord.getAccount());
            this.buyOrSellCall = orderRecord.getOrderStrategy().getCode();
            this.condition = orderRecord.getOrderRole().getCode();
            this.contractDate = quote.getSuffix();

            SimpleDateFormat fmtTime_1 = new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN);
            SimpleDateFormat fmtTime_2 = new SimpleDateFormat("HHmmssSS", Locale.TAIWAN);
            this.dealTime = fmtTime_1.format(fmtTime_2.parse(orderRecord.getTime(), new ParsePosition(0)));

            this.entrustPrice = orderRecord.getPrice();
            this.futures = quote.getMarket() == MarketType.Futures;
            this.isCancel = orderRecord.isCancelRequested();
            this.isComplete = orderRecord.isDone();
            // "2" for an order with both legs, "1" otherwise.
            this.isComplex = orderRecord.hasBothLegs() ? "2" : "1";
            this.isDayTrade = orderRecord.getDayTrading().getCode();
            this.orderCondition = orderRecord.getOrderType().getCodeOne();
            this.orderNo = orderRecord.getOrderId();
            this.productionName = productionName;
            this.productionNo = quote.getCode();
            // "S" when amended, "I" otherwise; the next line lets a cancel request win, so an
            // amended order with a cancel request ends as "D".
            this.orderType = orderRecord.isAmended() ? "S": "I";
            this.orderType = this.isCancel ? "D": orderType;
            // These are the plain-order defaults: the dealt quantity so far, blank close price,
            // close time, order date and order time, and resultCode "1".
            this.closeDealQ = orderRecord.getDealQty();
            this.closeDealPrice = "";
            this.closeDealTime = "";
            this.orderDate = "";
            this.orderTime = "";
            this.resultCode = "1";
            this.resultMsg = "";
            this.strikePrice = quote.getSubcode1();
            this.transRightType = quote.getSubcode2();
            this.transactionType = side.getCode();
            this.type = "0";
            this.status = orderRecord.getStatus();
        }
    }
}
