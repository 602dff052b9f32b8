/*
 * The host's part of a start under Robolectric: the stand-in site runs, RobloxService's binder is
 * handed to bindService (Robolectric hands out none by itself), and the main looper is run while
 * the app's background work finishes. Robolectric's own gaps are filled here too.
 */
package com.fenrotor.roblox_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Host {
	public static void prepare() {
		StandInSite.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, RobloxService.class);
		// create() runs the service's onCreate before onBind, and the binder it returns is the one
		// every bind for this intent receives.
		IBinder binder = Robolectric.buildService(RobloxService.class, intent).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, RobloxService.class), binder);
	}

	/** Robolectric's Activity answers getCurrentFocus only with what it is told: the window's view. */
	public static <T extends Activity> ActivityController<T> build(Class<T> type) {
		return build(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// The focus is set before setup(), so code that reads getCurrentFocus while the activity
		// starts gets the decor view instead of null.
		shadowOf(controller.get()).setCurrentFocus(controller.get().getWindow().getDecorView());
		return controller;
	}

	/** Runs the main looper until the condition holds; false after 20 s. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds with 20 ms sleeps give about 20 s. The condition is checked after each
		// idle, so even an always-true one runs the looper once.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The sleep gives pool threads and the site time to finish before the next idle picks
			// up what they posted.
			Thread.sleep(20);
		}
		return false;
	}
}
