package com.lorvino.common.network;

/**
 * Bus payload: whether a network is available and of which kind.
 */
public class NetworkStatus {
	public boolean m_IsAvailable;
	public NetworkState m_State;

	public NetworkStatus(boolean isAvailable, NetworkState state) {
		m_IsAvailable = isAvailable;
		m_State = state;
	}
}
