/*
 * Fixed cache key names; each constant carries the literal string that getKey returns for cache
 * lookups.
 */
package com.lorvino.common;

public enum CacheKey {
	CACHE_USER_INFO_UID("CacheUserInfo_UID"),
	CACHE_USER_IP("CacheUserIP"),
	CACHE_USER_INFO("CacheUserInfo"),
	CHECK_REMEMBER_TYPE("R_CHECK");

	private String value;
	
	CacheKey(String value){
		this.value = value;
	}
	
	public String getKey(){
		return this.value;
	}
}
