/*
 * Shows the sign-up form, prefilled from the shared "prefs" store, and posts the username and
 * password to the site's sign-up address on a background task. A blocking dialog stays up while
 * the request runs. onPostExecute closes it, then either raises an alert or hands the parsed JSON
 * to the callbacks. The host must call setSignUpCallbacks before the buttons are used, because
 * Cancel and a successful sign-up both call mCallbacks.
 */
package com.fenrotor.roblox_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSignUp extends Fragment {
	private static final String TAG = "roblox.signup";

	/**
	 * Implemented by the host: cancel for the Cancel button, and Ok with the whole response object
	 * once its Status is "OK".
	 */
	public interface SignUpCallbacks {
		void onFragmentSignUpCancel();
		void onFragmentSignUpOk(JSONObject response);
	}

	private SignUpCallbacks mCallbacks = null;
	private EditText mUsernameEditText = null;
	private EditText mPasswordEditText = null;
	/**
	 * The "logging in" dialog shown while a SignUpAsyncTask runs; that task's onPostExecute
	 * cancels it and clears the field.
	 */
	private AlertDialog mAlertDialog = null;

	public void setSignUpCallbacks(SignUpCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

		// Filled with what was typed on the main screen.
		SharedPreferences keyValues = getActivity().getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
		mUsernameEditText = (EditText) view.findViewById(R.id.signup_username);
		// A missing key leaves the field empty.
		mUsernameEditText.setText(keyValues.getString(RobloxActivity.USERNAME_KEY, ""));
		mPasswordEditText = (EditText) view.findViewById(R.id.signup_password);
		mPasswordEditText.setText(keyValues.getString(RobloxActivity.PASSWORD_KEY, ""));

		view.findViewById(R.id.signup_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSignUpOk();
			}
		});
		view.findViewById(R.id.signup_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCallbacks.onFragmentSignUpCancel();
			}
		});
		return view;
	}

	private void onSignUpOk() {
		String username = mUsernameEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();

		// The username is checked first, so with both fields empty only the username alert shows;
		// alertExclusively replaces any earlier exclusive alert on this activity.
		if (username.isEmpty()) {
			Utils.alertExclusively(getActivity(), R.string.NoSignupUsernameError);
		} else if (password.isEmpty()) {
			Utils.alertExclusively(getActivity(), R.string.NoSignupPasswordError);
		} else {
			// THREAD_POOL_EXECUTOR lets the request run beside other AsyncTasks instead of queuing
			// behind them on the default serial executor.
			new SignUpAsyncTask(username, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			mAlertDialog = Utils.alert(getActivity(), R.string.LoggingIn);
			// Neither an outside touch nor Back can close it; only the task's onPostExecute does.
			mAlertDialog.setCanceledOnTouchOutside(false);
			mAlertDialog.setCancelable(false);
		}
	}

	class SignUpAsyncTask extends AsyncTask<Void, Void, Void> {
		String mUsername;
		String mPassword;
		String mResponse = null;
		JSONObject mJson = null;

		SignUpAsyncTask(String username, String password) {
			mUsername = username;
			mPassword = password;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Each field is form-encoded, for example "a b&c" becomes "a+b%26c", so characters
				// such as & or = cannot split the body into extra fields.
				String body = Utils.format("username=%s&password=%s",
						URLEncoder.encode(mUsername, "UTF-8"), URLEncoder.encode(mPassword, "UTF-8"));
				mResponse = HttpAgent.readUrlToString(RobloxSettings.signUpUrl(), body);
				Log.i(TAG, "Sign up: " + mResponse);
				// A null response means the request failed. mJson stays null then, or when parsing
				// fails, and onPostExecute tells the two cases apart through mResponse.
				if (mResponse != null) {
					mJson = new JSONObject(mResponse);
				}
			} catch (UnsupportedEncodingException e) {
				// The OS doesn't support UTF-8?  Very odd.
			} catch (JSONException e) {
				// Unparseable response; handled in onPostExecute.
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mAlertDialog.cancel();
			mAlertDialog = null;

			// The fragment may have been detached while the request ran. The dialog is still
			// closed first, but no alert is raised without an activity.
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			if (mResponse == null) {
				// A failed request gets the no-network alert when the device is offline, and the
				// generic error otherwise.
				if (!Utils.alertIfNetworkNotConnected(activity)) {
					Utils.alertUnexpectedError(activity, "Sign up cannot get response");
				}
			} else if (mJson == null) {
				Utils.alertUnexpectedError(activity, "Sign up cannot parse JSON");
			} else {
				// optString gives "" when Status is missing, and that empty text then becomes the
				// error detail.
				String status = mJson.optString("Status");
				if (status.equals("OK")) {
					mCallbacks.onFragmentSignUpOk(mJson);
				} else {
					Utils.alertUnexpectedError(activity, status);
				}
			}
		}
	}
}
