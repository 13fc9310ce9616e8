/*
 * Holds the latest TouchPriceData for one touch price order together with the SymbolQuote it
 * refers to. update first asks isConsistentWith whether the incoming data carries anything newer,
 * and if not returns false and changes nothing. Otherwise it resolves the SymbolQuote once through
 * the TradeDispatcher module, stores the first data object as it arrives, and on later updates
 * copies over only the status fields. The getters read the stored data directly, so they need a
 * successful update beforehand.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.TouchPriceData;

import org.apache.commons.lang3.ObjectUtils;

public class TouchPrice {
    private SymbolQuote symbolQuote;
    private TouchPriceData data;

    /**
     * True when the incoming data carries nothing newer. Empty incoming fields are ignored, and a
     * differing touTag counts only when the stored one is empty or it is numerically larger. Non-numeric tags make
     * Long.parseLong throw.
     */
    public boolean isConsistentWith(TouchPriceData data) {
        boolean result = true;
        // With no stored data the check fails, so the first update is always applied.
        if (this.data == null) result = false;
        else if (!TextUtils.isEmpty(data.seqNo) && !data.seqNo.equals(this.data.seqNo)) result = false;
        else if (!TextUtils.isEmpty(data.touTag) && !data.touTag.equals(this.data.touTag) &&
                (TextUtils.isEmpty(this.data.touTag) || Long.parseLong(data.touTag) > Long.parseLong(this.data.touTag))) result = false;
        else if (!TextUtils.isEmpty(data.errMsg) && !data.errMsg.equals(this.data.errMsg)) result = false;
        else if (!TextUtils.isEmpty(data.sysTime) && !data.sysTime.equals(this.data.sysTime)) result = false;
        return result;
    }

    public String getAccountNo() {
        return data.actNo;
    }

    public OrderForm.OrderSide getSide() {
        return OrderForm.OrderSide.fromCode(data.bs);
    }

    public String getChannel() {
        return data.channel;
    }

    public TouchPriceData getData() {
        return ObjectUtils.clone(this.data);
    }

    public String getQryMatch() {
        return data.qryMatch;
    }

    public String getQry() {
        return data.qry;
    }

    public SymbolQuote getSymbolQuote() {
        return symbolQuote;
    }

    public String getKey() {
        return data.key;
    }

    public String getTouchPriceValue() {
        return data.touPrice;
    }

    /**
     * Only touTag values "1" and "0" count as active; any other tag, including an empty or null
     * one, is inactive.
     */
    public boolean isActive() {
        return "1".equals(data.touTag) || "0".equals(data.touTag);
    }

    public boolean update(TouchPriceData data) {
        boolean changed;
        // A true result from isConsistentWith means nothing newer arrived, so the packet is
        // dropped and false returned.
        changed = isConsistentWith(data);
        if (changed) return false;

        // The quote is resolved only on the first accepted update; later data never changes it.
        if (symbolQuote == null) {
            TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
            // A cp that OptionType does not recognise marks a futures contract looked up by prodId
            // and comym; otherwise the option subscription is asked with prodId, stkprice, cp and
            // comym.
            if (SymbolQuote.OptionType.fromCode(data.cp) == null) {
                symbolQuote = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(data.prodId, data.comym);
            } else {
                symbolQuote = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(data.prodId, data.stkprice, data.cp, data.comym);
            }
        }

        if (this.data == null) {
            this.data = data;
        } else {
            this.data.seqNo = data.seqNo;
            this.data.touTag = data.touTag;
            this.data.touTagName = data.touTagName;
            this.data.sysTime = data.sysTime;
            if (!TextUtils.isEmpty(data.errMsg)) {
                this.data.errMsg = data.errMsg;
            }
        }


        String qry = getQry();
        String qryMatch = getQryMatch();
        try {
            if (!TextUtils.isEmpty(qry) && !TextUtils.isEmpty(qryMatch)) {
                long result = Long.parseLong(qry) - Long.parseLong(qryMatch);
                String.valueOf(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // true tells the caller that the stored data changed.
        return true;
    }
}
