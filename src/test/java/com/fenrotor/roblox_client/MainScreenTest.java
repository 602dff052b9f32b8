/*
 * Robolectric tests of the main screen against StandInSite: login and its error alerts,
 * remembering the password, guest play, menu navigation, search, logout, refresh on resume and the
 * update prompt. Each test builds a fresh ActivityNativeMain after Host.prepare. tearDown resets
 * the site's newest version code and restarts it, because some tests stop the site or raise that
 * code.
 */
package com.fenrotor.roblox_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	ActivityController<ActivityNativeMain> controller;
	ActivityNativeMain main;

	@Before
	public void setUp() {
		Host.prepare();
		controller = Host.build(ActivityNativeMain.class).setup();
		main = controller.get();
	}

	@After
	public void tearDown() {
		// Restarting after the reset means a test that called StandInSite.stop does not leave the
		// next one without a server.
		StandInSite.newestVersionCode = 1;
		StandInSite.start();
	}

	/**
	 * Null when no dialog has been shown yet; otherwise the message of the newest AlertDialog,
	 * whether exclusive or not.
	 */
	static String alertText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static void login(ActivityNativeMain main, String username, String password) throws Exception {
		main.mUsernameEditText.setText(username);
		main.mPasswordEditText.setText(password);
		// IME_ACTION_GO on the password field starts the login as the keyboard's Go key would.
		// idleUntil then waits for the login dialog to be cleared, which happens on every outcome,
		// so callers check the result themselves.
		main.mPasswordEditText.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertTrue(Host.idleUntil(() -> main.mAlertDialog == null));
	}

	/**
	 * The same store and mode the screens read and write, so tests can inspect or seed saved
	 * values.
	 */
	SharedPreferences prefs() {
		return main.getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void loginShowsUserBalancesAndThumbnail() throws Exception {
		login(main, "ALICE", "wonderland1");
		// The shown name is in lower case, although it was typed in capitals.
		assertEquals("alice", text(R.id.username_textview));
		// Balances are shown with a leading space before the number.
		assertEquals(" 120", text(R.id.robux_balance));
		assertEquals(" 35", text(R.id.tickets_balance));
		// After login, both flippers show child 1.
		assertEquals(1, main.mSidebarViewFlipper.getDisplayedChild());
		assertEquals(1, main.mViewFlipper.getDisplayedChild());
		ImageView thumbnail = main.mThumbnailUrlImageView;
		// The thumbnail loads asynchronously, so the test waits until a bitmap 110 pixels wide is
		// in place.
		assertTrue(Host.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 110));
	}

	@Test
	public void loginErrorsEachGiveTheirAlert() throws Exception {
		// onExecuteLogin with a null view checks the fields before any request: an empty username
		// first, then an empty password.
		main.mUsernameEditText.setText("");
		main.onExecuteLogin(null);
		assertEquals(main.getString(R.string.NoSignupUsernameError), alertText());
		main.mUsernameEditText.setText("alice");
		main.onExecuteLogin(null);
		assertEquals(main.getString(R.string.NoSignupPasswordError), alertText());

		// The errors come in this order: an unknown user, a user who needs external login, three
		// wrong passwords each reported as invalid, then the right password refused because of too
		// many attempts.
		login(main, "nobody", "x");
		assertEquals(main.getString(R.string.InvalidUsernameOrPw), alertText());
		login(main, "carol", "pending33");
		assertEquals(main.getString(R.string.NeedsExternalLogin), alertText());
		for (int i = 0; i < 3; i++) {
			login(main, "bob", "wrong");
			assertEquals(main.getString(R.string.InvalidUsernameOrPw), alertText());
		}
		login(main, "bob", "secret22");
		assertEquals(main.getString(R.string.TooManyAttempts), alertText());

		// With the site stopped there is no response, yet the test network still counts as
		// connected, so the generic error shows instead of NoNetwork.
		StandInSite.stop();
		login(main, "alice", "wonderland1");
		assertEquals(main.getString(R.string.UnexpectedError, "Login cannot get response"), alertText());
		assertFalse(main.mLoggedIn);
	}

	@Test
	public void rememberPasswordKeepsOrDropsIt() {
		main.mUsernameEditText.setText("alice");
		main.mPasswordEditText.setText("wonderland1");
		// Checking the box saves the typed password at once, not only at login.
		main.mRememberPasswordCheckBox.performClick();
		assertEquals("wonderland1", prefs().getString(RobloxActivity.PASSWORD_KEY, null));
		// A new activity on the same preferences restores the username, the password and the
		// checked box.
		controller.pause().stop().destroy();
		main = Host.build(ActivityNativeMain.class).setup().get();
		assertEquals("alice", main.mUsernameEditText.getText().toString());
		assertEquals("wonderland1", main.mPasswordEditText.getText().toString());
		assertTrue(main.mRememberPasswordCheckBox.isChecked());
		main.mRememberPasswordCheckBox.performClick();
		// Unchecking removes the saved password but keeps the username.
		assertNull(prefs().getString(RobloxActivity.PASSWORD_KEY, null));
		assertEquals("alice", prefs().getString(RobloxActivity.USERNAME_KEY, null));
	}

	@Test
	public void playNowShowsTheMenuAsAGuest() throws Exception {
		login(main, "alice", "wonderland1");
		// Play now leaves the logged-in state even after a login, showing the menu with sidebar
		// child 0.
		main.onPlayNow(null);
		assertFalse(main.mLoggedIn);
		assertEquals(0, main.mSidebarViewFlipper.getDisplayedChild());
		assertEquals(1, main.mViewFlipper.getDisplayedChild());
	}

	@Test
	public void menuButtonsOpenTheirPagesAndNeedALoginButGames() throws Exception {
		// As a guest, every page except games raises YouMustLogin and starts nothing, while games
		// opens its address in the roblox_url extra.
		main.onPlayNow(null);
		main.findViewById(R.id.catalog).performClick();
		assertEquals(main.getString(R.string.YouMustLogin), alertText());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.games).performClick();
		assertEquals(RobloxSettings.gamesUrl(), shadowOf(main).getNextStartedActivity().getStringExtra("roblox_url"));

		login(main, "alice", "wonderland1");
		int[] ids = { R.id.builders_club, R.id.catalog, R.id.profile, R.id.inventory, R.id.messages };
		String[] urls = { RobloxSettings.buildersClubUrl(), RobloxSettings.catalogUrl(), RobloxSettings.profileUrl(),
				RobloxSettings.inventoryUrl(), RobloxSettings.messagesUrl() };
		// Each menu id and its address are matched by position in the two arrays.
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(ActivityWebView.class.getName(), intent.getComponent().getClassName());
			assertEquals(urls[i], intent.getStringExtra("roblox_url"));
		}
	}

	@Test
	public void searchOpensTheEncodedSearchUrl() {
		main.mSearchEditText.setText("sword & shield");
		main.mSearchEditText.onEditorAction(EditorInfo.IME_ACTION_GO);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Form-encoding turns the space into "+" and "&" into "%26" before searchGamesUrl appends
		// the text.
		assertEquals(RobloxSettings.searchGamesUrl("sword+%26+shield"), intent.getStringExtra("roblox_url"));
	}

	@Test
	public void logoutEndsTheSessionOnTheSiteToo() throws Exception {
		login(main, "alice", "wonderland1");
		// A response starting with "{" shows the site still answers user info for this session's
		// cookies.
		assertTrue(HttpAgent.readUrlToString(RobloxSettings.userInfoUrl(), null).startsWith("{"));
		main.mLogoutImageView.performClick();
		// Logout clears the logged-in flag, both flippers and the password field at once. The site
		// session ends later, so the last check waits for user info to stop returning JSON.
		assertFalse(prefs().getBoolean(RobloxActivity.LOGGED_IN_KEY, true));
		assertEquals(0, main.mViewFlipper.getDisplayedChild());
		assertEquals(0, main.mSidebarViewFlipper.getDisplayedChild());
		assertEquals("", main.mPasswordEditText.getText().toString());
		assertTrue(Host.idleUntil(() -> !HttpAgent.readUrlToString(RobloxSettings.userInfoUrl(), null).startsWith("{")));
	}

	@Test
	public void resumeRefreshesBalancesOrLogsOutAGoneSession() throws Exception {
		login(main, "alice", "wonderland1");
		// A balance of 1 is saved. Resume shows it from preferences first, and then the refreshed
		// value from the site replaces it.
		prefs().edit().putInt(RobloxActivity.ROBUX_KEY, 1).commit();
		controller.pause().resume();
		assertEquals(" 1", text(R.id.robux_balance));
		assertTrue(Host.idleUntil(() -> text(R.id.robux_balance).equals(" 120")));

		// After the restart the saved session is no longer accepted, so the next resume logs out
		// and alerts LoggedOut.
		StandInSite.stop();
		StandInSite.start();
		controller.pause().resume();
		assertTrue(Host.idleUntil(() -> !main.mLoggedIn));
		assertEquals(main.getString(R.string.LoggedOut), alertText());
		assertEquals(0, main.mSidebarViewFlipper.getDisplayedChild());
	}

	@Test
	public void anOlderVersionGetsTheUpdateAlert() throws Exception {
		// The first screen, built in setUp with newest version 1, shows no alert once its tasks
		// finish.
		assertTrue(Host.idleUntil(() -> true));
		assertNull(alertText());

		// With newest code 2 above the installed one, a second screen offers the update, and
		// pressing Update opens the store page for this package.
		StandInSite.newestVersionCode = 2;
		ActivityNativeMain second = Host.build(ActivityNativeMain.class).setup().get();
		assertTrue(Host.idleUntil(() -> alertText() != null));
		assertEquals(second.getString(R.string.UpdateAvailable), alertText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> shadowOf(second).peekNextStartedActivity() != null));
		assertEquals("market://details?id=com.fenrotor.roblox_client",
				shadowOf(second).getNextStartedActivity().getDataString());
	}
}
