/*
 * Kinds of change an upsert reports; IGNORE is the default.
 */
package com.lorvino.util;

public enum ChangeType {
	REFRESH, 
	INSERT, 
	DELETE, 
	UPDATE,
	REPLACE, 
	IGNORE,
	CLEAR
}
