/*
 * Runs the login and navigation screen. On creation it fills the username and password fields from
 * saved preferences, wires up the drawer sidebar and shows the games page. The two fields swap
 * between a placeholder word and real input as focus changes. Pressing Go in the password field or
 * the login button starts LoginAsyncTask, which posts the encoded credentials and parses the JSON
 * reply on the UI thread. On success it fills in the user info and flips to the second ViewFlipper
 * child; otherwise it calls logout and shows the raw reply. mAlertDialog holds whichever dialog is
 * active, and onResume or onPostExecute cancel and clear it.
 */
package com.fenrotor.roblox_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNativeSidebar extends RobloxActivity
{
    private static final String     TAG = "roblox_client";

    /**
     * Keys into this activity's private preferences; onCreate is the only place that reads them.
     */
    private static final String		USERNAME_KEY    = "username";
    private static final String		PASSWORD_KEY    = "password";

    /**
     * Holds this activity, so the anonymous listeners and LoginAsyncTask can build dialogs, where
     * a bare this would name the inner object.
     */
    Activity mActivity;

    /**
     * Switched to child 1 only after a successful login.
     */
    ViewFlipper     mViewFlipper        = null;
    SharedPreferences	mKeyValues          = null;
    EditText		mUsernameEditText   = null;
    EditText		mPasswordEditText   = null;
    /**
     * The latest text from the login fields, refreshed on focus changes and by
     * propigateLoginKeyValues; LoginAsyncTask reads both on its background thread.
     */
    String       mUsername          = null;
    String       mPassword          = null;

    /**
     * At most one tracked dialog: set by the "more" click or by login, then cancelled and nulled
     * by onResume or by a finished login.
     */
    AlertDialog mAlertDialog = null;

    DrawerLayout mDrawer        = null;
    AnimatedExpandableListView mSidebar       = null;
    ImageView    mHamburger     = null;

    ImageView    mThumbnailUrlImageView  = null;
    TextView     mUsernameTextView       = null;
    TextView     mRobuxBalanceTextView   = null;
    TextView     mTicketsTextView        = null;
    EditText     mSearchEditText         = null;
    TextView     mMore                   = null;

    // User info.
    int		  	mUserID				 = 0;
    /**
     * User info fields are filled only from a successful login reply and are reset by logout.
     */
    String 		mThumbnailUrl		 = null;
    int			mRobuxBalance		 = 0;
    int			mTicketsBalance		 = 0;
    boolean		mIsAnyBuildersClubMember = false;

    /**
     * Caches one fragment instance per page class, so switching pages reuses the same fragment
     * instead of building a new one.
     */
    Map<Class,Fragment> mFragmentTable = null;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set the content based on the intermediate view.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_native_sidebar);

		/* Store context */
        mActivity = this;

        mViewFlipper = (ViewFlipper) findViewById( R.id.view_flipper );

        HttpAgent.onCreate(this);

        mKeyValues = this.getPreferences(MODE_PRIVATE);
        mUsernameEditText  = (EditText) findViewById(R.id.username);
        // When nothing is saved, the placeholder word is used, so the field starts out showing the
        // hint text that the focus handlers recognise and clear.
        mUsername = mKeyValues.getString(USERNAME_KEY, getResources().getString(R.string.UsernameWord));
        mUsernameEditText.setText(mUsername);

        mPasswordEditText  = (EditText) findViewById(R.id.password);
        mPassword = mKeyValues.getString(PASSWORD_KEY, getResources().getString(R.string.PasswordWord));
        mPasswordEditText.setText(mPassword);

        /* Drawers and lists */
        mDrawer  = (DrawerLayout) findViewById(R.id.sidebar_drawer);
        mSidebar = (AnimatedExpandableListView) findViewById(R.id.sidebar);
        SidebarAdapter sidebarAdapter = new SidebarAdapter(this);
        mSidebar.setAdapter(sidebarAdapter);
        mHamburger = (ImageView) findViewById(R.id.hamburger);

        mThumbnailUrlImageView = (ImageView) findViewById(R.id.thumbnail_url);
        mUsernameTextView      = (TextView)  findViewById(R.id.username_textview);
        mRobuxBalanceTextView  = (TextView)  findViewById(R.id.robux_balance);
        mTicketsTextView       = (TextView)  findViewById(R.id.tickets_balance);
        mSearchEditText        = (EditText)  findViewById(R.id.search);
        mMore                  = (TextView)  findViewById(R.id.more);


        // Save game fragment, so we do not create/destroy it.
        mFragmentTable = new HashMap<Class, Fragment>();
        // Creates and caches the games fragment first, so it is the page shown at start.
        setPageFragment(FragmentGamesPage.class);


        /*  Setup listening */
        mUsernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                onUsernameEditTextOnFocusChange(hasFocus);
            }
        });
        // Called once with false to set the starting state: input type applied and an empty field
        // replaced by the placeholder.
        onUsernameEditTextOnFocusChange(false);

        mUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if( actionId == EditorInfo.IME_ACTION_NEXT ) {
                    mPasswordEditText.requestFocus();  // Move to the password editor.
                    consumed = true;
                }
                return consumed;
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                onPasswordEditTextFocusChange(hasFocus);
            }
        });
        // Sets the starting password state: placeholder shown as plain text if the field is empty
        // or holds the placeholder, masked otherwise.
        onPasswordEditTextFocusChange(false);

        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if( actionId == EditorInfo.IME_ACTION_GO ) {
                    // Passes null because onExecuteLogin never reads its view argument.
                    onExecuteLogin(null);  // Log in now.
                    consumed = true;

                }
                return consumed;
            }
        });

        // Overriding the default expansion behavior to use animation expansion
        mSidebar.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Returning true stops the list's default expand and collapse, so only the animated
            // version runs.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                if (mSidebar.isGroupExpanded(groupPosition)) {
                    mSidebar.collapseGroupWithAnimation(groupPosition);
                } else {
                    mSidebar.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Empties the search text both when focus arrives and when it leaves.
                mSearchEditText.setText("");
            }
        });

        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if( actionId == EditorInfo.IME_ACTION_GO ) {
                    // Search is only logged, but the Go action is still consumed.
                    Log.i(TAG, "TODO: Search");
                    consumed = true;

                }
                return consumed;
            }
        });

        mHamburger.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (!mDrawer.isDrawerOpen(Gravity.LEFT))
                    mDrawer.openDrawer(Gravity.LEFT);
                else
                    mDrawer.closeDrawer(Gravity.LEFT);
            }
        });

        mMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i(TAG, "onMainImageButton:" + view.getId());
                // Inform user the universe is expanding.
                mAlertDialog = new AlertDialog.Builder(mActivity).create();
                mAlertDialog.setTitle("Opening Webpage.");
                mAlertDialog.setIcon(R.drawable.crate);
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.setCancelable(false);
                mAlertDialog.show();

                Intent launch = new Intent(ActivityNativeSidebar.this, ActivityWebView.class);
                startActivity(launch);
            }
        });

    } // onCreate.


    @Override
    protected void onPause()
    {
        super.onPause();

        HttpAgent.onPause(this.getCacheDir(), null);

    }


    @Override
    protected void onResume()
    {
        super.onResume();

        HttpAgent.onResume();

        // AlertDialog may be active from network operation when resuming.
        if( mAlertDialog!=null )
        {
            mAlertDialog.cancel();
            mAlertDialog = null;
        }
    }


    // Switch fragment for particular page.
    public void onPageSelected(String page)
    {
        // "GAMES" is matched ignoring case; every other page name opens the web view fragment,
        // which receives the name through setText. Both paths close the drawer.
        if( page.equalsIgnoreCase("GAMES"))
        {
            setPageFragment(FragmentGamesPage.class);
        }
        else
        {
            // The cast holds because the cache is keyed by class, so FragmentWebView.class always
            // maps to a FragmentWebView instance.
            FragmentWebView fragment = (FragmentWebView)setPageFragment(FragmentWebView.class);
            fragment.setText(page);
        }
        mDrawer.closeDrawer(Gravity.LEFT);
    }


    /**
     * Looks up the cached fragment for the class, or creates one through its public no-argument
     * constructor on first request and caches it. It then swaps the fragment into the
     * page_fragment container and returns it.
     */
    private Fragment  setPageFragment(Class theClass)
    {
        Fragment fragment = null;

        // Save game fragment, so we do not create/destroy it.

        fragment = mFragmentTable.get(theClass);
        if( fragment==null )
        {
            try {
                fragment = (Fragment) theClass.newInstance();
                mFragmentTable.put(theClass, fragment);
            }
            catch (Exception e)
            {
                Log.i(TAG, "setPageFragment failed");
            }
        }


        // Fragments declared in the layout file are left where they are.
        if( !fragment.isInLayout())
        {
            // Swap in the fragment unless it is part of the layout.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.page_fragment, fragment);
            // Every page switch adds a back stack entry, so Back returns to the previous page.
            ft.addToBackStack(null);
            ft.commit();
            // Runs the commit now, so the fragment is attached before the caller uses it, as in
            // onPageSelected calling setText.
            fm.executePendingTransactions();
        }

        return fragment;
    }

    // Read the login fields.
    private void propigateLoginKeyValues()
    {
        SharedPreferences.Editor editor = mKeyValues.edit();

        // Copies the current field text into mUsername and mPassword, which the login task encodes
        // and sends.
        mUsername = mUsernameEditText.getText().toString();
        mPassword = mPasswordEditText.getText().toString();

        editor.apply();
    }


    private void onUsernameEditTextOnFocusChange(boolean hasFocus)
    {
        mUsername = mUsernameEditText.getText().toString();

        // The input type is reset on every focus change: plain text with suggestions off.
        mUsernameEditText.setInputType(InputType.TYPE_CLASS_TEXT
                |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if( hasFocus )
        {
            // Clear the default help when editing.
            if( mUsername.equals(getResources().getString(R.string.UsernameWord)))
            {
                mUsernameEditText.setText("");
            }
        }
        else
        {
            // Show the help as the default value when when not editing and empty.
            if( mUsername.equals(""))
            {
                mUsernameEditText.setText(getResources().getString(R.string.UsernameWord));
            }
        }
    }


    /**
     * Keeps the password masked while focused. On losing focus, real text stays masked, while
     * empty text or the placeholder is replaced by the placeholder shown as visible text so the
     * hint is readable.
     */
    private void onPasswordEditTextFocusChange(boolean hasFocus)
    {
        mPassword = mPasswordEditText.getText().toString();

        if( hasFocus )
        {
            // Clear the default help when editing.
            if( mPassword.equals(getResources().getString(R.string.PasswordWord)))
            {
                mPasswordEditText.setText("");
            }
            // Masked while editing, even if the field starts out holding the placeholder.
            mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                    |InputType.TYPE_TEXT_VARIATION_PASSWORD
                    |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
        }
        else
        {
            // Show the help as the default value when when not editing and empty.
            if( !mPassword.equals("") && ! mPassword.equals(getResources().getString(R.string.PasswordWord)) )
            {
                mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                        |InputType.TYPE_TEXT_VARIATION_PASSWORD
                        |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
            }
            else
            {
                // For example, the user focuses the field, types nothing and leaves: the
                // placeholder word appears in plain text.
                mPasswordEditText.setText(getResources().getString(R.string.PasswordWord));
                mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                        |InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
            }
        }
    }

    /**
     * Clears the password and re-runs the focus handler with the field's real focus state, so an
     * unfocused field shows the placeholder. It then resets the user info to defaults; the
     * username and the displayed ViewFlipper child are left unchanged.
     */
    private void logout() {
        mPasswordEditText.setText("");
        onPasswordEditTextFocusChange(mPasswordEditText.hasFocus()); // hides the password
        propigateLoginKeyValues();

        // User info.
        mUserID   = 0;
        mRobuxBalance = 0;
        mTicketsBalance = 0;
        mThumbnailUrl = null;
        mIsAnyBuildersClubMember = false;
    }

    /** Click handler that does nothing. */
    public void onNop(View view)
    {
    }


    /** Click handler for playNow */
    public void onPlayNow(View view)
    {
        // Captures the field text, then only reports that the feature is not implemented.
        propigateLoginKeyValues();

        Utils.alert(this, R.string.not_implemented);
    }


    /** Click handler for rememberPasswordCheckBox */
    public void onRememberPassword(View view)
    {
        propigateLoginKeyValues();
    }

    /** Click handler for login */
    public void onExecuteLogin(View view)
    {
        // Captures the field text before the task starts, because the background thread reads
        // mUsername and mPassword.
        propigateLoginKeyValues();

        // Kept in mAlertDialog so onPostExecute or onResume can dismiss it; made uncancellable so
        // the user can't close it mid-login.
        mAlertDialog = Utils.alert(this, R.string.LoggingIn);
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setCancelable(false);
        // The thread pool lets this run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
        new LoginAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /** Click handler for signUpButton */
    public void onSignUp(View view)
    {
        propigateLoginKeyValues();

        Utils.alert(this, R.string.not_implemented);
    }



    /** Log in on the server and update the user info. */
    class LoginAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
         * order.
         */
        String mResponse = null;
        JSONObject mJson = null;

        protected void onPreExecute()
        {
            super.onPreExecute();
        }


        protected Void doInBackground(Void... args)
        {
            String username = "";
            String password = "";

            try
            {
                // Form-encodes each value, for example "a b&c" becomes "a+b%26c", so the value
                // can't break the key=value&key=value body.
                username = URLEncoder.encode(mUsername, "UTF-8");
                password = URLEncoder.encode(mPassword, "UTF-8");
            }
            catch( UnsupportedEncodingException e)
            {
                // UTF-8 should always be available.
            }

            String request = "username=%s&password=%s";
            String body = Utils.format(request, username, password);
            // A null response leaves mJson null, and onPostExecute then reports "Cannot connect".
            mResponse = HttpAgent.readUrlToString(RobloxSettings.loginUrl(),
                    body);
            Log.i(TAG, "Login: "+mResponse);

            if( mResponse!=null )
            {
                try
                {
                    // A reply that isn't valid JSON also leaves mJson null.
                    mJson = new JSONObject(mResponse);
                }
                catch (JSONException jsonException)
                {
                    Log.e(TAG, "Login cannot parse JSON.");
                }
            }

            return null;
        }


        protected void onPostExecute(Void params)
        {
            super.onPostExecute(params);

            if( mJson==null )
            {
                // If failure report the failure.
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Cannot connect");
                alertDialog.setIcon(R.drawable.crate);
                alertDialog.show();
            }
            else
            {
                boolean isOk = false;
                {
                    try
                    {
                        // A Status other than "OK", or any missing key, which makes getString or
                        // getInt throw, leaves isOk false and takes the failure path.
                        if( mJson.getString("Status").equals("OK"))
                        {
                            JSONObject userInfo = mJson.getJSONObject("UserInfo");
                            mUsername = userInfo.getString("UserName");
                            mUserID =   userInfo.getInt("UserID");
                            mRobuxBalance =  userInfo.getInt("RobuxBalance");
                            mTicketsBalance =  userInfo.getInt("TicketsBalance");
                            mIsAnyBuildersClubMember = userInfo.getBoolean("IsAnyBuildersClubMember");

                            mUsernameEditText.setText(mUsername);  // Use exact username from server.
                            // Copies the server's spelling of the username back into mUsername.
                            propigateLoginKeyValues();


                            String url = userInfo.getString("ThumbnailUrl");
                            // An empty ThumbnailUrl skips loading the image; otherwise it is
                            // fetched in the background into the thumbnail view.
                            if( url!=null && ! url.equals(""))
                            {
                                ImageViewHttpLoader imageViewHttpLoader = new ImageViewHttpLoader((ImageView) findViewById(R.id.thumbnail_url), null);
                                imageViewHttpLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                            }

                            mUsernameTextView.setText(mUsername);
                            // Each balance is shown after a leading space, for example 250 is
                            // shown as " 250".
                            mRobuxBalanceTextView.setText(" "+mRobuxBalance);
                            mTicketsTextView.setText(" "+mTicketsBalance);

                            isOk = true;
                        }
                    }
                    catch (JSONException jsonException)
                    {
                        Log.i(TAG, "Login incomplete JSON.");
                    }
                }

                // Cancel the 'Ayncing' dialog.
                mAlertDialog.cancel();
                mAlertDialog = null;

                if(isOk)
                {
                    // Show the login sidebar.
                    mViewFlipper.setDisplayedChild(1);
                }
                else
                {
                    // Clears the password and user info before the failure alert appears.
                    logout();
                    // Alert with the failed login result.

                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setTitle("Login Failed");
                    // The alert shows the server's raw response text as its message.
                    alertDialog.setMessage(mResponse);
                    alertDialog.setIcon(R.drawable.crate);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            return;
                        }
                    });
                    alertDialog.show();
                }
            }
        } //  onPostExecute()
    } // LoginAsyncTask



}
