/*
 * Prefixes for per-user history keys, to which keyFor appends the uid. HISTORY_STOCK and
 * HISTORY_WARRANT produce identical keys.
 */
package com.lorvino.common;

public enum HistoryKey {
	 HISTORY_OUT_BOARD_FUTURES("OB_FUT_HIS_"),
	 HISTORY_FUTURE("FUT_HIS_"),
	 HISTORY_STOCK("STK_HIS_"),
	 HISTORY_WARRANT("STK_HIS_"),
	 HISTORY_OPTION("OPT_HIS_"),
	 HISTORY_STRATEGY_OPTION("OPT2_HIS_");
	 
	private String str;
	HistoryKey(String str){
		this.str = str;
	} 
	public String keyFor(String uid){
		return str + uid;
	}
}
