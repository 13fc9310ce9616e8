/*
 * Holds trigger, prodId and price as public strings, with no logic.
 */
package com.lorvino.pkt.js;

public class TickTableCallback {

    public String trigger;
    public String prodId;
    public String price;

}
