package com.lorvino.util;

/**
 * Read-only lookup of configuration string values by key.
 */
public interface ConfigSource {
	
	public String getValue(String key);
}
