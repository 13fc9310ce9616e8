package com.lorvino.pkt.ajax;

import com.lorvino.pkt.mqtt.response.TouchPriceUpdate;

/**
 * 新入觸價委託條件
 */
public class CreateTouchPriceCondPaket extends TouchPriceUpdate {

}
