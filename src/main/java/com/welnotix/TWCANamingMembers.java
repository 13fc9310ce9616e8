/*
 * Loads the native library only until one load succeeds for this instance; getM2 is native and
 * needs that library loaded before it is called.
 */
package com.welnotix;

public class TWCANamingMembers {
	boolean loaded = false;

	public void loadNativeLibrary() {
		if (loaded) {
			return;
		}
		try {
			System.loadLibrary("namingmenbers");
			loaded = true;
		} catch (Exception e) {
			String full_err_mesg = "";
			full_err_mesg = "load Exception," + e.getMessage();
		}
	}

	public native String getM2();

}
