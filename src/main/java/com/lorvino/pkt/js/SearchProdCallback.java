/*
 * Holds id, name, market and cp as public strings, with no logic.
 */
package com.lorvino.pkt.js;

public class SearchProdCallback {

    public String id;
    public String name;
    public String market;
    public String cp;

}
