/*
 * Tests ActivityWebView. The URL passed as roblox_url is loaded, shown in the URL bar and kept in
 * mKeyValues under webview_url, so a later start without a URL loads it again. Robolectric's
 * WebView loads nothing, so the checks read the shadow's last loaded URL and call the
 * WebViewClient by hand. Login state comes from logging in on ActivityNativeMain through
 * MainScreenTest.login, and it outlives that activity.
 */
package com.fenrotor.roblox_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	static final String PAGE = "https://www.games.example/catalog";

	@Before
	public void setUp() {
		Host.prepare();
	}

	ActivityController<ActivityWebView> open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWebView.class);
		// Without the extra, the activity falls back to the URL it saved last.
		if (url != null) {
			intent.putExtra("roblox_url", url);
		}
		return Host.build(ActivityWebView.class, intent).setup();
	}

	static WebView webView(ActivityWebView activity) {
		return (WebView) activity.findViewById(R.id.web_view);
	}

	static void click(ActivityWebView activity, String url) {
		// True means the app's client takes the link itself instead of leaving it to the WebView.
		assertTrue(shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url));
	}

	@Test
	public void loadsTheUrlSavesItAndClicksStayInTheApp() {
		ActivityWebView web = open(PAGE).get();
		assertEquals(PAGE, shadowOf(webView(web)).getLastLoadedUrl());
		assertEquals(PAGE, ((TextView) web.findViewById(R.id.webview_urlbar)).getText().toString());

		ActivityWebView again = open(null).get();
		assertEquals(PAGE, shadowOf(webView(again)).getLastLoadedUrl());

		String link = "https://www.games.example/user?id=1";
		click(again, link);
		assertEquals(link, shadowOf(webView(again)).getLastLoadedUrl());
		assertEquals(link, ((TextView) again.findViewById(R.id.webview_urlbar)).getText().toString());
		// A third activity reads the clicked link back as the saved URL.
		assertEquals(link, open(null).get().mKeyValues.getString("webview_url", null));
	}

	@Test
	public void balancesShowOnlyWhenLoggedIn() throws Exception {
		// Before any login the balances are hidden.
		assertEquals(View.INVISIBLE, open(PAGE).get().findViewById(R.id.webview_robux_layout).getVisibility());
		MainScreenTest.login(Host.build(ActivityNativeMain.class).setup().get(), "alice", "wonderland1");
		ActivityWebView web = open(PAGE).get();
		assertEquals(View.VISIBLE, web.findViewById(R.id.webview_robux_layout).getVisibility());
		assertEquals(View.VISIBLE, web.findViewById(R.id.webview_tickets_layout).getVisibility());
		assertEquals(" 120", ((TextView) web.findViewById(R.id.robux_balance)).getText().toString());
	}

	@Test
	public void backAndGridReturnToTheMainScreen() {
		ActivityWebView web = open(PAGE).get();
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityNativeMain.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());

		ActivityWebView other = open(PAGE).get();
		other.findViewById(R.id.webview_grid).performClick();
		assertEquals(ActivityNativeMain.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());

		((RobloxApplication) RuntimeEnvironment.getApplication()).setCriticalErrorOccured("sidebar_json");
		ActivityWebView empty = open(PAGE).get();
		assertNull(webView(empty).getUrl());
		empty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityNativeMain.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pagesOpenSignedInAndTheSessionIsSaved() throws Exception {
		ActivityNativeMain main = Host.build(ActivityNativeMain.class).setup().get();
		MainScreenTest.login(main, "alice", "wonderland1");
		ActivityController<ActivityWebView> web = open(PAGE);
		// Logging in puts the SiteSession cookie into the WebView's cookie store for the games
		// site, so pages open signed in. pause then writes the cookies to a file named cookies in
		// the cache folder.
		assertTrue(CookieManager.getInstance().getCookie(RobloxSettings.gamesUrl()).contains("SiteSession="));
		web.pause();
		String saved = new String(Files.readAllBytes(new File(web.get().getCacheDir(), "cookies").toPath()));
		assertTrue(saved.contains("SiteSession"));
	}

	@Test
	public void aGameLinkLaunchesThatPlaceOnly() throws Exception {
		ActivityWebView web = open(PAGE).get();
		click(web, "https://www.games.example/games/start?placeid=1818");
		// The launch can come after a delay, so the test idles until something has been started.
		assertTrue(Host.idleUntil(() -> shadowOf(web).peekNextStartedActivity() != null));
		Intent launch = shadowOf(web).getNextStartedActivity();
		assertEquals(ActivityGlView.class.getName(), launch.getComponent().getClassName());
		assertEquals("1818", launch.getStringExtra("roblox_placeid"));
		// The extras tell ActivityGlView which place to start and which activity to return to.
		assertEquals("ActivityWebView", launch.getStringExtra("roblox_back_activity"));

		// A service notice with these arguments, sent after the launch, starts nothing and does
		// not finish the page.
		web.doNotifyService(3, 77);
		Host.idleUntil(() -> true);
		assertNull(shadowOf(web).getNextStartedActivity());
		assertFalse(web.isFinishing());

		// A non-numeric place id is still taken by the client but launches no game.
		click(web, "https://www.games.example/games/start?placeid=abc");
		Host.idleUntil(() -> true);
		assertNull(shadowOf(web).getNextStartedActivity());
	}
}
