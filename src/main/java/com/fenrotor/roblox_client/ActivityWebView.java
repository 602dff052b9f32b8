/*
 * Runs the full-screen web browser. onCreate builds the views and WebView unless the application
 * reports a critical error, in which case every view field stays null and the other methods check
 * for that. onResume takes the URL from the "roblox_url" intent extra, or else from the last saved
 * URL, and loads it only if the WebView isn't already showing it. WebViewClientEmbedded intercepts
 * every navigation: links containing "/games/start?" record the placeid and send notification 3 to
 * the service, which onServiceNotification answers by launching ActivityGlView when the place id
 * matches. Other links load in place and are saved as the last URL.
 */
package com.fenrotor.roblox_client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityWebView extends RobloxActivity
{
    private static final String TAG = "webview";


    private ImageButton mGridImageButton = null;
    private TextView    mUrlBar = null;
    private LinearLayout mRobuxLayout = null;
    private LinearLayout mTicketsLayout = null;
    private TextView mRobuxBalanceTextView = null;
    private TextView mTicketsTextView = null;

    private WebView  mWebView  = null;
    private String   mWebViewUrl = null;
    /**
     * Set only by a "/games/start?" link and checked against the id that arrives in
     * onServiceNotification.
     */
    private String   mPlaceId    = null;


    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set the content based on the intermediate view.
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_webview );

        RobloxApplication robloxApplication = (RobloxApplication)this.getApplication();
        // After a critical error, no views are looked up, so onResume and onUserInfoChanged test
        // these fields for null.
        if( robloxApplication.checkShowCriticalError() )
        {
            // EMPTY. Critical error may be showing.
            Log.i(TAG, "Trying to create WebView after critcal error.");
        }

        else
        {
            mGridImageButton     = (ImageButton) findViewById(R.id.webview_grid);
            mUrlBar              = (TextView) findViewById(R.id.webview_urlbar);
            mRobuxLayout         = (LinearLayout) findViewById(R.id.webview_robux_layout);
            mTicketsLayout       = (LinearLayout) findViewById(R.id.webview_tickets_layout);
            mRobuxBalanceTextView = (TextView) findViewById(R.id.robux_balance);
            mTicketsTextView      = (TextView) findViewById(R.id.tickets_balance);

            mGridImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    goBackToShell();
                }
            });

            Utils.alertIfNetworkNotConnected(this);

            mWebView = (WebView)findViewById(R.id.web_view);

            mWebView.setWebViewClient(new WebViewClientEmbedded());
            mWebView.getSettings().setJavaScriptEnabled(true);

            mWebView.getSettings().setUserAgentString( RobloxSettings.userAgent() );
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // The URL bar and the extra overlay layout appear only in internal builds.
            mUrlBar.setVisibility(RobloxSettings.isInternalBuild() ? View.VISIBLE : View.INVISIBLE);
            if( RobloxSettings.isInternalBuild() )
            {
                InternalBuildLayout layout = new InternalBuildLayout( this );
                this.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

    }


    @Override
    protected void onResume()
    {
        // Runs before the early return, so it happens on every resume.
        Utils.killBackgroundProcesses(this);

        // No intent, or no views after a critical error.
        Intent intent = this.getIntent();
        // A null mWebView means onCreate skipped view setup because of a critical error.
        if( intent==null || mWebView==null )
        {
            super.onResume();
            return; // EARLY RETURN
        }

        String url = intent.getStringExtra("roblox_url");

        if (url == null )
        {
            // Retrieve last location for roblox browser.
            mWebViewUrl = mKeyValues.getString(WEBVIEW_URL_KEY, "");
            url = mWebViewUrl;
        }
        else
        {
            // Save out the roblox browser last seen location.
            mWebViewUrl = url;
            // getIntent returns the launching intent on every resume, so the extra is reused;
            // saving it lets a launch without the extra reopen the same page.
            writeWebViewUrl();
        }

        Utils.sendAnalytics(this, "WebView", url);

        mUrlBar.setText(url);
        String currentUrl = mWebView.getUrl();
        // Skips reloading when the WebView already shows the chosen URL, which keeps its history
        // and scroll position.
        if (currentUrl == null || ! currentUrl.equals(url))
        {
            mWebView.loadUrl(url);
        }

        super.onResume();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only key-down events are handled; everything else falls through to the superclass.
        switch( event.getAction() )
        {
            case KeyEvent.ACTION_DOWN:
                switch( keyCode )
                {
                    case KeyEvent.KEYCODE_BACK:
                        // Back steps through WebView history first, and leaves for the shell only
                        // when there is no earlier page.
                        if (mWebView != null && mWebView.canGoBack()) {
                            mWebView.goBack();
                        }
                        else
                        {
                            goBackToShell();
                        }
                        return true;  // Key handled here.
                }
            break;
        }
        return super.onKeyDown(keyCode,event);
    }


    protected void onServiceNotification( int notification, int data )
    {
        switch( notification)
        {
            // Code 3 is the same code shouldOverrideUrlLoading sends. The int data is compared as
            // text: a link with placeid=1818 gives "1818" both ways and launches, but
            // placeid=01818 parses to 1818 and is logged as a mismatch.
            case 3:
                String placeid = String.valueOf(data);

                // Make sure the request PlaceId matches what we expect and if so, launch the game.
                if (mPlaceId != null && mPlaceId.equals(placeid)) {
                    int pid = android.os.Process.myPid();
                    boolean isDebuggerAttached = android.os.Debug.isDebuggerConnected();

                    Log.i(TAG, Utils.format("Launching PlaceId:%s Pid:%d Debuger:%s",mPlaceId, pid, isDebuggerAttached ? "attached" : "none"));
                    Intent launch = new Intent(this, ActivityGlView.class);
                    // Starts the game activity in a new task and clears any activities above an
                    // existing instance of it.
                    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launch.putExtra("roblox_placeid", mPlaceId);
                    launch.putExtra("roblox_launcher_pid", pid);
                    launch.putExtra("roblox_launcher_debugger_attached", isDebuggerAttached);

                    // Go back to this Activity when done
                    launch.putExtra("roblox_back_activity", "ActivityWebView");

                    startActivity(launch);
                }

                else
                {
                    // The notification is for a different place than the one requested.
                    Log.i(TAG, Utils.format("Mismatched place ID %s != %s ",mPlaceId, placeid));
                }
            break;
        }
    }


    /**
     * Shows the balance rows only while logged in and writes the current balances into them; the
     * login state and balances come from the superclass.
     */
    public void onUserInfoChanged()
    {
        if( mRobuxLayout==null )
            return; // No views after a critical error.

        mRobuxLayout.setVisibility( mLoggedIn ? View.VISIBLE : View.INVISIBLE );
        mTicketsLayout.setVisibility( mLoggedIn ? View.VISIBLE : View.INVISIBLE );
        mRobuxBalanceTextView.setText(" "+mRobuxBalance);
        mTicketsTextView.setText(" "+mTicketsBalance);
    }


    protected void writeWebViewUrl()
    {
        SharedPreferences.Editor editor = mKeyValues.edit();
        editor.putString(WEBVIEW_URL_KEY, mWebViewUrl);
        editor.apply();
    }


    /**
     * Finishes this activity after starting the shell, so Back from the shell doesn't return here.
     */
    private void goBackToShell()
    {
        Intent intent = new Intent(this, ActivityNativeMain.class);
        startActivity(intent);
        finish();
    }


    /**
     *   shouldOverrideUrlLoading Web view client.
     */
    private class WebViewClientEmbedded extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Log.i(TAG, urlString);

            // Returning true cancels the navigation, so the current page stays when there is no
            // network.
            if (Utils.alertIfNetworkNotConnected(ActivityWebView.this))
                return true;

            RobloxApplication robloxApplication = (RobloxApplication) getApplication();
            if (robloxApplication.checkShowCriticalError()) {
                // EMPTY. Critical error may be showing.
                Log.i(TAG, "Trying to use WebView after critcal error.");
                return true;
            }

            Utils.sendAnalytics(ActivityWebView.this, "WebView", urlString);

            // Look for games/start?
            if (urlString.indexOf("/games/start?")>-1)
            {
                // Extract the placeid for LauncherService filtering in case we exit this view for another.
                Uri uriObject = Uri.parse(urlString);
                // A link without placeid yields null; parseInt then throws NumberFormatException,
                // which is caught and logged, so no notification is sent.
                mPlaceId = uriObject.getQueryParameter("placeid");

                Log.i(TAG, Utils.format("Signalling Service PlaceId:%s",mPlaceId));

                // Ask the service to prepare the place launch.
                try
                {
                    doNotifyService(3,
                            Integer.parseInt(mPlaceId));
                }
                catch (NumberFormatException e)
                {
                    Log.e(TAG, Utils.format("Bad PlaceId:%s", mPlaceId));
                }

                // Flush user data saved on disk.
                HttpAgent.flushToDisk(ActivityWebView.this.getCacheDir(), urlString);
            }

            // Other wise handle the url
            else {

                // Web view call back run on UI thread, so no additional processing required.
                mUrlBar.setText(urlString);

                // The link is loaded here by hand and true is returned, so the WebView doesn't
                // also load it.
                view.loadUrl(urlString);

                mWebViewUrl = urlString;
                writeWebViewUrl();

            }
            return true;
        }
    }

}
