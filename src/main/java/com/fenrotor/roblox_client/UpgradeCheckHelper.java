/*
 * Fetches the newest version code from the site's version address on a background thread. On the
 * UI thread it compares that code with the installed versionCode and shows an update dialog only
 * when the site's code is greater. Any failure along the way ends silently.
 */
package com.fenrotor.roblox_client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the site for the newest app version and offers the store page when this one is older.
 */
public class UpgradeCheckHelper {
	private static final String TAG = "roblox.upgrade";

	public static void checkForUpdate(final RobloxActivity activity) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				String response = HttpAgent.readUrlToString(RobloxSettings.versionUrl(), null);
				try {
					// A failed request gives null. A missing or non-integer VersionCode throws
					// JSONException and also gives null.
					return response == null ? null : new JSONObject(response).getInt("VersionCode");
				} catch (JSONException e) {
					Log.e(TAG, "Version cannot parse JSON");
					return null;
				}
			}

			@Override
			protected void onPostExecute(Integer newest) {
				int installed;
				try {
					installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					return;
				}
				// An equal or lower code, for example newest 1 against installed 1, shows nothing.
				// The finishing check keeps the dialog off an activity that is going away.
				if (newest == null || newest <= installed || activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity)
						.setIcon(R.drawable.crate)
						.setMessage(R.string.UpdateAvailable)
						.setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Opens the store listing for this package name through the market
								// URI scheme.
								activity.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + activity.getPackageName())));
							}
						})
						.setNegativeButton(R.string.Cancel, null)
						.show();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
