/*
 * Shows the stored user's phone, the device locale and the network country, and lets the user log
 * out or toggle two boolean preferences. Each toggle starts from the value stored in the default
 * shared preferences and writes back every change at once.
 */
package com.brareto.sarenet.saremobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bugsense.trace.BugSenseHandler;
import com.brareto.sarenet.saremobile.database.UserDataSource;
import com.brareto.sarenet.saremobile.helpers.Utils;
import com.brareto.sarenet.saremobile.models.User;

public class SettingsActivity extends ActionBarActivity {

	private ActionBar mActionBar;
	private UserDataSource userDatasource;
	private User mUser;
	private TextView mSelfUsername;
	private TextView mSelfLenguage;
	private TextView mCurrentCountry;
	private Button mLogout;
	private ToggleButton mSelfNoPhoneContact;
	private ToggleButton mSelfNoSound;
	private SharedPreferences mPreferences;
	/**
	 * Public keys so other classes can read these flags from the default shared preferences; both
	 * default to false when unset.
	 */
	public static final String NO_PHONE_CONTACTS = "saremobile_no_phone_contacts";
	public static final String NO_SOUND = "saremobile_no_sound_keyboard";

	private static final String TAG = SettingsActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		setContentView(R.layout.activity_settings);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		userDatasource = new UserDataSource(this.getBaseContext());
		mUser = userDatasource.getUser();

		mSelfUsername = (TextView) findViewById(R.id.selfUsername);
		// The user's phone number is what is shown as the username.
		mSelfUsername.setText(mUser.getPhone());

		mSelfLenguage = (TextView) findViewById(R.id.selfLenguage);
		mSelfLenguage.setText(Utils.getDeviceCurrentLocale(SettingsActivity.this));

		mCurrentCountry = (TextView) findViewById(R.id.currentCountry);
		// The network country code is upper-cased for display, for example "es" becomes "ES".
		mCurrentCountry.setText(Utils.getNetworkCountryIso(SettingsActivity.this)
				.toUpperCase());

		mLogout = (Button) findViewById(R.id.logout);
		mLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

		mSelfNoPhoneContact = (ToggleButton) findViewById(R.id.selfNoPhoneContact);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// An unset key reads as false, so the toggle starts unchecked on first use.
		Boolean noPhoneContacts = mPreferences.getBoolean(NO_PHONE_CONTACTS,
				false);

		if (noPhoneContacts) {
			mSelfNoPhoneContact.setChecked(true);
		} else {
			mSelfNoPhoneContact.setChecked(false);
		}

		mSelfNoPhoneContact
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor editor = mPreferences.edit();
						if (isChecked) {
							editor.putBoolean(NO_PHONE_CONTACTS, true);
						} else {
							editor.putBoolean(NO_PHONE_CONTACTS, false);
						}
						// commit writes synchronously, so the flag is stored before any other
						// screen reads it.
						editor.commit();
					}

				});

		mSelfNoSound = (ToggleButton) findViewById(R.id.selfNoSound);
		// Fetches the same default preferences again; both toggles share one preferences file.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		Boolean noSound = mPreferences.getBoolean(NO_SOUND, false);

		if (noSound) {
			mSelfNoSound.setChecked(true);
		} else {
			mSelfNoSound.setChecked(false);
		}

		mSelfNoSound
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor editor = mPreferences.edit();
						if (isChecked) {
							editor.putBoolean(NO_SOUND, true);
						} else {
							editor.putBoolean(NO_SOUND, false);
						}
						editor.commit();
					}

				});

	}

	/**
	 * Same steps as the main screen's logout: its broadcast reaches the main activity's receiver,
	 * which finishes it, so the user lands on a fresh login screen.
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
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		switch (item.getItemId()) {

		// The up arrow just finishes this screen and returns to whichever activity opened it.
		case android.R.id.home: {
			finish();
			retValue = true;
		}
			break;

		default: {
			retValue = super.onOptionsItemSelected(item);
		}
		}

		return retValue;
	}

	@Override
	public void onResume() {
		super.onResume();
		BugSenseHandler.startSession(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BugSenseHandler.closeSession(this);
	}
}
