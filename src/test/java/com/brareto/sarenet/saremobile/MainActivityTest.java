/*
 * Checks MainActivity. It covers the sync between action-bar tabs and pager pages, the lifecycle
 * of its logout receiver and fragment instances across rotation and close, and the token check it
 * makes on start. Each test that needs a session stores one with loggedIn before starting the
 * activity.
 */
package com.brareto.sarenet.saremobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.brareto.sarenet.saremobile.fragments.ContactsFragment;
import com.brareto.sarenet.saremobile.fragments.FavFragment;
import com.brareto.sarenet.saremobile.fragments.HistoryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

	@Test
	public void tabsAndPagesSelectEachOther() throws Exception {
		loggedIn();
		MainActivity main = start(MainActivity.class, null);
		ActionBar bar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_pager);
		// There are four tabs with indexes 0 to 3. Selecting tab 2 must move the pager, and moving
		// the pager to 3 must select tab 3.
		assertEquals(4, bar.getTabCount());
		bar.getTabAt(2).select();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, bar.getSelectedNavigationIndex());
		assertSame(main, HistoryFragment.getInstance().getActivity());
	}

	@Test
	public void rotationAndCloseLeaveNoOldReceiverOrPage() throws Exception {
		loggedIn();
		// This is built through a controller, not start, so the test can recreate and close the
		// same activity.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ContactsFragment contacts = ContactsFragment.getInstance();
		// Recreating stands in for rotation. Exactly one logout receiver must remain afterwards,
		// so the old activity's receiver must be gone. ContactsFragment must be a new instance,
		// and the other fragments must point at the new activity.
		main.recreate();
		Intent logout = new Intent("com.brareto.saremobile.ACTION_LOGOUT");
		assertEquals(1, shadowOf(app).getReceiversForIntent(logout).size());
		assertNotSame(contacts, ContactsFragment.getInstance());
		assertSame(main.get(), FavFragment.getInstance().getActivity());
		assertSame(main.get(), HistoryFragment.getInstance().getActivity());
		main.get().finish();
		// After finish and close, no logout receiver may remain.
		main.close();
		assertEquals(0, shadowOf(app).getReceiversForIntent(logout).size());
	}

	@Test
	public void knownTokenKeepsTheUser() throws Exception {
		loggedIn();
		long checks = sent("checkToken");
		MainActivity main = start(MainActivity.class, null);
		// The test first waits for a checkToken request to go out. The pause and idle then let its
		// reply be handled before the user and activity are checked.
		until(() -> sent("checkToken") > checks);
		Thread.sleep(300);
		idle();
		assertNotNull(users.getUser());
		assertFalse(main.isFinishing());
	}

	@Test
	public void unknownTokenDeletesUserOpensLoginAndFinishes() throws Exception {
		// A token the stub does not know gets 32003, which must finish MainActivity and open
		// login.
		storeUnknownUser();
		MainActivity main = start(MainActivity.class, null);
		until(main::isFinishing);
		assertEquals(app.getString(R.string.error_32003), toast());
		assertNull(users.getUser());
		next(LoginActivity.class);
	}
}
