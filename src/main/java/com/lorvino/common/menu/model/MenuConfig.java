/*
 * Gson target for the menu JSON; the "menu" object maps ids to items in file order.
 */
package com.lorvino.common.menu.model;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class MenuConfig {

    @SerializedName("menu")
    public LinkedHashMap<String, MenuItem> menu;

}
