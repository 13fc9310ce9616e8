/*
 * Carries a quote change as an EventBase: the SymbolQuote and the set of QuoteField values passed
 * as updated, so receivers can read only those fields.
 */
package com.lorvino.event.mqtt;

import com.lorvino.core.model.SymbolQuote;
import com.lorvino.event.EventBase;

import java.util.HashSet;

public class Event_QuoteUpdate implements EventBase {
    public SymbolQuote m_Symbol;
    public HashSet<SymbolQuote.QuoteField> m_UpdateFileds;

    public Event_QuoteUpdate( SymbolQuote symbol, HashSet<SymbolQuote.QuoteField> updateFields ) {
        m_Symbol = symbol;
        m_UpdateFileds = updateFields;
    }
}
