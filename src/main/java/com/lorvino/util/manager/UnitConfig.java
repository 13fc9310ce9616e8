/*
 * Gson-mapped unit configuration: for each unit name, the class to instantiate and whether one
 * instance is shared, plus a map of string settings.
 */
package com.lorvino.util.manager;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

class UnitConfig {
    @SerializedName("unit")
    public LinkedHashMap<String, UnitSpec> unit;

    @SerializedName("config")
    public LinkedHashMap<String, String> config;

    class UnitSpec {
        @SerializedName("android")
        public String className;

        @SerializedName("single")
        public boolean single;
    }
}
