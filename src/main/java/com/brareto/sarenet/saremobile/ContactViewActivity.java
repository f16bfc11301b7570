/*
 * Shows one contact's stored phones, lets the user mark the contact as a favourite, and places a
 * server-side call to a chosen number. onCreate loads the contact and the saved user, fills the
 * views and wires the listeners. Tapping a phone stores it in mPhone and opens a confirmation
 * dialog. Confirming starts CallTask, which posts a "call" request while a loading dialog blocks
 * input, then records the outcome in the call history and refreshes the history list.
 * Authentication errors from the server delete the saved user and open the login screen.
 */
package com.brareto.sarenet.saremobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bugsense.trace.BugSenseHandler;
import com.brareto.sarenet.saremobile.adapters.PhoneAdapter;
import com.brareto.sarenet.saremobile.api.NetworkingSSLClient;
import com.brareto.sarenet.saremobile.database.AgendaDataSource;
import com.brareto.sarenet.saremobile.database.CallHistoryDataSource;
import com.brareto.sarenet.saremobile.database.CallStatus;
import com.brareto.sarenet.saremobile.database.FavoritesDataSource;
import com.brareto.sarenet.saremobile.database.UserDataSource;
import com.brareto.sarenet.saremobile.dialogs.CustomLoadingDialog;
import com.brareto.sarenet.saremobile.fragments.FavFragment;
import com.brareto.sarenet.saremobile.fragments.HistoryFragment;
import com.brareto.sarenet.saremobile.helpers.Utils;
import com.brareto.sarenet.saremobile.models.APIError;
import com.brareto.sarenet.saremobile.models.Contact;
import com.brareto.sarenet.saremobile.models.User;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactViewActivity extends ActionBarActivity {

	private ActionBar		mActionBar;
	private CustomLoadingDialog mDialog;
	private ListView 		mList;
	private Contact			mContact;
	private FavoritesDataSource datasource;
	private CallHistoryDataSource callDatasource;
	private UserDataSource userDataSource;
	private AgendaDataSource agendaDatasource;
	private TextView 		mName;
	private ImageView		mPhoto;
	private ToggleButton	mFavorite;
	/**
	 * Number of the last tapped row. The item click listener sets it, and CallTask reads it later
	 * both for the request and for the history entry.
	 */
	private String			mPhone;
	/**
	 * Holds only the most recently started call, so onDestroy can cancel just that one.
	 */
	private CallTask 		callTask;
	/**
	 * Read once in onCreate. Its token and id go into every call request.
	 */
	private User mUser;
	private static final String TAG = ContactViewActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(ContactViewActivity.this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.activity_contact_view);
		
    	Intent intent = getIntent();
    	
    	if (intent != null) {
    		mContact = intent.getParcelableExtra("contact");
    		agendaDatasource = new AgendaDataSource(this);
    		// mContact is replaced by what getPhonesOfContact returns for the parcelled contact,
    		// and that result supplies the title, name, photo and phone list used below.
    		mContact = agendaDatasource.getPhonesOfContact(mContact);
    	}
    	
    	mDialog = new CustomLoadingDialog(this);
		// A transparent window background leaves only the dialog's own layout visible.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Consume the back key so the loading dialog can't be dismissed
		DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
	            boolean result=false;
	            if (keyCode == KeyEvent.KEYCODE_BACK) {
	                result = true;
	            }
	            return result;
			}
		};
    	mDialog.setOnKeyListener(onKeyListener);
        
    	datasource = new FavoritesDataSource(this);
    	callDatasource = new CallHistoryDataSource(this);
    	userDataSource = new UserDataSource(this);
    	mUser = userDataSource.getUser();
    	
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(mContact.getName());

		mList = (ListView) findViewById(R.id.phoneList);

		mName = (TextView) findViewById(R.id.name);
		mPhoto = (ImageView) findViewById(R.id.photo);
		mFavorite = (ToggleButton) findViewById(R.id.fav);
		// All toggle texts are cleared so the toggle_button drawable alone shows the checked
		// state.
		mFavorite.setText(null);
		mFavorite.setTextOn(null);
		mFavorite.setTextOff(null);
		mFavorite.setBackgroundResource(R.drawable.toggle_button);

		// The initial state is set before the listener is attached, so restoring it doesn't write
		// to the favourites store or refresh the fragment.
		if (datasource.isFavoriteContact(mContact))
			mFavorite.setChecked(true);
		else
			mFavorite.setChecked(false);
		
		mFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					datasource.favoriteContact(mContact);
				} else {
					datasource.deleteFavorite(mContact);
				}
				
				// The favourites fragment reloads after each change, so its list matches the
				// store.
				FavFragment favorite = FavFragment.getInstance();
				favorite.updateFavoriteList();
				
			}
		});
		
		if (mContact != null) {
			mName.setText(mContact.getName());
			// A null or empty photo falls back to the placeholder drawable. fit().centerCrop()
			// scales either image to the ImageView's bounds.
			if (mContact.getPhoto() != null && !mContact.getPhoto().equals("")) {
				Picasso.with(getBaseContext()).load(mContact.getPhoto()).fit().centerCrop().into(mPhoto);
			} else {
				Picasso.with(getBaseContext()).load(R.drawable.ic_contact_picture_holo_light).fit().centerCrop().into(mPhoto);
			}
			
			final PhoneAdapter adapter = new PhoneAdapter(ContactViewActivity.this, mContact.getPhones());
			mList.setAdapter(adapter);
		}
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Adapter items are the phone strings themselves.
				mPhone = (String) parent.getItemAtPosition(position);
				String firstText = getString(R.string.txtCallDialog1, mPhone);
				String secondText = getString(R.string.txtCallDialog2, mContact.getName());
				
				final Dialog dialog = new Dialog(ContactViewActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.call_dialog);

				// set the custom dialog components - text and buttons
				TextView text1 = (TextView) dialog.findViewById(R.id.dialogText1);
				// With a name the text is firstText, a space, then secondText. With an empty name
				// it is firstText followed by "?".
				String finalText = "";
				finalText += firstText;
				
				if (!mContact.getName().equals(""))
					finalText += " " + secondText;
				else 
					finalText += "?";
				
				text1.setText(finalText);
				Button dialogClose = (Button) dialog.findViewById(R.id.close);
				Button dialogok = (Button) dialog.findViewById(R.id.ok);
				// if button is clicked, close the custom dialog
				dialogClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialogok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Each confirmation builds a new task and overwrites callTask.
						callTask = new CallTask();
				    	callTask.execute();
				    					     	
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}
	/**
	 * Runs in four steps. The loading dialog is shown first, then the request is posted off the UI
	 * thread. After the body is sent, the dialog text changes to wait_for_call. Last, the result
	 * is recorded and the dialog dismissed.
	 */
	private class CallTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.show();
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			// The body has the form {"id":"1","method":"call","params":{...}}, and destinyNumber
			// is the tapped number as returned by Utils.getParsedPhone.
			JSONObject postObj = new JSONObject();
			JSONObject paramsObj = new JSONObject();
			try {
				paramsObj.put("countryCode", Utils.getNetworkCountryIso(ContactViewActivity.this));
				paramsObj.put("deviceUuid", Utils.getDeviceId(ContactViewActivity.this));
				paramsObj.put("device", "android");
				paramsObj.put("tokenId", mUser.getToken());				
				paramsObj.put("destinyNumber", Utils.getParsedPhone(mPhone));
				paramsObj.put("userId", mUser.getId());
				
				postObj.put("id", "1");
				postObj.put("method", "call");
				postObj.put("params", paramsObj);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} 
			
			URL url;
			JSONObject json = null;
			try {
				url = new URL(NetworkingSSLClient.ENDPOINT);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		        urlConnection.setRequestMethod("POST");
		        urlConnection.setRequestProperty("Content-Type", "application/json");
		        // 5*60*1000 = 300000 ms, a five-minute connect timeout.
		        urlConnection.setConnectTimeout(5*60*1000);
		        urlConnection.setDoOutput(true);
		        OutputStream os = urlConnection.getOutputStream();
		        os.write(postObj.toString().getBytes());
		        os.close();
		        // The worker pauses 1.5 s after writing the body, then publishes progress. This
		        // switches the dialog message before the thread blocks on reading the reply.
		        Thread.sleep(1500);
		        publishProgress();
		        BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		        StringBuilder total = new StringBuilder();
		        String line = null;		        
		        while ((line = r.readLine()) != null) {
		             total.append(line);
		        }
		        r.close();
		        urlConnection.disconnect();
		        
		        Log.d(TAG, total.toString());

		        // The reply's "result" object replaces json if present, otherwise its "error"
		        // object does. If neither key exists, getJSONObject throws, the exception is only
		        // printed, and the whole reply is returned.
		        json = new JSONObject(total.toString());
				if (json.has("result")) {
					json = json.getJSONObject("result");
				} else {
					json = json.getJSONObject("error");
				}
		        
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Null when the connection, the write or the parse of the reply fails.
			return json;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// The dialog message is changed only while the activity isn't finishing.
			if (ContactViewActivity.this != null && !ContactViewActivity.this.isFinishing()) {
				mDialog.changeMessage(getResources().getString(R.string.wait_for_call));	
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject response) {
			// A cancelled result skips all handling; the dialog is still dismissed below.
			if (response != null && !isCancelled()) {
				try {
					// A result carrying both "code" and "message" is treated as an API error.
					if (response.has("code") && response.has("message")) {
						APIError error = new APIError(ContactViewActivity.this, response);				
						Toast.makeText(ContactViewActivity.this, error.toString(), Toast.LENGTH_LONG).show();
						
						// For any of the three authentication errors, the toast is shown first and
						// then the stored user is removed.
						if (error.getError() == error.AUTH_EXPIRED_MUST_LOGIN || error.getError() == error.AUTH_EXPIRED || error.getError() == error.AUTH_ERROR) {
							authExpired();
						}
						
						// The failed attempt is still logged, with status NO_CONECTADO and the
						// APIError attached.
						callDatasource.registerCallError(mContact, mPhone, new Date(), CallStatus.NO_CONECTADO, error);
					} else if (response.has("call")) 
						callDatasource.registerCall(mContact, mPhone, new Date(), CallStatus.CONECTADO);
						
					// The history list reloads after either branch, even when the reply has
					// neither an error nor "call" and nothing was recorded.
					HistoryFragment history = HistoryFragment.getInstance();
					history.updateListData();		        	
		        	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (!isCancelled()) {
				// The request or its reply failed: the generic error is shown and the call is
				// recorded as not connected.
				APIError error = new APIError(ContactViewActivity.this);
				Toast.makeText(ContactViewActivity.this, error.toString(), Toast.LENGTH_LONG).show();
				callDatasource.registerCallError(mContact, mPhone, new Date(), CallStatus.NO_CONECTADO, error);
				HistoryFragment.getInstance().updateListData();
			}
			// Runs on every path, including a cancelled task.
			mDialog.dismiss();
		}
	}
	
	/**
	 * Deletes the saved user and opens LoginActivity. This activity is not finished, and mUser
	 * keeps the deleted user in memory.
	 */
	private void authExpired() {
    	userDataSource.deleteUser(mUser);
    	Intent intent = new Intent(ContactViewActivity.this, LoginActivity.class);
		startActivity(intent);
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean ret;
	        int id = item.getItemId();
	        switch (id) {
	          // The up arrow simply finishes, returning to the previous screen.
	          case android.R.id.home:
	            finish();
	            ret = true;
	            break;
	        default:
	            ret = super.onOptionsItemSelected(item);
	            break;
	        }     
	        return ret;
	    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contact_view, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Starts a crash-report session on each resume; onPause closes it.
	    BugSenseHandler.startSession(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BugSenseHandler.closeSession(this);
		// The loading dialog is dismissed when the activity leaves the foreground, even if a call
		// is still running.
		mDialog.dismiss();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (callTask != null) {
			// cancel(true) also interrupts the worker thread, which can cut short the Thread.sleep
			// or the blocking read.
			callTask.cancel(true);
		}
	}

}
