/*
 * Carries an inventory update as an EventBase: the SymbolQuote, account, update time and two
 * InventoryData values.
 */
package com.lorvino.event.mqtt;

import com.lorvino.core.model.SymbolQuote;
import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.InventoryData;

public class Event_InventoryUpdate implements EventBase {
    public SymbolQuote m_Symbol;
    public InventoryData m_Inventory1, m_Inventory2;
    public String m_Account, m_Time;

    /**
     * t0 is stored in m_Inventory1 and t1 in m_Inventory2, and uptime is stored as m_Time.
     */
    public Event_InventoryUpdate(SymbolQuote symbol, String account, String uptime, InventoryData t0, InventoryData t1){
        m_Symbol=symbol;
        m_Time=uptime;
        m_Account=account;
        m_Inventory1=t0;
        m_Inventory2=t1;

    }
}
