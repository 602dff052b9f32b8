/*
 * Runs the native home screen: a login form, a sidebar that shows either sign-up/login buttons or
 * the user's name, thumbnail and balances, and buttons and search that open pages in
 * ActivityWebView. Two ViewFlippers carry the state: onUserInfoChanged switches both to child 1
 * when the inherited login state says logged in, and logout returns them to child 0. Login copies
 * the form into inherited fields, saves them, runs LoginAsyncTask on the thread pool behind a
 * non-cancelable dialog, and maps the JSON "Status" to onLogin or an alert. Sign-up runs in
 * FragmentSignUp, whose success callback removes the fragment and reuses onLogin.
 */
package com.fenrotor.roblox_client;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNativeMain
    extends RobloxActivity
    implements FragmentSignUp.SignUpCallbacks
{
    private final static String TAG = "roblox.nativemain";

    /**
     * Child 0 holds the login form; child 1 is shown after login or "play now".
     */
    ViewFlipper mViewFlipper = null;
    FragmentSignUp mFragmentSignUp = null;
    EditText mUsernameEditText = null;
    EditText mPasswordEditText = null;
    CheckBox mRememberPasswordCheckBox = null;
    /**
     * Non-null only while a LoginAsyncTask is running; its onPostExecute cancels and clears it.
     */
    AlertDialog mAlertDialog = null;

    /**
     * Takes focus in hideKeyboard so the text fields lose it.
     */
    View mFocusableView = null;

    ViewFlipper mSidebarViewFlipper = null;
    ImageView mThumbnailUrlImageView = null;
    TextView mUsernameTextView = null;
    TextView mRobuxBalanceTextView = null;
    TextView mTicketsTextView = null;
    EditText mSearchEditText = null;
    ImageView mLogoutImageView = null;
    Button mSidebarSignUp = null;
    Button mSidebarLogin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_native_main);

	mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
	mUsernameEditText = (EditText) findViewById(R.id.username);
	// Prefills the form from the inherited saved credentials.
	mUsernameEditText.setText(mUsername);
	mPasswordEditText = (EditText) findViewById(R.id.password);
	mPasswordEditText.setText(mPassword);
	mRememberPasswordCheckBox = (CheckBox) findViewById(R.id.remember_password);
	mRememberPasswordCheckBox.setChecked(mRememberPassword);
	mFocusableView = findViewById(R.id.focusable_view);

	mSidebarViewFlipper = (ViewFlipper) findViewById(R.id.sidebar_flipper);
	mThumbnailUrlImageView = (ImageView) findViewById(R.id.thumbnail_url);
	mUsernameTextView = (TextView) findViewById(R.id.username_textview);
	mRobuxBalanceTextView = (TextView) findViewById(R.id.robux_balance);
	mTicketsTextView = (TextView) findViewById(R.id.tickets_balance);
	mSearchEditText = (EditText) findViewById(R.id.search);
	mLogoutImageView = (ImageView) findViewById(R.id.logout);
	mSidebarSignUp = (Button) findViewById(R.id.sidebar_sign_up);
	mSidebarLogin = (Button) findViewById(R.id.sidebar_login);

	UpgradeCheckHelper.checkForUpdate(this);

	// The default image stays unless onUserInfoChanged finds a logged-in user with a non-empty
	// thumbnail URL.
	mThumbnailUrlImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_thumbnail));

	mUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		    boolean handled = false;

		    if (actionId == EditorInfo.IME_ACTION_NEXT) {
			mPasswordEditText.requestFocus();
			handled = true;
		    }

		    return handled;
		}
	    });

	mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		    boolean handled = false;

		    // The keyboard's Go action on the password field logs in the same way as the login
		    // button; the null view is ignored.
		    if (actionId == EditorInfo.IME_ACTION_GO) {
			onExecuteLogin(null);
			handled = true;
		    }

		    return handled;
		}
	    });

	mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		    boolean handled = false;

		    if (actionId == EditorInfo.IME_ACTION_GO) {
			String t = "";

			try {
			    // Example: "sword fight" becomes "sword+fight"; if encoding throws, t stays "" and
			    // the search runs with an empty term.
			    t = URLEncoder.encode(v.getText().toString(), "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
			    // The OS doesn't support UTF-8?  Very odd.
			}

			// Launch an activity to go search:
			Intent intent = new Intent(ActivityNativeMain.this, ActivityWebView.class);
			intent.putExtra("roblox_url", RobloxSettings.searchGamesUrl(t));
			// Tells ActivityWebView which activity Back should lead to.
			intent.putExtra("roblox_back_activity", "ActivityNativeMain");
			startActivity(intent);

			handled = true;
		    }

		    return handled;
		}
	    });

	mLogoutImageView.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    // After the logout, both flippers go back to child 0 so the login form shows.
		    ActivityNativeMain.this.onLogout();
		    mViewFlipper.setDisplayedChild(0);
		    mSidebarViewFlipper.setDisplayedChild(0);
		}
	    });

	mSidebarSignUp.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    mViewFlipper.setDisplayedChild(0);
		    // Moves the main flipper to the login form first, so the sign-up fragment opens over
		    // that state.
		    ActivityNativeMain.this.onSignUp(null);
		}
	    });

	mSidebarLogin.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    mViewFlipper.setDisplayedChild(0);
		}
	    });

	// Brings the views in line with the inherited login state as soon as the activity starts.
	onUserInfoChanged();
    }

    @Override
    protected void onResume()
    {
	super.onResume();

	Utils.killBackgroundProcesses(ActivityNativeMain.this);
    }

    @Override
    public void onUserInfoChanged()
    {
	if (mLoggedIn) {
	    mUsernameEditText.setText(mUsername);
	    // A null or empty URL starts no load, leaving the current image.
	    if (mThumbnailUrl != null && !mThumbnailUrl.equals("")) {
		ImageViewHttpLoader i = new ImageViewHttpLoader((ImageView) findViewById(R.id.thumbnail_url), null);
		i.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mThumbnailUrl);
	    }


	    mUsernameTextView.setText(mUsername);
	    // The leading space separates the number from its label, e.g. a balance of 25 shows as "
	    // 25".
	    mRobuxBalanceTextView.setText(" " + mRobuxBalance);
	    mTicketsTextView.setText(" " + mTicketsBalance);

	    mSidebarViewFlipper.setDisplayedChild(1);
	    mViewFlipper.setDisplayedChild(1);
	}
	else {
	    // Logged out, only the sidebar is reset; the main flipper keeps its child, so the "play
	    // now" view stays visible.
	    mSidebarViewFlipper.setDisplayedChild(0);
	}

	hideKeyboard();
    }

    public void hideKeyboard()
    {
	// Restore focus to an unimportant view
	mFocusableView.requestFocus();

	// Focus is moved first, so getCurrentFocus returns the unimportant view whose window token is
	// used below.
	InputMethodManager inputManager = (InputMethodManager)
	    getSystemService(Context.INPUT_METHOD_SERVICE); 
 
	// Hide the soft keyboard
	inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
	    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onFragmentSignUpCancel()
    {
	FragmentManager fm = getFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.remove(mFragmentSignUp);
	ft.commit();
	// Runs the removal at once, so onFragmentSignUpOk calls onLogin only after the fragment is
	// gone.
	fm.executePendingTransactions();
    }

    @Override
    public void onFragmentSignUpOk(JSONObject response)
    {
	onFragmentSignUpCancel();

	// Now it is much like logging in
	onLogin(response);
    }

    private void propigateLoginKeyValues()
    {
	// Must run before LoginAsyncTask starts, since the background thread reads mUsername and
	// mPassword.
	mUsername = mUsernameEditText.getText().toString();
	mPassword = mPasswordEditText.getText().toString();
	mRememberPassword = mRememberPasswordCheckBox.isChecked();

	// Persists the values just copied, including the remember-password choice.
	writeLoginKeyValues();
    }

    @Override
    protected void onLogout() {
	super.onLogout();

	Utils.sendAnalytics(this, "ActivityNativeMain", "logout");

	// Clear the password field
	mPasswordEditText.setText("");
    }

    /**
     * Click handler that deliberately consumes a tap with no effect.
     */
    public void onNop(View view)
    {
	// Purposefully do nothing.
    }

    public void onPlayNow(View view)
    {
        // Logs out any current user first, so "play now" always continues without an account.
        if (mLoggedIn) {
            onLogout();
        }

        mSidebarViewFlipper.setDisplayedChild(0);
        mViewFlipper.setDisplayedChild(1);

        hideKeyboard();

	Utils.sendAnalytics(this, "ActivityNativeMain", "playNow");
    }

    public void onRememberPassword(View view)
    {
	// Store the login credentials right away
	propigateLoginKeyValues();
    }

    public void onExecuteLogin(View ignored)
    {
	propigateLoginKeyValues();

	// Checks run in order: an empty username alerts about that alone, even when the password is
	// also empty.
	if (mUsername.isEmpty()) {
	    Utils.alertExclusively(this, R.string.NoSignupUsernameError);
	}
	else if (mPassword.isEmpty()) {
	    Utils.alertExclusively(this, R.string.NoSignupPasswordError);
	}
	else {
	    // The dialog is shown right after the start; onPostExecute runs later on the UI thread, so
	    // the dialog exists when it is cancelled.
	    LoginAsyncTask lat = new LoginAsyncTask();
	    lat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	    mAlertDialog = Utils.alert(this, R.string.LoggingIn);
	    // Neither Back nor an outside tap can dismiss it while the request runs.
	    mAlertDialog.setCanceledOnTouchOutside(false);
	    mAlertDialog.setCancelable(false);
	    mAlertDialog.show();
	}
    }

    public void onSignUp(View view)
    {
	// Saves what was typed so it is kept while the fragment covers the form.
	propigateLoginKeyValues();

	// TODO: Check for other instances of this fragment first

	FragmentSignUp f = new FragmentSignUp();
	f.setSignUpCallbacks(this);
	mFragmentSignUp = f;

	FragmentManager fm = getFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.replace(R.id.activity_root, f);
	// Back pops this transaction and removes the fragment.
	ft.addToBackStack(null);
	ft.commit();
	fm.executePendingTransactions();

	Utils.sendAnalytics(this, "ActivityNativeMain", "signup");
    }

    public void onAbout(View view)
    {
	// TODO: Check if other instances of this fragment are already open

	FragmentAbout f = new FragmentAbout();

	FragmentManager fm = getFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.replace(R.id.activity_root, f);
	ft.addToBackStack(null);
	// Unlike onSignUp, pending transactions are not executed, so the fragment appears
	// asynchronously.
	ft.commit();

	Utils.sendAnalytics(this, "ActivityNativeMain", "about");
    }

    /**
     * Maps a section button's id to its site URL; any other id returns null.
     */
    private String getUrl(View view) {
	String url = null;
	switch (view.getId()) {
	case R.id.games: url = RobloxSettings.gamesUrl(); break;
	case R.id.builders_club: url = RobloxSettings.buildersClubUrl(); break;
	case R.id.catalog: url = RobloxSettings.catalogUrl(); break;
	case R.id.profile: url = RobloxSettings.profileUrl(); break;
	case R.id.inventory: url = RobloxSettings.inventoryUrl(); break;
	case R.id.messages: url = RobloxSettings.messagesUrl(); break;
	}
	return url;
    }

    public void onMainImageButton(View view)
    {
	String url = getUrl(view);

	// Games is open to everyone; every other section needs login. Example: tapping profile while
	// logged out logs the profile URL under "MainImageButtonNotLoggedIn" and shows an alert.
	if (!mLoggedIn && view.getId() != R.id.games) {
	    Utils.sendAnalytics(this, "MainImageButtonNotLoggedIn", url);

	    Utils.alertExclusively(this, R.string.YouMustLogin);
	}
	else {
	    Utils.sendAnalytics(this, "ActivityNativeMain", url);

	    Intent intent = new Intent(this, ActivityWebView.class);
	    intent.putExtra("roblox_url", url);
	    intent.putExtra("roblox_back_activity", "ActivityNativeMain");
	    startActivity(intent);
	}
    }

    /**
     * Inner class that reads the activity's credentials and reports back through its alerts,
     * onLogin and mAlertDialog.
     */
    class LoginAsyncTask
	extends AsyncTask<Void, Void, Void>
    {
	/**
	 * Null means no response arrived; a non-null response with mJson still null means it did not
	 * parse.
	 */
	String mResponse = null;
	JSONObject mJson = null;

	@Override
	protected Void doInBackground(Void... params)
	{
	    String encodedUsername = "";
	    String encodedPassword = "";

	    try {
		encodedUsername = URLEncoder.encode(mUsername, "UTF-8");
		encodedPassword = URLEncoder.encode(mPassword, "UTF-8");
	    }
	    catch (UnsupportedEncodingException e) {
		// The OS doesn't support UTF-8?  Very odd.
	    }
	    // Sends the URL-encoded form body, e.g. a password "a&b" goes as "a%26b" so it cannot
	    // split the fields.
	    mResponse = HttpAgent.readUrlToString(RobloxSettings.loginUrl(), Utils.format("username=%s&password=%s", encodedUsername, encodedPassword));
	    Log.i(TAG, "Login: " + mResponse);
	    if (mResponse != null) {
		try {
		    mJson = new JSONObject(mResponse);
		}
		catch (JSONException e) {
		    // Unparseable response; handled in onPostExecute.
		}
	    }

	    return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
	    super.onPostExecute(result);

	    // When the network-check alert reports nothing, a generic "no response" error is shown
	    // instead.
	    if (mResponse == null) {
		if (!Utils.alertIfNetworkNotConnected(ActivityNativeMain.this)) {
		    Utils.alertUnexpectedError(ActivityNativeMain.this, "Login cannot get response");
		}
	    }
	    else if (mJson == null) {
		Utils.alertUnexpectedError(ActivityNativeMain.this, "Login cannot parse JSON");
	    }
	    else {
		try {
		    // A missing "Status" key throws and ends in the "incomplete JSON" alert.
		    String status = mJson.getString("Status");

		    if (status.equals("OK")) {
                        // Analytics is sent only when onLogin reports success.
                        if (onLogin(mJson)) {
                            Utils.sendAnalytics(ActivityNativeMain.this, "LoginAsyncTask", "OK");
                        }
		    }
		    else if (
			status.equals("InvalidUsername") ||
			status.equals("InvalidPassword") ||
			status.equals("MissingRequiredField")
			) {
			Utils.alertExclusively(ActivityNativeMain.this, R.string.InvalidUsernameOrPw);
		    }
		    else if (
			status.equals("SuccessfulLoginFloodcheck") ||
			status.equals("FailedLoginFloodcheck") ||
			status.equals("FailedLoginPerUserFloodcheck")
			) {
			Utils.alertExclusively(ActivityNativeMain.this, R.string.TooManyAttempts);
		    }
		    else if (status.equals("AccountNotApproved")) {
			Utils.alertExclusively(ActivityNativeMain.this, R.string.NeedsExternalLogin);
		    }
		    else {
			// Any unlisted status is shown raw as an unexpected error.
			Utils.alertUnexpectedError(ActivityNativeMain.this, status);
		    }
		}
		catch (JSONException e) {
		    Utils.alertUnexpectedError(ActivityNativeMain.this, "Login incomplete JSON");
		}
	    }

	    // Runs on every path, so the blocking dialog always closes.
	    mAlertDialog.cancel();
	    mAlertDialog = null;
	}
    }
}
