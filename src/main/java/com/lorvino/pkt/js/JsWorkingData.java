/*
 * Flattens an OrderRecord into a working-order record for Gson, holding a list with one product
 * leg, or two for an order with both legs. The constructor reads ids, quantities, time and flags
 * from the record. It builds an order-type label from time in force and order type through
 * generateOrderType, and fills a ProdsBean for each leg from the contract quotes. Getters and
 * setters then expose each field; errMsg is set only through its setter.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.model.SymbolCache.MarketType;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderRecord;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JsWorkingData {

    /**
     * The constructor never sets this, so it stays null unless setErrMsg is called; Gson omits
     * null fields by default.
     */
    @Expose @SerializedName("errMsg")       private Object errMsg;
    @Expose @SerializedName("serialNo")     private String serialNo;
    @Expose @SerializedName("orderType")    private String orderType;
    @Expose @SerializedName("entrustPrice") private String entrustPrice;
    /**
     * sumVol holds the total ordered quantity and biddingVol the quantity still working, taken
     * from the leaves quantity.
     */
    @Expose @SerializedName("sumVol")       private String sumVol;
    @Expose @SerializedName("biddingVol")   private String biddingVol;
    @Expose @SerializedName("orderTime")    private String orderTime;
    @Expose @SerializedName("isCover")      private String isCover;
    @Expose @SerializedName("isDayTrade")   private String isDayTrade;
    /**
     * This record sends a boolean here, while JsOrderUpdate sends "1" or "2" for the same idea.
     */
    @Expose @SerializedName("isComplex")       private boolean isComplex;
    @Expose @SerializedName("prods")        private List<ProdsBean> prods;

    public JsWorkingData(OrderRecord orderRecord) {
        SymbolQuote producut1 = orderRecord.getContract1();
        // The second contract is read for every order but only dereferenced when the order has
        // both legs.
        SymbolQuote producut2 = orderRecord.getContract2();
        this.serialNo = orderRecord.getOrderId();
        this.orderType = generateOrderType(orderRecord.getOrderRole(), orderRecord.getOrderType());
        this.entrustPrice = orderRecord.getPrice();
        this.sumVol = orderRecord.getQty();
        this.biddingVol = orderRecord.getLeavesQty();
        SimpleDateFormat fmtTime_1 = new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN);
        SimpleDateFormat fmtTime_2 = new SimpleDateFormat("HHmmssSS", Locale.TAIWAN);
        // Uses the same "HHmmssSS" to "HH:mm:ss" conversion as JsOrderUpdate, so "13451000"
        // becomes "13:45:10".
        this.orderTime = fmtTime_1.format(fmtTime_2.parse(orderRecord.getTime(), new ParsePosition(0)));
        this.isCover = orderRecord.getOrderStrategy().getCode();
        this.isDayTrade = orderRecord.getDayTrading().getCode();
        this.isComplex = orderRecord.hasBothLegs();
        this.prods = new ArrayList<>();
        ProdsBean prod1 = new ProdsBean();
        prod1.setProdId(producut1.getCode());
        prod1.setProdName(orderRecord.getSymbolName());
        prod1.setSettleMth(producut1.getSuffix());
        prod1.setStrikePrice(producut1.getSubcode1());
        // The first leg takes its side from getBsSide and its name from getSymbolName; the second
        // leg below uses getBsSide2 and getSymbolName2.
        prod1.setBuySell(orderRecord.getBsSide().getCode());
        prod1.setCallPut(producut1.getSubcode2());
        // True only for the Futures market; any other market gives false.
        prod1.setIsFutures(producut1.getMarket() == MarketType.Futures);
        this.prods.add(prod1);
        // prods always holds the first leg, and the second is appended only for two-legged orders,
        // so its size is 1 or 2.
        if (this.isComplex) {
            ProdsBean prod2 = new ProdsBean();
            prod2.setProdId(producut2.getCode());
            prod2.setProdName(orderRecord.getSymbolName2());
            prod2.setSettleMth(producut2.getSuffix());
            prod2.setStrikePrice(producut2.getSubcode1());
            prod2.setBuySell(orderRecord.getBsSide2().getCode());
            prod2.setCallPut(producut2.getSubcode2());
            prod2.setIsFutures(producut2.getMarket() == MarketType.Futures);
            this.prods.add(prod2);
        }
    }

    /**
     * Builds the label as a time-in-force letter followed by an order-type word: ROD with LIMIT
     * gives "R限", and IOC with MARKET gives "I市價". A value matched by neither switch adds nothing,
     * so a pair matched by neither returns "".
     */
    private String generateOrderType(OrderForm.TimeInForce timeInForce, OrderForm.OrderType orderType) {

        String orderTypeStr = "";

        switch (timeInForce) {
            case FOK:
                orderTypeStr += "F";
                break;
            case IOC:
                orderTypeStr += "I";
                break;
            case ROD:
                orderTypeStr += "R";
                break;
        }

        switch (orderType) {
            case LIMIT:
                orderTypeStr += "限";
                break;
            case MARKET:
                orderTypeStr += "市價";
                break;
            case MARKET_PROTECTION:
                orderTypeStr += "範圍";
                break;
        }

        return orderTypeStr;
    }

    public String getBiddingVol() {
        return biddingVol;
    }

    public String getEntrustPrice() {
        return entrustPrice;
    }

    public Object getErrMsg() {
        return errMsg;
    }

    public String getIsCover() {
        return isCover;
    }

    public String getIsDayTrade() {
        return isDayTrade;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getOrderType() {
        return orderType;
    }

    /**
     * Returns the list held by this record itself, so a caller that changes it changes this
     * record's legs.
     */
    public List<ProdsBean> getProds() {
        return prods;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getSumVol() {
        return sumVol;
    }

    public boolean isIsComplex() {
        return isComplex;
    }

    public void setBiddingVol(String biddingVol) {
        this.biddingVol = biddingVol;
    }

    public void setEntrustPrice(String entrustPrice) {
        this.entrustPrice = entrustPrice;
    }

    public void setErrMsg(Object errMsg) {
        this.errMsg = errMsg;
    }

    public void setIsComplex(boolean isComplex) {
        this.isComplex = isComplex;
    }

    public void setIsCover(String isCover) {
        this.isCover = isCover;
    }

    public void setIsDayTrade(String isDayTrade) {
        this.isDayTrade = isDayTrade;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setProds(List<ProdsBean> prods) {
        this.prods = prods;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setSumVol(String sumVol) {
        this.sumVol = sumVol;
    }

    /**
     * Holds one product leg as sent to the client: id, name, settlement month, strike, buy/sell
     * code, call/put code and a futures flag, with accessors only.
     */
    public static class ProdsBean {

        @Expose @SerializedName("buySell")      private String buySell;
        @Expose @SerializedName("callPut")      private String callPut;
        @Expose @SerializedName("isFutures")    private boolean isFutures;
        @Expose @SerializedName("prodId")       private String prodId;
        @Expose @SerializedName("prodName")     private String prodName;
        @Expose @SerializedName("settleMth")    private String settleMth;
        @Expose @SerializedName("strikePrice")  private String strikePrice;

        public String getBuySell() {
            return buySell;
        }

        public String getCallPut() {
            return callPut;
        }

        public String getProdId() {
            return prodId;
        }

        public String getProdName() {
            return prodName;
        }

        public String getSettleMth() {
            return settleMth;
        }

        public String getStrikePrice() {
            return strikePrice;
        }

        public boolean isIsFutures() {
            return isFutures;
        }

        public void setBuySell(String buySell) {
            this.buySell = buySell;
        }

        public void setCallPut(String callPut) {
            this.callPut = callPut;
        }

        public void setIsFutures(boolean isFutures) {
            this.isFutures = isFutures;
        }

        public void setProdId(String prodId) {
            this.prodId = prodId;
        }

        public void setProdName(String prodName) {
            this.prodName = prodName;
        }

        public void setSettleMth(String settleMth) {
            this.settleMth = settleMth;
        }

        public void setStrikePrice(String strikePrice) {
            this.strikePrice = strikePrice;
        }
    }
}
