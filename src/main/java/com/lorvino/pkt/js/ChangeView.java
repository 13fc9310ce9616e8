/*
 * Holds a view id plus a list of key/value string parameters; the parameter class is a non-static
 * inner class, so code that creates one needs an enclosing ChangeView instance.
 */
package com.lorvino.pkt.js;

import java.util.ArrayList;

public class ChangeView {
    public String viewId;
    public ArrayList<ChangeViewParam> param;

    public class ChangeViewParam {
        public String key;
        public String value;
    }
}
