/*
 * Models the JSON search request the web page sends, which Gson decodes using only fields marked
 * @Expose. The top level carries the app version, channel, uid and a list of parameter sets. Each
 * set names an account number, product fields and a search kind. SearchType lists the search
 * kinds, and getSearchType maps raw strings to them with Non as the fallback.
 */
package com.lorvino.mportal.product.search.Request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JsRequest {

    @Expose
    @SerializedName("appVersion")
    private String appVersion;
    @Expose
    @SerializedName("channel")
    private String channel;
    @Expose
    @SerializedName("params")
    private List<ParamsBean> params;
    @Expose
    @SerializedName("uid")
    private String uid;

    public String getAppVersion() {
        return appVersion;
    }

    public String getChannel() {
        return channel;
    }

    public List<ParamsBean> getParams() {
        return params;
    }

    public String getUid() {
        return uid;
    }

    /**
     * One parameter set. prodType alone can be changed after decoding; every other field keeps
     * what Gson read.
     */
    public static class ParamsBean {

        @Expose
        @SerializedName("actNo")
        private String actNo;
        @Expose
        @SerializedName("searchDataType")
        private SearchType searchDataType;
        @Expose
        @SerializedName("prodId")
        private String prodId;
        @Expose
        @SerializedName("prodType")
        private String prodType;
        @Expose
        @SerializedName("month")
        private String month;
        @Expose
        @SerializedName("price")
        private String price;
        @Expose
        @SerializedName("stkPrice")
        private String stkPrice;
        @Expose
        @SerializedName("cp")
        private String cp;
        /**
         * The wire key "type" is stored under this field name, and isMorningSession() is its only
         * reader.
         */
        @Expose
        @SerializedName("type")
        private String isMorningSession;

        public String getActNo() {
            return actNo;
        }

        public SearchType getSearchDataType() {
            return searchDataType;
        }

        public String getProdId() {
            return prodId;
        }

        public String getMonth() {
            return month;
        }

        public String getPrice() {
            return price;
        }

        public String getCp() {
            return cp;
        }

        public String getStkPrice() {
            return stkPrice;
        }

        public String getProdType() {
            return prodType;
        }

        public void setProdType(String prodType) {
            this.prodType = prodType;
        }

        /**
         * True only for the exact string "0". A missing key (null) or any other value, such as
         * "1", gives false.
         */
        public boolean isMorningSession() {
            return "0".equals(isMorningSession);
        }
    }

    /**
     * Gson decodes these by constant name, TOUCH_BY_SYMBOL by its wire name
     * "TOUCH_BY_PRODID_AND_MONTH"; an unknown name yields null rather than Non.
     * m_value equals the constant name except for Non, whose value is "".
     */
    public enum SearchType {
        Non(""),
        ORDER("ORDER"),
        INVENTORY_AND_WORKING("INVENTORY_AND_WORKING"),
        @SerializedName("TOUCH_BY_PRODID_AND_MONTH")
        TOUCH_BY_SYMBOL("TOUCH_BY_SYMBOL"),
        TOUCH("TOUCH"),
        WORKING("WORKING"),
        DEAL("DEAL");


        protected String m_value;

        SearchType(String value) {
            this.m_value = value;
        }

        /**
         * Compares exactly and case-sensitively. Null, an empty string or any unmatched text gives
         * Non. The string "TOUCH_BY_PRODID_AND_MONTH" yields TOUCH_BY_SYMBOL, while
         * "TOUCH_BY_SYMBOL" itself yields Non, which agrees with the Gson mapping rather than with
         * the constant names.
         */
        public static SearchType getSearchType(String searchDataType) {
            SearchType result = SearchType.Non;
            if ("ORDER".equals(searchDataType)) result = SearchType.ORDER;
            else if ("INVENTORY_AND_WORKING".equals(searchDataType))
                result = SearchType.INVENTORY_AND_WORKING;
            else if ("TOUCH_BY_PRODID_AND_MONTH".equals(searchDataType))
                result = SearchType.TOUCH_BY_SYMBOL;
            else if ("TOUCH".equals(searchDataType)) result = SearchType.TOUCH;
            else if ("WORKING".equals(searchDataType)) result = SearchType.WORKING;
            else if ("DEAL".equals(searchDataType)) result = SearchType.DEAL;
            return result;
        }

        /**
         * For TOUCH_BY_SYMBOL this returns "TOUCH_BY_SYMBOL", which getSearchType does not accept,
         * so for that constant getValue and getSearchType are not inverses.
         */
        public String getValue() {
            return m_value;
        }
    }
}
