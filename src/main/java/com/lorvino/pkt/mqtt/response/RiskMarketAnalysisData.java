/*
 * Gson model for one risk-analysis row of ten string metrics, with matching key constants and a
 * reflection-based map export. The constants repeat the SerializedName values, so a caller can
 * look up convertPacketToMap results by constant; for example, map.get(DELTA) returns the delta
 * field's text.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.HashMap;

public class RiskMarketAnalysisData {

    /**
     * These names must stay equal to the SerializedName values below, or lookups through them
     * return null.
     */
    public static final String SUMGAIN = "sumgain";
    public static final String CLZGAIN_BYBALP = "clzgain_bybalp";
    public static final String CLZGAIN_BYMKT = "clzgain_bymkt";
    public static final String IDX = "idx";
    public static final String IDX_UPDN = "idx_updn";
    public static final String OPEN_DELTA = "open_delta";
    public static final String DELTA = "delta";
    public static final String GAMMA = "gamma";
    public static final String THETA = "theta";
    public static final String VEGA = "vega";


    @SerializedName("sumgain")
    @Expose
    public String sumgain;

    @SerializedName("clzgain_bybalp")
    @Expose
    public String clzgain_bybalp;

    @SerializedName("clzgain_bymkt")
    @Expose
    public String clzgain_bymkt;

    @SerializedName("idx")
    @Expose
    public String idx;

    @SerializedName("idx_updn")
    @Expose
    public String idx_updn;

    @SerializedName("open_delta")
    @Expose
    public String open_delta;

    @SerializedName("delta")
    @Expose
    public String delta;

    @SerializedName("gamma")
    @Expose
    public String gamma;

    @SerializedName("theta")
    @Expose
    public String theta;

    @SerializedName("vega")
    @Expose
    public String vega;

    // Maps each serialized field name to its value, empty when null
    public HashMap<String, String> convertPacketToMap(){
        HashMap<String, String> source = new HashMap<>();

        // getDeclaredFields also returns the static constants, but they carry no SerializedName
        // and are skipped, so only the annotated instance fields are exported, keyed by JSON name.
        for (Field f:RiskMarketAnalysisData.class.getDeclaredFields()){
            try{
                SerializedName sn = f.getAnnotation(SerializedName.class);
                if(sn != null) {
                    Object value = f.get(this);
                    source.put(sn.value(), value == null ? "" : value.toString());
                }
            }catch ( IllegalAccessException ex){
                ex.printStackTrace();
            }
        }
        return source;
    }
}
