package com.lorvino.common.network;

/**
 * Kind of the active network connection.
 */
public enum NetworkState {
	NONE,
	WIFI,
	MOBILE,
	OTHER
}
