package com.lorvino.common.navigation;

/**
 * LoginGuard exposes the login-specific behaviors MainNavigator needs.
 */
public interface LoginGuard {
	/**
	 * Gated views redirect here, passing the requested ID under "ViewID".
	 */
	String getLoginTarget();

	boolean needsLogin(String viewId);

	String getDeniedTitle();
}
