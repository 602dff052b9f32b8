/*
 * Keeps the signed-in user's profile in shared preferences and refreshes it from the server for
 * subclasses to display. onCreate binds the Play billing service and loads the stored fields. Each
 * onResume reloads them, notifies subclasses through onUserInfoChanged and, when logged in, starts
 * UserInfoAsyncTask. A JSON reply goes through onLogin, which copies the fields, persists them and
 * notifies again. A non-JSON reply or a missing field ends in onLogout, which clears session
 * fields, persists, notifies and runs LogoutAsyncTask.
 */
package com.fenrotor.roblox_client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

public class RobloxActivity extends RobloxServiceActivity {
	protected static final String TAG = "RobloxActivity";

	/**
	 * Null until onServiceConnected runs and again after a disconnect, so it must be checked
	 * before each use.
	 */
	IInAppBillingService mBillingService = null;
	ServiceConnection mBillingServiceConn = null;

	SharedPreferences mKeyValues = null;

	/**
	 * Preference keys shared by readLoginKeyValues and writeLoginKeyValues; WEBVIEW_URL_KEY is
	 * only read, in onPause.
	 */
	protected static final String USERNAME_KEY = "username";
	protected static final String PASSWORD_KEY = "password";
	protected static final String PASSWORD_CHECKBOX_KEY = "password_checkbox";
	protected static final String LOGGED_IN_KEY = "logged_in";
	protected static final String THUMBNAIL_KEY = "thumbnail";
	protected static final String ROBUX_KEY = "robux";
	protected static final String TICKETS_KEY = "tickets";
	protected static final String BUILDERS_CLUB_KEY = "builders_club";
	protected static final String WEBVIEW_URL_KEY = "webview_url";

	String mUsername = null;
	String mPassword = null;
	boolean mRememberPassword = false;
	boolean mLoggedIn = false;

	String mThumbnailUrl = null;
	int mRobuxBalance = 0;
	int mTicketsBalance = 0;
	boolean mIsAnyBuildersClubMember = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBillingServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBillingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBillingService = IInAppBillingService.Stub.asInterface(service);
			}
		};
		// bindService rejects implicit service intents on Android 5.0 and later, so the target
		// package is set explicitly.
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billingIntent.setPackage("com.android.vending");
		bindService(billingIntent, mBillingServiceConn, Context.BIND_AUTO_CREATE);

		HttpAgent.onCreate(this);

		// Must be assigned before readLoginKeyValues and before onPause, both of which dereference
		// mKeyValues.
		mKeyValues = getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
		readLoginKeyValues();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// An empty string when no URL has been stored.
		String url = mKeyValues.getString(WEBVIEW_URL_KEY, "");
		HttpAgent.onPause(this.getCacheDir(), url);

		// After a pause getIntent returns null until onNewIntent supplies a new intent, so an
		// intent is not handled again on resume.
		setIntent(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		HttpAgent.onResume();

		// Populate all user info before starting the async task, so the UI has something, if it wants it, while
		// the async task waits.
		readLoginKeyValues();

		onUserInfoChanged();

		startUserInfoUpdate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBillingService != null) {
			unbindService(mBillingServiceConn);
		}
	}

	public void onNewIntent(Intent intent) {
		// Stored first so later getIntent calls, including those in onResume, see this intent
		// rather than the launching one.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		RobloxApplication.logTrimMemory(TAG, level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		Log.w(TAG, "onLowMemory()");
	}

	protected void readLoginKeyValues() {
		mUsername = mKeyValues.getString(USERNAME_KEY, "");
		mPassword = mKeyValues.getString(PASSWORD_KEY, "");
		mRememberPassword = mKeyValues.getBoolean(PASSWORD_CHECKBOX_KEY, false);
		mLoggedIn = mKeyValues.getBoolean(LOGGED_IN_KEY, false);
		mThumbnailUrl = mKeyValues.getString(THUMBNAIL_KEY, "");
		// The -1 default marks a balance that was never stored, distinct from the 0 that onLogout
		// writes.
		mRobuxBalance = mKeyValues.getInt(ROBUX_KEY, -1);
		mTicketsBalance = mKeyValues.getInt(TICKETS_KEY, -1);
		mIsAnyBuildersClubMember = mKeyValues.getBoolean(BUILDERS_CLUB_KEY, false);
	}

	protected void writeLoginKeyValues() {
		SharedPreferences.Editor editor = mKeyValues.edit();
		editor.putString(USERNAME_KEY, mUsername);
		// The password is persisted only when the checkbox is set; with mRememberPassword false
		// and mPassword "abc", PASSWORD_KEY ends up absent.
		if (mRememberPassword) {
			editor.putString(PASSWORD_KEY, mPassword);
		} else {
			editor.remove(PASSWORD_KEY);
		}
		editor.putBoolean(PASSWORD_CHECKBOX_KEY, mRememberPassword);
		editor.putBoolean(LOGGED_IN_KEY, mLoggedIn);
		editor.putString(THUMBNAIL_KEY, mThumbnailUrl);
		editor.putInt(ROBUX_KEY, mRobuxBalance);
		editor.putInt(TICKETS_KEY, mTicketsBalance);
		editor.putBoolean(BUILDERS_CLUB_KEY, mIsAnyBuildersClubMember);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	/**
	 * Empty hook for subclasses to refresh their UI from the fields; called after each read in
	 * onResume, each successful login and each logout.
	 */
	protected void onUserInfoChanged() {
	}

	protected boolean onLogin(JSONObject json) {
		boolean success = true;
		try {
			// Accepts either {"UserInfo": {...}} or the same fields at the top level.
			JSONObject userInfo = json.optJSONObject("UserInfo");
			if (userInfo == null) {
				// Fall back to reading the fields from the top-level object.
				userInfo = json;
			}
			// Each get throws if its key is missing or mistyped, so a reply lacking ThumbnailUrl
			// leaves the earlier fields overwritten and then ends in onLogout.
			mUsername = userInfo.getString("UserName");
			mRobuxBalance = userInfo.getInt("RobuxBalance");
			mTicketsBalance = userInfo.getInt("TicketsBalance");
			mIsAnyBuildersClubMember = userInfo.getBoolean("IsAnyBuildersClubMember");
			mThumbnailUrl = userInfo.getString("ThumbnailUrl");
			mLoggedIn = true;
			writeLoginKeyValues();
			onUserInfoChanged();
		} catch (JSONException ex) {
			Utils.alertUnexpectedError(this, "Missing User Info");
			onLogout();
			success = false;
		}
		return success;
	}

	protected void onLogout() {
		// Username and the remember-password flag are kept; balances, thumbnail, password and
		// login state are reset before persisting.
		mRobuxBalance = 0;
		mTicketsBalance = 0;
		mThumbnailUrl = null;
		mIsAnyBuildersClubMember = false;
		mPassword = "";
		mLoggedIn = false;
		writeLoginKeyValues();

		onUserInfoChanged();

		// Local state is already cleared before the request, so a failed server logout only
		// produces an alert.
		new LogoutAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {
		String mResponse = null;

		@Override
		protected Void doInBackground(Void... params) {
			// A null result means the request failed, which onPostExecute reports.
			mResponse = HttpAgent.readUrlToString(RobloxSettings.logoutUrl(), "");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.i(TAG, "Logout: " + mResponse);
			if (mResponse == null) {
				// The generic error alert appears only when alertIfNetworkNotConnected returns
				// false.
				if (!Utils.alertIfNetworkNotConnected(RobloxActivity.this)) {
					Utils.alertUnexpectedError(RobloxActivity.this, "LogoutAsyncTask failed");
				}
			}
		}
	}

	protected void startUserInfoUpdate() {
		// While logged out no request is made, so onResume only shows the stored values.
		if (mLoggedIn) {
			new UserInfoAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class UserInfoAsyncTask extends AsyncTask<Void, Void, Void> {
		String mResponse = null;
		JSONObject mJson = null;

		@Override
		protected Void doInBackground(Void... params) {
			// Parsing happens on the worker thread; onPostExecute reads both fields afterwards on
			// the main thread.
			mResponse = HttpAgent.readUrlToString(RobloxSettings.userInfoUrl(), null);
			if (mResponse != null) {
				try {
					mJson = new JSONObject(mResponse);
				} catch (JSONException ex) {
					// Not JSON.  We'll sort out what to do with mResponse in onPostExecute.
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Null response means the request failed; the other branches handle a non-JSON body
			// and JSON that onLogin accepts or rejects.
			if (mResponse == null) {
				if (!Utils.alertIfNetworkNotConnected(RobloxActivity.this)) {
					Utils.alertUnexpectedError(RobloxActivity.this, "UserInfoAsyncTask failed");
				}
			} else if (mJson == null) {
				// Any non-JSON response is treated as an invalid session.
				onLogout();
				Utils.alertExclusively(RobloxActivity.this, R.string.LoggedOut);
			} else if (onLogin(mJson)) {
				Utils.sendAnalytics(RobloxActivity.this, "UserInfoAsyncTask", "OK");
				onUserInfoChanged();
			} else {
				// Reached when onLogin failed; it has already alerted and logged out, and the raw
				// response is shown as well.
				Utils.alertUnexpectedError(RobloxActivity.this, mResponse);
			}
		}
	}
}
