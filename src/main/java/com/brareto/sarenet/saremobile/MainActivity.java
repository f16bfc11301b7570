/*
 * Runs the main tabbed screen: four action-bar tabs are kept in step with a four-page ViewPager,
 * and each time the screen resumes it checks the stored user's token with the server. The user is
 * loaded in onCreate, and the background check in onResume reads that user. If the server's JSON
 * reply has an "error" key, the user is deleted, the login screen is opened and a logout broadcast
 * is sent. This activity registers a receiver for that same broadcast, so a logout started from
 * another screen also closes it.
 */
package com.brareto.sarenet.saremobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.brareto.sarenet.saremobile.api.NetworkingSSLClient;
import com.brareto.sarenet.saremobile.database.AgendaDataSource;
import com.brareto.sarenet.saremobile.database.FavoritesDataSource;
import com.brareto.sarenet.saremobile.database.UserDataSource;
import com.brareto.sarenet.saremobile.fragments.ContactsFragment;
import com.brareto.sarenet.saremobile.fragments.DialerFragment;
import com.brareto.sarenet.saremobile.fragments.FavFragment;
import com.brareto.sarenet.saremobile.fragments.HistoryFragment;
import com.brareto.sarenet.saremobile.helpers.Utils;
import com.brareto.sarenet.saremobile.models.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements
		ActionBar.TabListener, OnPageChangeListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	private ActionBar mActionBar;
	private UserDataSource userDatasource;
	private User mUser;
	private AgendaDataSource agendaDataSource;
	private FavoritesDataSource favDataSource;
	private Tab mTab;
	private ScreenSlidePagerAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * Only the most recently started check is kept here, so onDestroy can cancel only that one.
	 */
	private CheckTask checkTask;
	/**
	 * Listens for the logout broadcast; it is registered in onCreate and unregistered in
	 * onDestroy, so the two calls must stay paired.
	 */
	private BroadcastReceiver mLogoutReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.activity_main);

		// Builds the pager and tabs before the user is read; neither depends on the user.
		initTabs();

		userDatasource = new UserDataSource(this.getBaseContext());
		// Must run in onCreate, which always precedes onResume, because CheckTask reads the token
		// and id from this user.
		mUser = userDatasource.getUser();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brareto.saremobile.ACTION_LOGOUT");
		mLogoutReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};
		registerReceiver(mLogoutReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BugSenseHandler.startSession(this);
		// A new task per resume, since an AsyncTask can be executed only once.
		checkTask = new CheckTask();
		checkTask.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BugSenseHandler.closeSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (checkTask != null) {
			checkTask.cancel(true);
		}
		// Unregistering here matches the registration in onCreate; without it the receiver would
		// leak past the activity's lifetime.
		unregisterReceiver(mLogoutReceiver);
	}

	private void initTabs() {
		mActionBar = getSupportActionBar();

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.app_name);
		mActionBar
				.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_TITLE
						| ActionBar.DISPLAY_SHOW_CUSTOM);

		mPager = (ViewPager) findViewById(R.id.fragment_pager);

		mAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(this);
		// With four pages, a limit of 4 keeps every page alive, so no fragment is rebuilt when
		// switching tabs.
		mPager.setOffscreenPageLimit(4);

		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Tabs are added in the same order as getItem's pages (dialer, contacts, favorites,
		// history), because tab position and page index are used interchangeably.
		mTab = mActionBar.newTab().setTabListener(this);
		mTab.setIcon(R.drawable.ic_menu_call);
		mActionBar.addTab(mTab);

		mTab = mActionBar.newTab().setTabListener(this);
		mTab.setIcon(R.drawable.ic_menu_allfriends);
		mActionBar.addTab(mTab);

		mTab = mActionBar.newTab().setTabListener(this);
		mTab.setIcon(R.drawable.ic_menu_star);
		mActionBar.addTab(mTab);

		mTab = mActionBar.newTab().setTabListener(this);
		mTab.setIcon(R.drawable.ic_menu_recent_history);
		mActionBar.addTab(mTab);

	}

	/**
	 * Deletes the stored user, opens login with CLEAR_TOP, then broadcasts the logout so other
	 * screens listening for it finish too. This activity's own receiver also matches the
	 * broadcast, and finish is called directly as well.
	 */
	private void logout() {
		// removing from DB
		userDatasource.deleteUser(mUser);

		// Go to login
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		// Notify listeners of the logout
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brareto.saremobile.ACTION_LOGOUT");
		sendBroadcast(broadcastIntent);

		finish();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	/**
	 * Maps page positions 0 to 3 to the four fragments; any other position yields null, but
	 * getCount limits requests to 0 to 3.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			Fragment mFragment = null;
			switch (position) {
			case 0:
				mFragment = DialerFragment.getInstance();
				break;
			case 1:
				mFragment = ContactsFragment.getInstance();
				break;

			case 2:
				mFragment = FavFragment.getInstance();
				break;

			case 3:
				mFragment = HistoryFragment.getInstance();
				break;

			}
			return mFragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			// Must equal the number of tabs added in initTabs, or onPageSelected's getTabAt would
			// find no tab.
			return 4;
		}
	}

	/**
	 * API: TAB INTERFACE *
	 */

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
		// Set current pager item
		mPager.setCurrentItem(tab.getPosition(), true);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * API: ON PAGE CHANGED INTERFACE *
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Mirrors a swipe onto the tab bar so the highlighted tab follows the visible page.
		mActionBar.getTabAt(position).select();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Posts a JSON-RPC style "checkToken" request built from the device id and the stored user's
	 * token and id. The result is true only when a reply was read and parsed and it contains an
	 * "error" key.
	 */
	private class CheckTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			JSONObject postObj = new JSONObject();
			JSONObject paramsObj = new JSONObject();

			try {
				paramsObj.put("deviceUuid", Utils.getDeviceId(MainActivity.this));
				paramsObj.put("device", "android");
				paramsObj.put("tokenId", mUser.getToken());
				paramsObj.put("userId", mUser.getId());

				// The request id is a fixed "1"; the reply's id is never checked.
				postObj.put("id", "1");
				postObj.put("method", "checkToken");
				postObj.put("params", paramsObj);

				Log.d(TAG, "checkToken request built");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				URL url = new URL(NetworkingSSLClient.ENDPOINT);

				HttpsURLConnection urlConnection = (HttpsURLConnection) url
						.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type",
						"application/json");
				// 300000 ms is a five-minute connect timeout; no read timeout is set.
				urlConnection.setConnectTimeout(300000);
				urlConnection.setDoOutput(true);

				OutputStream os = urlConnection.getOutputStream();
				// getBytes uses the platform default charset to encode the request body.
				os.write(postObj.toString().getBytes());
				os.close();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				StringBuilder total = new StringBuilder();
				String line;
				// Lines are joined without separators, which is fine for JSON since newlines
				// between tokens are insignificant.
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				reader.close();
				urlConnection.disconnect();

				Log.d(TAG, total.toString());

				JSONObject json = new JSONObject(total.toString());
				// Only the presence of an "error" key matters; its content is not inspected. For
				// example {"error":{...}} gives true and {"result":...} gives false.
				return json.has("error");

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Any network or parse failure ends here and returns false, so an unreachable server
			// never logs the user out.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean check) {
			// Runs on the UI thread, so showing the toast and starting login here is allowed.
			if (check) {
				Toast.makeText(MainActivity.this.getBaseContext(),
						getString(R.string.error_32003), Toast.LENGTH_LONG)
						.show();
				logout();
			}
		}
	}

}
