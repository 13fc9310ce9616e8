/*
 * Supplies MainNavigator's messages, default tab, blocking and login flags, fragment instances and
 * transition animation resources.
 */
package com.lorvino.common.navigation;

import com.lorvino.fragments.BaseFragment;

/**
 * Application-level hooks used by MainNavigator.
 */
public interface NavigationDelegate {
	String getDeniedMessage();

	String getDefaultTab();

	boolean isNavigationBlocked();

	boolean isLoginRequired();

	void showMessage(String message, boolean isError);

	BaseFragment createFragment(String fragmentName);

	int getAnimationRes(String animationKey);
}
