/*
 * Drives ActivityNativeSidebar under Robolectric against StandInSite: the hamburger and drawer,
 * the sidebar groups and details that switch the page fragment, the games page fetching rows
 * through FragmentGamesPage's static pool, drawer login and the More button. Nothing runs the main
 * looper on its own, so every wait goes through Host.idleUntil, poolSettles or drawerSettles,
 * which idle the looper while background work ends. The pool is static and so shared by all tests.
 * holdThePool parks tasks on the held latch to keep its threads busy, and tearDown counts that
 * latch down and restarts the site for the next test.
 */
package com.fenrotor.roblox_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SidebarTest {
	ActivityNativeSidebar side;
	/**
	 * Count of one, so counting it down once releases every task holdThePool submitted. JUnit
	 * builds a fresh instance, and so a fresh latch, for each test.
	 */
	CountDownLatch held = new CountDownLatch(1);

	@Before
	public void setUp() {
		Host.prepare();
	}

	@After
	public void tearDown() {
		// Frees any pool threads still parked on the latch; without this they would stay busy in
		// the static pool and starve the next test.
		held.countDown();
		// gamesPageWithoutTheSiteSaysSo stops the site; start does nothing when the server already
		// runs.
		StandInSite.start();
	}

	ActivityNativeSidebar open() {
		// setup() takes the activity through create, start and resume. The result is kept in side,
		// which the other helpers read.
		return side = Host.build(ActivityNativeSidebar.class).setup().get();
	}

	Fragment page() {
		return side.getFragmentManager().findFragmentById(R.id.page_fragment);
	}

	String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	String title() {
		// Reads the newest dialog Robolectric recorded, so callers first wait until one has been
		// shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	static ThreadPoolExecutor pool() {
		// The cast gives the active count, queue and completed count that the helpers below read.
		return (ThreadPoolExecutor) FragmentGamesPage.sThreadPoolExecutor;
	}

	/** Runs the main looper until the games page's pool has nothing left to do. */
	static boolean poolSettles() throws InterruptedException {
		// The queue is checked too, because an active count of 0 alone would pass while submitted
		// tasks still wait to start.
		return Host.idleUntil(() -> pool().getActiveCount() == 0 && pool().getQueue().isEmpty());
	}

	/** Occupies every thread of the games page's pool until the test ends; full, the pool refuses all work. */
	void holdThePool(boolean full) {
		try {
			// With full false, exactly getMaximumPoolSize tasks go in, one per thread. With full
			// true the loop has no bound and ends only when execute throws
			// RejectedExecutionException, which is caught below.
			for (int i = 0; full || i < pool().getMaximumPoolSize(); i++)
				pool().execute(() -> {
					try {
						held.await();
					} catch (InterruptedException e) {
					}
				});
		} catch (RejectedExecutionException e) {
		}
	}

	boolean drawerSettles(boolean open) {
		// Steps the looper in 16 ms frames, at most 200 of them (3.2 s). computeScroll is called
		// by hand because DrawerLayout moves its drawer in computeScroll and no draw pass calls it
		// here.
		for (int i = 0; i < 200 && side.mDrawer.isDrawerOpen(Gravity.LEFT) != open; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			side.mDrawer.computeScroll();
		}
		// One last idle runs whatever the final step posted before the drawer state is read.
		shadowOf(Looper.getMainLooper()).idle();
		return side.mDrawer.isDrawerOpen(Gravity.LEFT) == open;
	}

	@Test
	public void hamburgerOpensAndClosesTheDrawer() {
		open().mHamburger.performClick();
		assertTrue(drawerSettles(true));
		side.mHamburger.performClick();
		assertTrue(drawerSettles(false));
	}

	int indicator(ExpandableListAdapter adapter, int group, boolean expanded) {
		// A null convertView makes the adapter build a new view, so the indicator reflects only
		// the expanded flag passed in.
		View view = adapter.getGroupView(group, expanded, null, side.mSidebar);
		return shadowOf(((ImageView) view.findViewById(R.id.sidebar_item_indicator)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void sidebarGroupsAndDetailsSelectTheirPages() {
		ExpandableListAdapter adapter = open().mSidebar.getExpandableListAdapter();
		assertEquals(5, adapter.getGroupCount());
		assertEquals("GAMES", text(adapter.getGroupView(0, false, null, side.mSidebar), R.id.sidebar_item_label));
		// Group 0 shows no indicator, while group 1's indicator follows the expanded flag: closed
		// when false, open when true.
		assertEquals(R.drawable.sb_indicator_none, indicator(adapter, 0, false));
		assertEquals(R.drawable.sb_indicator_closed, indicator(adapter, 1, false));
		assertEquals(R.drawable.sb_indicator_open, indicator(adapter, 1, true));
		assertTrue(page() instanceof FragmentGamesPage);

		// Flat position 1 is group 1 while nothing is expanded, and the click expands it; the row
		// view passed is null.
		side.mSidebar.performItemClick(null, 1, 0);
		assertTrue(side.mSidebar.isGroupExpanded(1));
		// The click goes to the child view itself, so that view's own handler swaps in the
		// FragmentWebView, here with the text Hats.
		adapter.getChildView(1, 0, false, null, side.mSidebar).performClick();
		assertTrue(page() instanceof FragmentWebView);
		assertEquals("Hats", text(page().getView(), R.id.fragment_web_view_text));

		// Group 1 is expanded below group 0, so flat position 0 still means GAMES.
		side.mSidebar.performItemClick(null, 0, 0);
		assertTrue(page() instanceof FragmentGamesPage);
	}

	@Test
	public void gamesPageListsGamesWithThumbnailsAndFetchesMoreOnScroll() throws Exception {
		ListView list = (ListView) open().findViewById(R.id.games_page_listview);
		// Waits until row 0 shows the site's first game; the fetch runs on the pool and its result
		// lands back on the main looper.
		assertTrue(Host.idleUntil(() -> list.getChildCount() > 0
				&& text(list.getChildAt(0), R.id.fragment_games_page_link).equals("Ninja Race")));
		View first = list.getChildAt(0);
		assertEquals("blockmaker", text(first, R.id.fragment_games_page_creator));
		assertEquals("8977", text(first, R.id.fragment_games_page_player_number));
		ImageView image = (ImageView) first.findViewById(R.id.fragment_games_page_image);
		// The wait ends only once a bitmap of width 396 is set, that is once the thumbnail fetch
		// has come back.
		assertTrue(Host.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 396));

		list.setSelection(12);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(Host.idleUntil(() -> text(list.getChildAt(0), R.id.fragment_games_page_link).length() > 0
				&& list.getFirstVisiblePosition() == 12));
		// Each row holds four games, so with row 12 first the status starts at 12 * 4 + 1 = 49. It
		// ends at four times the number of rows up to the last visible one, for example 64 when
		// row 15 is last.
		assertEquals(" 49 .. " + (list.getLastVisiblePosition() + 1) * 4,
				text(side.findViewById(android.R.id.content), R.id.games_page_status));

		// Row 19 holds the site's last games; a shorter reply past them ends the fetching.
		list.setSelection(18);
		assertTrue(Host.idleUntil(() -> list.getFirstVisiblePosition() == 18
				&& text(list.getChildAt(1), R.id.fragment_games_page_link).length() > 0));
		assertTrue(poolSettles());
		// The completed count is taken once the pool has settled. Ten rounds of a 20 ms sleep and
		// an idle follow, and an unchanged count shows that no further fetch ran in that time.
		long done = pool().getCompletedTaskCount();
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(done, pool().getCompletedTaskCount());
	}

	@Test
	public void gamesPageWithoutTheSiteSaysSo() throws Exception {
		// The site is down before open, so the first fetch fails and the page shows this title.
		StandInSite.stop();
		open();
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("Cannot connect to games page", title());

		// With the site back, scrolling to row 1 must start a new fetch, showing that the failure
		// did not end fetching.
		StandInSite.start();
		ListView list = (ListView) side.findViewById(R.id.games_page_listview);
		list.setSelection(1);
		assertTrue(Host.idleUntil(() -> text(list.getChildAt(0), R.id.fragment_games_page_link).length() > 0));
	}

	@Test
	public void gamesPageFetchesAgainAfterTheFullPoolRefusedIt() throws Exception {
		// Fills the pool before the page exists, so the page's first fetch is refused. Once the
		// tasks are freed, scrolling must fetch again.
		holdThePool(true);
		ListView list = (ListView) open().findViewById(R.id.games_page_listview);
		held.countDown();
		assertTrue(poolSettles());
		list.setSelection(1);
		assertTrue(Host.idleUntil(() -> text(list.getChildAt(0), R.id.fragment_games_page_link).length() > 0));
	}

	@Test
	public void gamesPageDropsAReplyThatComesAfterItsViewIsGone() throws Exception {
		// Every thread is busy, so the page's first fetch cannot finish until held is counted
		// down. That happens only after the page has been replaced by the Hats web view.
		holdThePool(false);
		ExpandableListAdapter adapter = open().mSidebar.getExpandableListAdapter();
		side.mSidebar.performItemClick(null, 1, 0);
		adapter.getChildView(1, 0, false, null, side.mSidebar).performClick();
		held.countDown();
		// The late reply reaches the main looper here, while the games page's view is gone.
		assertTrue(poolSettles());
		shadowOf(Looper.getMainLooper()).idle();

		side.mSidebar.performItemClick(null, 0, 0);
		assertTrue(page() instanceof FragmentGamesPage);
		ListView list = (ListView) page().getView().findViewById(R.id.games_page_listview);
		// A new games page is built and must fill its list afresh, starting with the first game.
		assertTrue(Host.idleUntil(() -> text(list.getChildAt(0), R.id.fragment_games_page_link).equals("Ninja Race")));
	}

	@Test
	public void drawerLoginShowsTheUserOrLoginFailed() throws Exception {
		open().mUsernameEditText.setText("nobody");
		side.mPasswordEditText.setText("wonderland1");
		// The name nobody does not log in, so the flipper stays on child 0 and a Login Failed
		// dialog is shown.
		side.onExecuteLogin(null);
		// Waits for mAlertDialog to be null, which marks the end of the login.
		assertTrue(Host.idleUntil(() -> side.mAlertDialog == null));
		assertEquals("Login Failed", title());
		assertEquals(0, side.mViewFlipper.getDisplayedChild());

		side.mUsernameEditText.setText("alice");
		side.mPasswordEditText.setText("wonderland1");
		side.onExecuteLogin(null);
		assertTrue(Host.idleUntil(() -> side.mAlertDialog == null));
		// Child 1 of the flipper shows the user's name and balances, each balance with a leading
		// space.
		assertEquals(1, side.mViewFlipper.getDisplayedChild());
		assertEquals("alice", text(side.mViewFlipper, R.id.username_textview));
		assertEquals(" 120", text(side.mViewFlipper, R.id.robux_balance));
		assertEquals(" 35", text(side.mViewFlipper, R.id.tickets_balance));
	}

	@Test
	public void moreOpensTheWebView() {
		open().mMore.performClick();
		// More starts ActivityWebView but leaves the sidebar running.
		assertEquals(ActivityWebView.class.getName(), shadowOf(side).getNextStartedActivity().getComponent().getClassName());
		assertFalse(side.isFinishing());
	}
}
