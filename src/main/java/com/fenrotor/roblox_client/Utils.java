/*
 * Shared helpers: locale-fixed formatting, alert dialogs with the app icon and an OK button, a
 * connectivity check and loading of a raw JSON resource. Exclusive alerts are tracked per activity
 * in a weak map, so at most one of them shows per screen and a destroyed activity's entry can be
 * collected.
 */
package com.fenrotor.roblox_client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String TAG = "roblox.utils";

	/**
	 * Keys are held weakly, so an entry here never keeps a closed screen alive.
	 */
	private static final Map<Activity, AlertDialog> sExclusiveAlerts = new WeakHashMap<Activity, AlertDialog>();

	public static String format(String format, Object... args) {
		// Locale.US keeps digits in ASCII whatever the device language, so "%d" of 12 always gives
		// "12".
		return String.format(Locale.US, format, args);
	}

	public static AlertDialog alert(Activity activity, int resId) {
		return alert(activity, activity.getString(resId));
	}

	private static AlertDialog alert(Activity activity, String message) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setIcon(R.drawable.crate)
				.setMessage(message)
				.setPositiveButton(R.string.OK, null)
				.create();
		dialog.show();
		return dialog;
	}

	// Only one of these is up at a time on a screen: a new one dismisses the last.
	public static AlertDialog alertExclusively(Activity activity, int resId) {
		// Only alerts made by this method are tracked; dialogs from alert and alertUnexpectedError
		// are never recorded or dismissed here.
		AlertDialog last = sExclusiveAlerts.get(activity);
		if (last != null) {
			last.dismiss();
		}
		AlertDialog dialog = alert(activity, resId);
		sExclusiveAlerts.put(activity, dialog);
		return dialog;
	}

	public static AlertDialog alertUnexpectedError(Activity activity, String detail) {
		Log.e(TAG, "Unexpected error: " + detail);
		// detail goes into the UnexpectedError string, so the user sees the raw reason, such as a
		// status returned by the site.
		return alert(activity, activity.getString(R.string.UnexpectedError, detail));
	}

	public static boolean alertIfNetworkNotConnected(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A missing active network gives null, which counts as offline.
		if (info != null && info.isConnected()) {
			return false;
		}
		// The alert is exclusive, so repeated offline checks do not pile up NoNetwork dialogs.
		alertExclusively(activity, R.string.NoNetwork);
		return true;
	}

	public static void killBackgroundProcesses(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(context.getPackageName());
	}

	// No analytics service here: the event is logged.
	public static void sendAnalytics(Context context, String category, String action) {
		Log.i(TAG, "Analytics: " + category + " " + action);
	}

	public static JSONObject loadJson(Context context, int rawId) throws IOException, JSONException {
		InputStream in = context.getResources().openRawResource(rawId);
		try {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// resource as one string. An empty resource gives "", which JSONObject rejects with a
			// JSONException.
			Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return new JSONObject(s.hasNext() ? s.next() : "");
		} finally {
			in.close();
		}
	}
}
