package com.lorvino.common.resource;

import android.app.Application;

/**
 * Finds string resources by name.
 */
public class StringResourceLookup {

	/**
	 * Returns 0 when the application has no string resource with this name.
	 */
	public static int getResourceId(Application application, String name) {
		return application.getResources().getIdentifier(name, "string", application.getPackageName());
	}
}
