/*
 * Stores incoming messages through the application's FileManager, choosing the store and key from
 * the message's file mode and appId prefix. LAST keeps one latest value per key and ALL appends
 * entries with a separator. DP030 under LAST, and DP00 in the main process, refresh a stored
 * update time and clear cached symbol data when that time changes. Exceptions are caught and
 * logged rather than thrown to the caller.
 */
package com.lorvino.mqtt;

import app.core.MasterApplication;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;
import com.lorvino.pkt.mqtt.response.ServiceResponseData;
import com.lorvino.pkt.mqtt.response.SymbolInfo;
import com.lorvino.pkt.mqtt.response.SymbolInfoUpdatePacket;
import com.lorvino.util.DebugLog;
import com.lorvino.util.FileManager;

import org.json.JSONObject;

public class MqttCacheWriter implements MqttMessageHandler {
    public static final String logTag = "com.lorvino.mqtt.c";
    private final FileManager fileManager;

    /**
     * The FileManager is fetched once from the application singleton, so that instance must exist
     * before a writer is built.
     */
    public MqttCacheWriter() {
        fileManager = BaseApplication.getInstance().getFileManager();
    }

    @Override
    public void handle(MQMessage msg, ResponseBasePacket responseBasePacket) {
        MQMessage.FileMode fileMode = msg.fileMode;
        // A null fileMode writes nothing and only logs an error with the message text.
        if (fileMode != null) {
            try {
                if (fileMode == MQMessage.FileMode.LAST) {
                    // 只保留前幾碼相同 Key 中最後一封下行電文存於 Cache
                    if (msg.appId.startsWith("QT")) {
                        // An appId such as QT1 enters the QT branch but is dropped, because only
                        // QT2 and QT3 prefixes are written, all under the shared key QT.
                        if (msg.appId.startsWith("QT2") || msg.appId.startsWith("QT3")) {
                            fileManager.writeCommonRotateData(msg.date, "QT", msg.body);
                        }
                    } else if (msg.appId.startsWith("TR")) {
                        if (msg.appId.startsWith("TR2") || msg.appId.startsWith("TR3")) {
                            fileManager.writeCommonRotateData(msg.date, "TR", msg.body);
                        }
                    } else if (msg.appId.startsWith("T4")) {
                        // T44D is accepted alongside T42 and T43, and every other T4 id is
                        // dropped.
                        if (msg.appId.startsWith("T42") || msg.appId.startsWith("T43") || msg.appId.startsWith("T44D")) {
                            fileManager.writeCommonRotateData(msg.date, "T4", msg.body);
                        }
                    } else if (msg.appId.startsWith("DP")) {
                        if (msg.appId.startsWith("DP02")) {
                            fileManager.writeCommonRotateData(msg.date, "DP02", msg.body);
                        } else if (msg.appId.startsWith("DP01")) {
                            try {// 商品資訊最新下行訊息
                                if (responseBasePacket != null) {
                                    // The cast expects the DP01 packet to be a
                                    // SymbolInfoUpdatePacket. Any other type throws, and the inner
                                    // catch only prints the stack trace.
                                    SymbolInfoUpdatePacket symbolInfoUpdatePacket = (SymbolInfoUpdatePacket) responseBasePacket;
                                    if (symbolInfoUpdatePacket.serviceResponse != null) {
                                        ServiceResponseData<SymbolInfo, Object> response = symbolInfoUpdatePacket.serviceResponse;
                                        String responseCode = response.code;
                                        // Only the codes 00-000 and 00-200 with a non-null body
                                        // reach saveSymbolInfo, which gets both the parsed body
                                        // and the body string.
                                        if ("00-000".equals(responseCode)
                                                || "00-200".equals(responseCode)) {

                                            if (response.body != null) {
                                                ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().saveSymbolInfo(response.body, msg.body);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (msg.appId.startsWith("DP030")) {
                            // The time comes from serviceResponse.body.dp_datetime. A missing key
                            // throws, and the outer catch handles it before anything is written.
                            JSONObject json = new JSONObject(msg.body);
                            String updateTime = json.getJSONObject("serviceResponse").getJSONObject("body").getString("dp_datetime");
                            String dp030UpdateTime = fileManager.readPersistenceData("DP030");
                            // A null or different stored time triggers the refresh, while a repeat
                            // of the same time leaves DP02 and the symbol cache untouched.
                            if (dp030UpdateTime == null || !updateTime.equals(dp030UpdateTime)) {
                                // 更新 DP030 持久檔
                                fileManager.writePersistenceData("DP030", updateTime);
                                // remove cached DP02 data
                                fileManager.removeCommonRotateValueByKey("DP02");
                                //通知 SymbolInfo Cache update
                                ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().clearSymbolInfoCache();
                            }
                            // Logged whether or not the cache was actually cleared.
                            DebugLog.info(logTag, "SymbolInfo cache clear,轉檔更新.... : ", msg.appId, ", msg : ", msg.msg);
                        }
                    } else if (msg.appId.startsWith("NT00")) {
                        // 若下行資料為緊急公告，則判斷本地緊急公告最後訊息時間，僅保留時間較晚者
                        String sendTime = new JSONObject(msg.body).getString("sendTime");
                        String lastMsgTime = fileManager.readCommonRotateData("LastEmergencyDateTime");
                        // Times compare as strings, so the later one wins only when both share one
                        // fixed-width layout, e.g. "10:05" > "09:59".
                        if (lastMsgTime == null || (sendTime.compareTo(lastMsgTime) > 0)) {
                            fileManager.writeCommonRotateData(msg.date, "LastEmergencyDateTime", sendTime);
                        }
                    } else {
                        // Any other prefix is cached in the private store under its full appId.
                        fileManager.writePrivateRotateData(msg.date, msg.appId, msg.body);
                    }
                } else if (fileMode == MQMessage.FileMode.ALL) {
                    // 保留所有 Key 相同的下行訊息，附加存入檔案
                    DebugLog.info(logTag, "Keep All data for key : ", msg.appId, ", msg : ", msg.msg);
                    // MAPP001500 appends only messages newer than the stored
                    // LastStrategyMsgDateTime, so older or equal times are skipped.
                    if (msg.appId.equals("MAPP001500")) {
                        String longTime = new JSONObject(msg.body).getString("longTime");
                        String lastMsgTime = fileManager.readPrivateRotateData("LastStrategyMsgDateTime");
                        if (lastMsgTime == null || (longTime.compareTo(lastMsgTime) > 0)) {
                            String appId = msg.appId;
                            // Entries are joined with the _@@_ separator, and readers must split
                            // on the same token.
                            fileManager.writePrivateRotateAppendData(msg.date, appId, msg.body, "_@@_");
                            // The marker is written after the append, so an exception during the
                            // append leaves the old time in place.
                            fileManager.writePrivateRotateData(msg.date, "LastStrategyMsgDateTime", longTime);
                        }
                    } else if (msg.appId.startsWith("TR00")) {
                        String longTime = new JSONObject(msg.body).getString("longTime");
                        String lastMsgTime = fileManager.readPrivateRotateData("LastTurnoverReportDateTime");
                        if (lastMsgTime == null || (longTime.compareTo(lastMsgTime) > 0)) {
                            // Every TR00-prefixed id is appended under the single key TR00, so
                            // TR001 and TR002 share one entry.
                            String appId = "TR00";
                            fileManager.writePrivateRotateAppendData(msg.date, appId, msg.body, "_@@_");
                            fileManager.writePrivateRotateData(msg.date, "LastTurnoverReportDateTime", longTime);
                        }
                    } else {
                        String appId = msg.appId;
                        fileManager.writePrivateRotateAppendData(msg.date, appId, msg.body, "_@@_");
                    }
                } else if (BaseApplication.getInstance().isMainProcess() && msg.appId.startsWith("DP00")) {
                    //  特殊流程 - DP00 轉檔資料下行
                    JSONObject json = new JSONObject(msg.body);
                    // Unlike DP030, the time sits at the top level of the body. This branch runs
                    // only in the main process and only for modes other than LAST or ALL.
                    String updateTime = json.getString("dp_datetime");
                    String dp030UpdateTime = fileManager.readPersistenceData("DP030");
                    if (dp030UpdateTime == null || !updateTime.equals(dp030UpdateTime)) {
                        // 更新持久檔
                        fileManager.writePersistenceData("DP030", updateTime);
                        // remove cached DP02 data
                        fileManager.removeCommonRotateValueByKey("DP02");
                        ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().clearSymbolInfoCache();
                    }
                    DebugLog.info(logTag, "SymbolInfo cache clear,轉檔更新.... : ", msg.appId, ", msg : ", msg.msg);
                }
                // 不處理
                else {
                    DebugLog.info(logTag, "NONE write data for key : ", msg.appId, ", msg : ", msg.msg);
                }
            } catch (Exception e) {
                // JSON parse errors and FileManager failures are handled alike here, so a bad
                // message does not pass an exception to the caller.
                DebugLog.errorWithCause(logTag, e, "WRITE file Error! MSG: " + e.getMessage());
            }
        } else {
            DebugLog.error(logTag, "INCOME msg Parser Error! MSG: " + msg.msg);
        }
    }
}
