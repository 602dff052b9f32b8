/*
 * Robolectric tests of single pieces against StandInSite: null results from HttpAgent, the
 * tracking and cache of ImageViewHttpLoader, and the exclusive alerts and network check in Utils.
 * setUp builds an ActivityNativeMain so views and dialogs have an activity.
 */
package com.fenrotor.roblox_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
	ActivityNativeMain main;

	@Before
	public void setUp() {
		Host.prepare();
		main = Host.build(ActivityNativeMain.class).setup().get();
	}

	@Test
	public void httpAgentAnswersNullForAFailedRequest() {
		// An address the site does not serve and a host that cannot be reached both give null.
		assertNull(HttpAgent.readUrlToString("https://www.games.example/thumbs/x", null));
		assertNull(HttpAgent.readUrlToString("https://nowhere.invalid/", null));
		// Only a username is posted, and the 2xx answer carrying MissingRequiredField in its body
		// is still returned as text.
		assertTrue(HttpAgent.readUrlToString(RobloxSettings.loginUrl(), "username=bob").contains("MissingRequiredField"));
	}

	/**
	 * Minimal TaskTracking: the test sets its current index directly, and it records the last task
	 * reported done.
	 */
	static class Tracker implements ImageViewHttpLoader.TaskTracking {
		int mIndex;
		AsyncTask mDone = null;

		public int getCurrentIndex() { return mIndex; }

		public void setDone(AsyncTask task) { mDone = task; }
	}

	@Test
	public void imageLoaderDropsAResultForAViewThatMovedOn() throws Exception {
		String url = "https://www.games.example/thumbs/7?width=20&height=10&format=png";
		Tracker tracker = new Tracker();
		tracker.mIndex = 5;
		ImageView stale = new ImageView(main);
		// get() waits for doInBackground, and idleUntil then lets onPostExecute run on the main
		// looper. Index 4 against current index 5 drops the result: no image, no done report and
		// no cache entry.
		new ImageViewHttpLoader(stale, "stale", tracker, 4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url).get();
		Host.idleUntil(() -> true);
		assertNull(stale.getDrawable());
		assertNull(tracker.mDone);
		assertNull(ImageViewHttpLoader.checkBitmapCache("stale"));

		ImageView current = new ImageView(main);
		ImageViewHttpLoader loader = new ImageViewHttpLoader(current, "current", tracker, 5);
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url).get();
		Host.idleUntil(() -> true);
		// The requested size of 20 by 10 shows up both in the view's bitmap and in the cached one.
		assertEquals(20, ((BitmapDrawable) current.getDrawable()).getBitmap().getWidth());
		assertEquals(loader, tracker.mDone);
		assertEquals(10, ImageViewHttpLoader.checkBitmapCache("current").getHeight());
	}

	@Test
	public void alertsShowOneAtATimeAndTellOfNoNetwork() {
		AlertDialog first = Utils.alertExclusively(main, R.string.LoggedOut);
		AlertDialog second = Utils.alertExclusively(main, R.string.YouMustLogin);
		// The second exclusive alert dismissed the first.
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());

		assertFalse(Utils.alertIfNetworkNotConnected(main));
		// With no active network info, the check raises NoNetwork and returns true.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(Utils.alertIfNetworkNotConnected(main));
		assertEquals(main.getString(R.string.NoNetwork), MainScreenTest.alertText());
	}
}
