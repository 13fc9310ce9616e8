/*
 * Carries a single SymbolCache.MarketType value as an EventBase, stored by its only constructor.
 */
package com.lorvino.event.mqtt;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.event.EventBase;

public class Event_DealOrderUpdate implements EventBase {
    public SymbolCache.MarketType m_MarketKind;

    public Event_DealOrderUpdate(SymbolCache.MarketType kind) {


        m_MarketKind = kind;
    }
}
