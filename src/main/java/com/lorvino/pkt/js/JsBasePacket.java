package com.lorvino.pkt.js;

import com.lorvino.core.service.TradeDispatcher;

public interface JsBasePacket {
     /**
     * Get js action (refer to TradeDispatcher.JsAction)
     */
    TradeDispatcher.JsAction getJsAction();
}
