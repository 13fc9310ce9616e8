package com.lorvino.fragments;

/**
 * One home tile of IndexFragment: the title and subtitle shown, the view it opens and the symbol
 * handed to that view (null for none). iconUrl is kept with the tile; the current tiles have none.
 */
class IndexItemData {
    String action;
    String subAction;
    String viewId;
    String symbolId;
    String iconUrl;

    IndexItemData(String action, String subAction, String viewId, String symbolId, String iconUrl) {
        this.action = action;
        this.subAction = subAction;
        this.viewId = viewId;
        this.symbolId = symbolId;
        this.iconUrl = iconUrl;
    }
}
