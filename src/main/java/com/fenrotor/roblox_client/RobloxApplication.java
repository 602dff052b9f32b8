/*
 * Holds one critical-error message for the whole process and shows it as a long toast on request;
 * also logs trim-memory levels in a fixed format.
 */
package com.fenrotor.roblox_client;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

public class RobloxApplication extends Application {
	private static final String TAG = "roblox.app";

	private String mCriticalError = null;

	/**
	 * Each call replaces the earlier message, and passing null clears it.
	 */
	public void setCriticalErrorOccured(String message) {
		Log.e(TAG, "Critical error: " + message);
		mCriticalError = message;
	}

	/**
	 * Shows a recorded critical error to the user; true when there was one.
	 */
	public boolean checkShowCriticalError() {
		if (mCriticalError == null) {
			return false;
		}
		Toast.makeText(this, mCriticalError, Toast.LENGTH_LONG).show();
		return true;
	}

	public static void logTrimMemory(String tag, int level) {
		Log.w(tag, Utils.format("onTrimMemory(%d)", level));
	}
}
