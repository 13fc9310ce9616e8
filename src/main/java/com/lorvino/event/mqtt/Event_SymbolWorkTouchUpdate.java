/*
 * Carries a SymbolQuote, an OrderForm side and a price held as a string, as an EventBase; the
 * constructor stores the three references unchanged.
 */
package com.lorvino.event.mqtt;

import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.event.EventBase;

public class Event_SymbolWorkTouchUpdate implements EventBase {
    public SymbolQuote m_Symbol;
    public OrderForm.OrderSide m_BSSide;
    public String m_Price;
    public Event_SymbolWorkTouchUpdate(SymbolQuote symbol, OrderForm.OrderSide bsSide, String price) {
        m_Symbol=symbol;
        m_Price=price;
        m_BSSide=bsSide;
    }
}
