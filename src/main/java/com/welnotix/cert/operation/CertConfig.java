/*
 * Holds process-wide settings read from string resources named tmc_setting_*, filled by load and
 * read through get. load reads the values only on its first call. Until then the getters return
 * null, 0 and false.
 */
package com.welnotix.cert.operation;

import android.content.Context;

import com.welnotix.cert.util.StringResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * cert 設定
 */
public class CertConfig {

    private static final Logger LOG = LoggerFactory.getLogger(CertConfig.class);

    /**
     * singleton
     */
    private static CertConfig INSTANCE = new CertConfig();

    /**
     * Device Type
     */
    private String deviceType;
    /**
     * com No
     */
    private String comNo;
    /**
     * Web 序號
     */
    private long webSn;
    /**
     * 金鑰長度
     */
    private int keyLength;
    /**
     * 是否使用 agent gateway
     */
    private boolean agentGateway;
    /**
     * 是否已經讀取設定了
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);

    private CertConfig() {
    }

    public static CertConfig get() {
        return INSTANCE;
    }

    /**
     * 初始化
     *
     * @param context android Context
     */
    public static void load(Context context) {
        // getAndSet marks the settings as loaded before reading them, so a failed parse is never
        // retried and only the first context's resources are used.
        if (!INSTANCE.loaded.getAndSet(true)) {
            INSTANCE.deviceType = StringResolver.getString(context, "tmc_setting_device_type");
            INSTANCE.comNo = StringResolver.getString(context, "tmc_setting_com_no");
            try {
                // The three parsed values are read in order inside one try. If web sn fails to
                // parse, key length and agent gateway keep 0 and false, while device type and com
                // no are already set. Boolean.valueOf gives true only for "true" in any letter
                // case.
                INSTANCE.webSn = Long.valueOf(StringResolver.getString(context, "tmc_setting_web_sn"));
                INSTANCE.keyLength = Integer.valueOf(StringResolver.getString(context, "tmc_setting_key_length"));
                INSTANCE.agentGateway = Boolean.valueOf(StringResolver.getString(context, "tmc_setting_agent_gateway"));
            } catch (Exception e) {
                LOG.error("error loading resources", e);
            }
        }
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getComNo() {
        return comNo;
    }

    public long getWebSn() {
        return webSn;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public boolean isAgentGateway() {
        return agentGateway;
    }

}
