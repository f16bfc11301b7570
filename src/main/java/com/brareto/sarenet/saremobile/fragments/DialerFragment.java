/*
 * Runs a phone keypad: each key appends its label to the number view and plays the matching DTMF
 * tone unless the no-sound setting is on, the delete key drops the last digit, and the call key
 * starts a CallTask for the typed number. CallTask reads the stored user on the main thread, posts
 * the request in the background, then back on the main thread records the outcome in the call
 * history, shows any error as a toast, logs out on auth errors and asks HistoryFragment to reload.
 * onCreateView must run before the keys work, since it makes the tone generator that onDestroyView
 * releases.
 */
package com.brareto.sarenet.saremobile.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brareto.sarenet.saremobile.LoginActivity;
import com.brareto.sarenet.saremobile.R;
import com.brareto.sarenet.saremobile.SettingsActivity;
import com.brareto.sarenet.saremobile.api.NetworkingSSLClient;
import com.brareto.sarenet.saremobile.database.AgendaDataSource;
import com.brareto.sarenet.saremobile.database.CallHistoryDataSource;
import com.brareto.sarenet.saremobile.database.CallStatus;
import com.brareto.sarenet.saremobile.database.UserDataSource;
import com.brareto.sarenet.saremobile.dialogs.CustomLoadingDialog;
import com.brareto.sarenet.saremobile.helpers.Utils;
import com.brareto.sarenet.saremobile.models.APIError;
import com.brareto.sarenet.saremobile.models.Contact;
import com.brareto.sarenet.saremobile.models.User;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keypad with key tones, a delete key and a call key that calls the typed number through the API.
 */
public class DialerFragment extends Fragment {

    /**
     * Shared page: getInstance makes it on first use and onDestroy clears it, so the next
     * getInstance builds a fresh fragment.
     */
    private static DialerFragment INSTANCE = null;

    /**
     * A key's index here is its ToneGenerator tone: TONE_DTMF_0 to TONE_DTMF_9 are 0 to 9,
     * TONE_DTMF_S (*) is 10 and TONE_DTMF_P (#) is 11.
     */
    private static final String KEYS = "0123456789*#";

    private TextView mNumber;
    private ToneGenerator mToneGenerator;
    /**
     * Holds only the most recently started call, which is the one onDestroy cancels.
     */
    private CallTask mCallTask;

    public static DialerFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DialerFragment();
        }
        return INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialer, container, false);
        mNumber = (TextView) rootView.findViewById(R.id.number);
        // Volume 80 on ToneGenerator's 0 to 100 scale, played on the DTMF audio stream.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label is the key itself, e.g. "5", used both as the digit to append
                // and to find its tone in KEYS.
                String key = ((Button) v).getText().toString();
                mNumber.append(key);
                // Read at each press, so a change in settings counts at once.
                if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean(SettingsActivity.NO_SOUND, false)) {
                    // The label's index in KEYS picks the tone, e.g. "#" gives 11 (TONE_DTMF_P),
                    // played for 150 ms.
                    mToneGenerator.startTone(KEYS.indexOf(key), 150);
                }
            }
        };
        ViewGroup keypad = (ViewGroup) rootView.findViewById(R.id.keypad);
        // Every direct child of the keypad gets this listener, and onClick casts the view to
        // Button, so the keypad must hold only Buttons whose text is one key.
        for (int i = 0; i < keypad.getChildCount(); i++) {
            keypad.getChildAt(i).setOnClickListener(keyListener);
        }

        rootView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the last character, e.g. "600" becomes "60"; on an empty number the press
                // does nothing.
                CharSequence number = mNumber.getText();
                if (number.length() > 0)
                    mNumber.setText(number.subSequence(0, number.length() - 1));
            }
        });

        rootView.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = mNumber.getText().toString();
                // An empty number starts no request.
                if (!number.equals("")) {
                    // A new task per tap, because an AsyncTask can be executed only once.
                    mCallTask = new CallTask(number);
                    mCallTask.execute();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the tone generator's native resources; onCreateView makes a new one when the view
        // is rebuilt.
        mToneGenerator.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a running request, and a cancelled AsyncTask does not deliver
        // its result, so nothing is recorded for it.
        if (mCallTask != null) mCallTask.cancel(true);
        INSTANCE = null;
    }

    /**
     * Posts a "call" request for the typed number and records the outcome in the call history,
     * for the contact that has the number or else for a contact with no name.
     */
    private class CallTask extends AsyncTask<String, Void, JSONObject> {
        private String mPhone;
        private User mUser;
        private UserDataSource userDataSource;
        private CustomLoadingDialog mDialog;

        CallTask(String phone) {
            mPhone = phone;
        }

        @Override
        protected void onPreExecute() {
            // The user is read before the request and kept, so an auth error deletes that same
            // user.
            userDataSource = new UserDataSource(getActivity());
            mUser = userDataSource.getUser();
            mDialog = new CustomLoadingDialog(getActivity());
            // A transparent window background, so only the dialog's own layout is visible.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject paramsObj = new JSONObject();
            try {
                paramsObj.put("countryCode", Utils.getNetworkCountryIso(getActivity()));
                paramsObj.put("deviceUuid", Utils.getDeviceId(getActivity()));
                paramsObj.put("device", "android");
                paramsObj.put("tokenId", mUser.getToken());
                paramsObj.put("destinyNumber", Utils.getParsedPhone(mPhone));
                paramsObj.put("userId", mUser.getId());
            } catch (JSONException e) {
                // Only logged: the request is still posted with the fields put so far.
                e.printStackTrace();
            }
            return NetworkingSSLClient.getInstance().post(NetworkingSSLClient.CALL, paramsObj);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Dismissed before the cancel check, so the dialog also closes for a cancelled task.
            mDialog.dismiss();
            if (isCancelled())
                return;
            // Looked up by the number as typed; with no match the new Contact has an empty name
            // and a null id.
            Contact contact = new AgendaDataSource(getActivity()).phoneLookup(mPhone);
            if (contact == null) {
                contact = new Contact();
                contact.setName("");
            }
            CallHistoryDataSource callDatasource = new CallHistoryDataSource(getActivity());
            try {
                // && binds tighter than ||, so this reads as null or (has "code" and has
                // "message"); a reply with neither error fields nor "call" records nothing, but
                // the history still reloads below.
                if (response == null || response.has("code") && response.has("message")) {
                    // A null response is a failed request or reply: the generic error.
                    APIError error = response == null ? new APIError(getActivity()) : new APIError(getActivity(), response);
                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    callDatasource.registerCallError(contact, mPhone, new Date(), CallStatus.NO_CONECTADO, error);
                    // On any of the three auth errors the failed call is already recorded; then
                    // the stored user is deleted and the login screen opened.
                    if (error.getError() == error.AUTH_EXPIRED_MUST_LOGIN || error.getError() == error.AUTH_EXPIRED || error.getError() == error.AUTH_ERROR) {
                        userDataSource.deleteUser(mUser);
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                } else if (response.has("call")) {
                    // A call counts as connected only when the reply carries "call".
                    callDatasource.registerCall(contact, mPhone, new Date(), CallStatus.CONECTADO);
                }
            } catch (JSONException e) {
                // A JSONException from reading the error or storing the call is only logged, and
                // the history reload still runs.
                e.printStackTrace();
            }
            // Runs after errors too; if the history page has not been created yet, updateListData
            // returns and the page loads the call when it is created.
            HistoryFragment.getInstance().updateListData();
        }
    }
}
