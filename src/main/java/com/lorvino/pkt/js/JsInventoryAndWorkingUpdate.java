/*
 * Builds a Gson-serializable snapshot that joins an inventory event with the current working
 * orders. The constructor copies the event time, turns each non-null inventory record on the event
 * into a MapBean holding a single ProdsBean built from the event's symbol, and wraps each working
 * order in a JsWorkingData. Both maps use running integer keys taken from their own size at
 * insertion, so keys run 0, 1, 2 in insertion order. IdBean is never filled by the constructor; it
 * stays null until setId is called.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderRecord;
import com.lorvino.event.mqtt.Event_InventoryUpdate;
import com.lorvino.pkt.mqtt.response.InventoryData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class JsInventoryAndWorkingUpdate {

    /**
     * Copied as-is from the event's m_Time in the constructor.
     */
    @Expose
    @SerializedName("dataTime")
    private String dataTime;

    /**
     * Only setId assigns this; a freshly constructed update has it null.
     */
    @Expose
    @SerializedName("id")
    private IdBean id;

    /**
     * Holds at most two entries from the constructor, one per non-null inventory record on the
     * event, keyed 0 then 1; Gson writes the integer keys as JSON member names.
     */
    @Expose
    @SerializedName("map")
    private HashMap<Integer, MapBean> map;

    /**
     * LinkedHashMap keeps insertion order, so the serialized orders follow the iteration order of
     * the collection given to the constructor.
     */
    @Expose
    @SerializedName("workingOrder")
    private LinkedHashMap<Integer, JsWorkingData> workingOrder;


    public String getDataTime() {
        return dataTime;
    }

    public IdBean getId() {
        return id;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers alter this update.
     */
    public HashMap<Integer, MapBean> getMap() {
        return map;
    }

    /**
     * Also the live map; putting entries with other keys breaks the 0..n-1 key sequence.
     */
    public LinkedHashMap<Integer, JsWorkingData> getWorkingOrder() {
        return workingOrder;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public void setId(IdBean id) {
        this.id = id;
    }

    public void setMap(HashMap<Integer, MapBean> map) {
        this.map = map;
    }

    public void setWorkingOrder(LinkedHashMap<Integer, JsWorkingData> workingOrder) {
        this.workingOrder = workingOrder;
    }

    /**
     * Broker, id number and account strings for the update's owner, filled only through its
     * setters.
     */
    public static class IdBean {

        @Expose
        @SerializedName("brokerId")
        private String brokerId;

        @Expose
        @SerializedName("idNo")
        private String idNo;

        @Expose
        @SerializedName("account")
        private String account;

        public String getBrokerId() {
            return brokerId;
        }

        public String getIdNo() {
            return idNo;
        }

        public String getAccount() {
            return account;
        }

        public void setBrokerId(String brokerId) {
            this.brokerId = brokerId;
        }

        public void setIdNo(String idNo) {
            this.idNo = idNo;
        }

        public void setAccount(String account) {
            this.account = account;
        }
    }

    /**
     * One inventory position: its numeric values stay strings as received, and the two booleans
     * mark the symbol's market type.
     */
    public static class MapBean {

        /**
         * Primitive, so false unless set; the constructor path sets it from the symbol's market.
         */
        @Expose
        @SerializedName("futures")
        private boolean futures;

        @Expose
        @SerializedName("marketPrice")
        private String marketPrice;

        @Expose
        @SerializedName("profit")
        private String profit;

        @Expose
        @SerializedName("avgPrice")
        private String avgPrice;

        @Expose
        @SerializedName("options")
        private boolean options;

        @Expose
        @SerializedName("quantity")
        private String quantity;

        @Expose
        @SerializedName("sign")
        private String sign;

        @Expose
        @SerializedName("profitRate")
        private String profitRate;

        /**
         * transferInventory always puts exactly one ProdsBean here.
         */
        @Expose
        @SerializedName("prods")
        private List<ProdsBean> prods;


        public boolean isFutures() {
            return futures;
        }

        public String getMarketPrice() {
            return marketPrice;
        }

        public String getProfit() {
            return profit;
        }

        public String getAvgPrice() {
            return avgPrice;
        }

        public boolean isOptions() {
            return options;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getSign() {
            return sign;
        }

        public String getProfitRate() {
            return profitRate;
        }

        public List<ProdsBean> getProds() {
            return prods;
        }

        public void setFutures(boolean futures) {
            this.futures = futures;
        }

        public void setMarketPrice(String marketPrice) {
            this.marketPrice = marketPrice;
        }

        public void setProfit(String profit) {
            this.profit = profit;
        }

        public void setAvgPrice(String avgPrice) {
            this.avgPrice = avgPrice;
        }

        public void setOptions(boolean options) {
            this.options = options;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public void setProfitRate(String profitRate) {
            this.profitRate = profitRate;
        }

        public void setProds(List<ProdsBean> prods) {
            this.prods = prods;
        }

        /**
         * Product details for a position; the constructor path fills every field except prodName,
         * which stays null.
         */
        public static class ProdsBean {

            @Expose
            @SerializedName("prodId")
            private String prodId;

            @Expose
            @SerializedName("prodName")
            private String prodName;

            @Expose
            @SerializedName("buySell")
            private String buySell;

            @Expose
            @SerializedName("settleMth")
            private String settleMth;

            @Expose
            @SerializedName("cp")
            private String cp;

            @Expose
            @SerializedName("price")
            private String price;

            public String getProdId() {
                return prodId;
            }

            public String getProdName() {
                return prodName;
            }

            public String getBuySell() {
                return buySell;
            }

            public String getSettleMth() {
                return settleMth;
            }

            public String getCp() {
                return cp;
            }

            public String getPrice() {
                return price;
            }

            public void setProdId(String prodId) {
                this.prodId = prodId;
            }

            public void setProdName(String prodName) {
                this.prodName = prodName;
            }

            public void setBuySell(String buySell) {
                this.buySell = buySell;
            }

            public void setSettleMth(String settleMth) {
                this.settleMth = settleMth;
            }

            public void setCp(String cp) {
                this.cp = cp;
            }

            public void setPrice(String price) {
                this.price = price;
            }
        }
    }

    /**
     * workingList must not be null because it is iterated directly; an empty list gives an empty
     * workingOrder map, and if both inventory records are null, map stays empty too.
     */
    public JsInventoryAndWorkingUpdate(Event_InventoryUpdate evt, Collection<OrderRecord> workingList) {
        dataTime = evt.m_Time;
        map = new HashMap<>();

        workingOrder = new LinkedHashMap<>();

        // Inventory1 is handled before inventory2 so it receives key 0; if only inventory2 is
        // present it takes key 0 instead.
        if (evt.m_Inventory1 != null) {
            transferInventory(evt, evt.m_Inventory1);
        }

        if (evt.m_Inventory2 != null) {
            transferInventory(evt, evt.m_Inventory2);
        }

        for (OrderRecord record : workingList) {
            // The key is the map size before insertion, so three working orders get keys 0, 1 and
            // 2.
            workingOrder.put(workingOrder.size(), new JsWorkingData(record));
        }
    }

    /**
     * Adds one MapBean to map for the given inventory record, combining the event's symbol (shared
     * by both records) with the record's own side and figures.
     */
    private void transferInventory(Event_InventoryUpdate evt, InventoryData data) {
        MapBean.ProdsBean symbol1 = new MapBean.ProdsBean();
        MapBean main = new MapBean();
        main.prods = new ArrayList<>();

        // Symbol code, suffix and subcode2 fill prodId, settleMth and cp; subcode1 goes into
        // price, while the record supplies buySell.
        symbol1.prodId = evt.m_Symbol.getCode();
        symbol1.settleMth = evt.m_Symbol.getSuffix();
        symbol1.cp = evt.m_Symbol.getSubcode2();
        symbol1.buySell = data.buySell;
        symbol1.price = evt.m_Symbol.getSubcode1();

        main.prods.add(symbol1);

        // Quantity, prices and profit figures are copied as strings with no conversion.
        main.quantity = data.quantity;
        main.marketPrice = data.marketPrice;
        main.avgPrice = data.avgPrice;
        main.profit = data.profit;
        main.profitRate = data.profitRate;
        // Both flags are false for any other market type, and getMarket() must not return null
        // here.
        main.options = (evt.m_Symbol.getMarket().equals(SymbolCache.MarketType.Option));
        main.futures = (evt.m_Symbol.getMarket().equals(SymbolCache.MarketType.Futures));

        // Uses the current size as the key, so the first call stores at 0 and the second at 1;
        // sign is never set here and stays null.
        map.put(map.size() , main);
    }
}
