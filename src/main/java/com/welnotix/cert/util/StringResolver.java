/*
 * Looks up string resources by name at run time and keeps each resolved id in a static map, so
 * later lookups skip getIdentifier.
 */
package com.welnotix.cert.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;

public class StringResolver {
	private static final HashMap<String, Integer> cache = new HashMap<>();

	public static String getString(Context context, String strName) {
		return context.getString(getResourceId(context, strName));
	}

	public static String getFormattedString(Context context, String strName, Object... formatArgs) {
		return context.getString(getResourceId(context, strName), formatArgs);
	}

	private static int getResourceId(Context context, String strName) {
		Integer resId = cache.get(strName);
		if (null == resId) {
			resId = context.getResources().getIdentifier(strName, "string", context.getPackageName());
			// getIdentifier returns 0 for an unknown name. That case throws and is not cached, so
			// the next call looks it up again.
			if (resId == 0)
				throw new Resources.NotFoundException("String resource name " + strName);
			cache.put(strName, resId);
		}
		return resId;
	}
}
