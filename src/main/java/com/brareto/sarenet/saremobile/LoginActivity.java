/*
 * Signs a user in against the server and opens the main screen. If a user is already saved,
 * onCreate goes straight to MainActivity. Otherwise the login button checks that both fields are
 * filled and starts LoginTask. LoginTask posts a "login" request with the credentials and device
 * details. On success, the returned "user" object becomes a User whose phone is the typed
 * username. It is saved through UserDataSource before MainActivity starts, so the next launch
 * skips the form. While the request runs, a non-dismissable dialog is shown and the button is
 * disabled.
 */
package com.brareto.sarenet.saremobile;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.brareto.sarenet.saremobile.api.NetworkingSSLClient;
import com.brareto.sarenet.saremobile.database.UserDataSource;
import com.brareto.sarenet.saremobile.dialogs.CustomLoginDialog;
import com.brareto.sarenet.saremobile.helpers.Utils;
import com.brareto.sarenet.saremobile.models.APIError;
import com.brareto.sarenet.saremobile.models.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class LoginActivity extends RoboActivity {
	
	/**
	 * RoboGuice injects these views once setContentView has run, so they are usable only after
	 * that call in onCreate.
	 */
	@InjectView(R.id.username) EditText username;
	@InjectView(R.id.password) EditText password;
	@InjectView(R.id.login) Button login;
	private CustomLoginDialog mDialog;
	private UserDataSource datasource;
	private User mUser;
	private static final String TAG = LoginActivity.class.getSimpleName();
    
    /**
     * Any message posted to this handler, whatever its contents, opens MainActivity through
     * login().
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		login();
	}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    BugSenseHandler.initAndStartSession(LoginActivity.this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.activity_login);
		
		mDialog = new CustomLoginDialog(this);
		// The transparent background leaves only the dialog's own layout visible.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // Consume the back key so the login dialog can't be dismissed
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
        datasource = new UserDataSource(this);
        
        // With a saved user the form is bypassed. The click listener is still attached, for when
        // the user comes back to this screen.
        User user = datasource.getUser();
        
        if (user != null) 
        	login();
	        login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog is shown and the button disabled before validation, and each
					// failed check reverses both. Username is checked first. Only a truly empty
					// field fails, so whitespace passes.
					mDialog.show();
					login.setEnabled(false);
					if (username.getText().toString().equals("")) {
						Toast.makeText(getBaseContext(), R.string.error_no_username, Toast.LENGTH_LONG).show();
						mDialog.dismiss();
						login.setEnabled(true);
					} else if (password.getText().toString().equals("")){
						Toast.makeText(getBaseContext(), R.string.error_no_password, Toast.LENGTH_LONG).show();
						mDialog.dismiss();
						login.setEnabled(true);						
					} else {
						
						// The button stays disabled until onPostExecute, so a second request can't
						// start meanwhile.
						new LoginTask().execute();
					}
					
				}
			});
	}
	
	private class LoginTask extends AsyncTask<String, Void, JSONObject> {

		
		@Override
		protected JSONObject doInBackground(String... params) {
			
			// The body has the form
			// {"id":"1","method":"login","params":{user,password,device,deviceUuid,countryCode}}.
			JSONObject postObj = new JSONObject();
			JSONObject paramsObj = new JSONObject();
			try {
				paramsObj.put("user", username.getText().toString());
				paramsObj.put("password", password.getText().toString());
				paramsObj.put("device", "android");
				paramsObj.put("deviceUuid",Utils.getDeviceId(LoginActivity.this));
				paramsObj.put("countryCode",Utils.getNetworkCountryIso(LoginActivity.this));
				postObj.put("id", "1");
				postObj.put("method", "login");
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
		        urlConnection.setDoOutput(true);
		        OutputStream os = urlConnection.getOutputStream();
		        os.write(postObj.toString().getBytes());
		        os.close();
		        BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		        StringBuilder total = new StringBuilder();
		        String line;
		        while ((line = r.readLine()) != null) {
		             total.append(line);
		        }
		        r.close();
		        urlConnection.disconnect();
		        
		        
		        // The "result" object is used if present, otherwise the "error" object. If neither
		        // exists, the JSONException is printed and the whole reply is returned.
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
			}
	        
			// Null when the connection, the write or the parse of the reply fails.
			return json;
		}


		@Override
		protected void onPostExecute(JSONObject response) {
			if (response != null) {
				try {
					// A result with both "code" and "message" is an API error, whose text is shown
					// as a toast.
					if (response.has("code") && response.has("message")) {
						mDialog.dismiss();
						login.setEnabled(true);
						APIError error = new APIError(LoginActivity.this.getBaseContext(), response);				
						Toast.makeText(getBaseContext(), error.toString(), Toast.LENGTH_LONG).show();
					} else {
						// A success reply must contain a "user" object. If it doesn't, the
						// JSONException path re-enables the form. The typed username is stored as
						// the user's phone.
						mUser = new User(response.getJSONObject("user"));
						mUser.setPhone(username.getText().toString());
						Log.d(TAG, mUser.toString());
						// The user is saved before navigating, so the next onCreate finds it and
						// skips the form.
						datasource.saveUser(mUser);
						mDialog.dismiss();
						login();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mDialog.dismiss();
					login.setEnabled(true);
				}
			} else {
				// The request or its reply failed.
				Toast.makeText(getBaseContext(), new APIError(getBaseContext()).toString(), Toast.LENGTH_LONG).show();
			}
			// Runs on every path, so the button is re-enabled even after a successful login.
			mDialog.dismiss();
			login.setEnabled(true);
		}
		
    	
		
	}
	private void login() {
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		// CLEAR_TOP with NEW_TASK starts MainActivity, and this activity isn't finished here.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
    
    
	@Override
	protected void onStop() {
	    super.onStop();
	    // Closes the crash-report session when the screen stops; onResume starts it again.
	    BugSenseHandler.closeSession(LoginActivity.this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    BugSenseHandler.startSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

}
