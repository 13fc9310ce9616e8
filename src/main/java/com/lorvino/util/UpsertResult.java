package com.lorvino.util;

/**
 * Outcome of an upsert: the stored value and its change kind.
 */
public class UpsertResult<V> {
	public V value;
	public ChangeType change = ChangeType.IGNORE;
}
