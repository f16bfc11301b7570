package com.brareto.sarenet.saremobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.brareto.sarenet.saremobile.fragments.HistoryFragment;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void tabsAndPagesSelectEachOther() throws Exception {
		loggedIn();
		MainActivity main = start(MainActivity.class, null);
		ActionBar bar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_pager);
		assertEquals(4, bar.getTabCount());
		bar.getTabAt(2).select();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, bar.getSelectedNavigationIndex());
		assertSame(main, HistoryFragment.getInstance().getActivity());
	}

	@Test
	public void knownTokenKeepsTheUser() throws Exception {
		loggedIn();
		long checks = sent("checkToken");
		MainActivity main = start(MainActivity.class, null);
		until(() -> sent("checkToken") > checks);
		Thread.sleep(300);
		idle();
		assertNotNull(users.getUser());
		assertFalse(main.isFinishing());
	}

	@Test
	public void unknownTokenDeletesUserOpensLoginAndFinishes() throws Exception {
		storeUnknownUser();
		MainActivity main = start(MainActivity.class, null);
		until(main::isFinishing);
		assertEquals(app.getString(R.string.error_32003), toast());
		assertNull(users.getUser());
		next(LoginActivity.class);
	}
}
