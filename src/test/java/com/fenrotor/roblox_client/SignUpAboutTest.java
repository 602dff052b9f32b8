/*
 * Drives ActivityNativeMain's sign-up fragment and About page against StandInSite, which holds
 * accounts in memory for as long as it runs. signUp fills the main screen's username field, opens
 * the fragment and checks that the name was copied into it. It then sets the password, presses OK
 * and returns the fragment's view so a test can press Cancel afterwards.
 */
package com.fenrotor.roblox_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpAboutTest {
	ActivityNativeMain main;

	@Before
	public void setUp() {
		Host.prepare();
		main = Host.build(ActivityNativeMain.class).setup().get();
	}

	View signUp(String username, String password) {
		main.mUsernameEditText.setText(username);
		main.onSignUp(null);
		View view = main.mFragmentSignUp.getView();
		assertEquals(username, ((EditText) view.findViewById(R.id.signup_username)).getText().toString());
		((EditText) view.findViewById(R.id.signup_password)).setText(password);
		view.findViewById(R.id.signup_ok).performClick();
		return view;
	}

	@Test
	public void signUpLogsInTheNewUser() throws Exception {
		// StandInSite.start does nothing while the server runs, so accounts made earlier in the
		// same run remain. The suffix of up to five digits keeps this name apart from them.
		String name = "newcomer" + System.nanoTime() % 100000;
		signUp(name, "fresh44");
		assertTrue(Host.idleUntil(() -> main.mLoggedIn));
		assertFalse(main.mFragmentSignUp.isAdded());
		assertEquals(name, ((TextView) main.findViewById(R.id.username_textview)).getText().toString());
		assertTrue(StandInSite.hasAccount(name));
	}

	@Test
	public void signUpErrorsAndCancel() throws Exception {
		signUp("alice", "again1");
		assertTrue(Host.idleUntil(() -> MainScreenTest.alertText() != null));
		// alice already has an account, so the site answers UsernameTaken, which the app puts into
		// its UnexpectedError message.
		assertEquals(main.getString(R.string.UnexpectedError, "UsernameTaken"), MainScreenTest.alertText());
		assertFalse(main.mLoggedIn);

		View view = signUp("someone", "");
		// No wait comes before this check, so the app catches the empty password itself, at once.
		assertEquals(main.getString(R.string.NoSignupPasswordError), MainScreenTest.alertText());
		view.findViewById(R.id.signup_cancel).performClick();
		assertFalse(main.mFragmentSignUp.isAdded());
		assertFalse(StandInSite.hasAccount("someone"));
	}

	@Test
	public void aboutShowsTheVersionAndBackReturns() throws Exception {
		main.onAbout(null);
		// With a condition that is always true, the looper is idled once and the call returns.
		Host.idleUntil(() -> true);
		assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.about_version)).getText().toString());
		// Back as the framework does it (Robolectric's Activity only finishes): pop the back stack.
		assertTrue(main.getFragmentManager().popBackStackImmediate());
		Host.idleUntil(() -> true);
		assertNull(main.findViewById(R.id.about_version));
		assertTrue(main.findViewById(R.id.view_flipper).isShown());
	}
}
