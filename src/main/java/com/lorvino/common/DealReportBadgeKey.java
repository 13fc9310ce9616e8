/*
 * Builds a per-user key by appending the user id to the constant's prefix.
 */
package com.lorvino.common;

public enum DealReportBadgeKey {
	DEAL_REPORT_BADGE_HAVE_READ_TIME_BY_USER("DEAL_REPORT_BADGE_BY_USER_");
	private String str;
	DealReportBadgeKey(String str){
		this.str = str;
	}
	
	public String keyFor(String uid) {
		return this.str + uid;
	};
}
