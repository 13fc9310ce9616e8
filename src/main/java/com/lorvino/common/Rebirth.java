package com.lorvino.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Restarts the application: the launcher activity is started in a fresh task, the given activity
 * is finished and this process ends.
 */
public class Rebirth {

	public static void triggerRebirth(Activity activity) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
		}
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
