/*
 * Lists the contacts read from AgendaDataSource, with a search box that filters the list, and
 * opens ContactViewActivity for a tapped contact. On every resume, ContactsTask loads all contacts
 * on a background thread and syncs FavoritesDataSource against them. It then refills the adapter
 * on the UI thread and hides the loading view. One shared instance lives in a static field until
 * onDestroy clears it.
 */
package com.brareto.sarenet.saremobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brareto.sarenet.saremobile.ContactViewActivity;
import com.brareto.sarenet.saremobile.R;
import com.brareto.sarenet.saremobile.SettingsActivity;
import com.brareto.sarenet.saremobile.adapters.ContactAdapter;
import com.brareto.sarenet.saremobile.database.AgendaDataSource;
import com.brareto.sarenet.saremobile.database.FavoritesDataSource;
import com.brareto.sarenet.saremobile.models.Contact;

import java.util.LinkedList;

public class ContactsFragment extends Fragment {

    private static final String TAG = ContactsFragment.class.getSimpleName();
    /**
     * Reset to null in onDestroy, so the next getInstance call builds a fresh fragment.
     */
    private static ContactsFragment INSTANCE = null;

	/**
	 * The background task replaces this list with a new object, so onPostExecute copies the items
	 * into the adapter one by one. It does not count on the list the adapter was built with.
	 */
	private LinkedList<Contact> contacts = new LinkedList<Contact>();
    private AgendaDataSource datasource;
    private FavoritesDataSource favDataSource;
    
    private EditText mInputSearch;
    private TextView mEmpty;
    private ListView mList;
	private ContactAdapter mAdapter;
	private LinearLayout mLoading;
    
    private ContactsTask mContactTask;

    /**
     * Creates the fragment on the first call and returns that same object afterwards, until the
     * fragment is destroyed.
     */
    public static ContactsFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ContactsFragment();
        }
        return INSTANCE;
    }
	
    @Override
    public void setMenuVisibility(boolean menuVisible) {
    	super.setMenuVisibility(menuVisible);
    	Log.d(TAG, "Visible? " + menuVisible);
        
    	// This can be called before the fragment is attached, when getActivity() is null. The
    	// keyboard is hidden only when the page becomes invisible.
    	if (getActivity() != null && !getActivity().isFinishing()){
    		if (!menuVisible && mInputSearch != null){
    			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(mInputSearch.getWindowToken(), 0);
    		}
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		datasource = new AgendaDataSource(getActivity());
		favDataSource = new FavoritesDataSource(getActivity());

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new task is made on each resume because an AsyncTask can be executed only once.
		mContactTask = new ContactsTask();
		mContactTask.execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After cancel, onPostExecute is not called, so a finished load never touches views that
		// are being torn down.
		if(mContactTask != null) mContactTask.cancel(true);
		INSTANCE = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
		mInputSearch = (EditText) rootView.findViewById(R.id.inputSearch);
		mEmpty = (TextView) rootView.findViewById(R.id.empty);
		mList = (ListView) rootView.findViewById(R.id.contactList);
		mLoading = (LinearLayout) rootView.findViewById(R.id.loading);
		
        mAdapter = new ContactAdapter(getActivity(), contacts);
        mList.setAdapter(mAdapter);
        // The empty view is shown whenever the adapter holds no items, including while the load is
        // still running.
        mList.setEmptyView(mEmpty);
        
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = (Contact)parent.getItemAtPosition(position);
                Intent i = new Intent(getActivity(), ContactViewActivity.class);
                // Passing the Contact as an extra requires it to be Parcelable or Serializable.
                i.putExtra("contact", contact);
                getActivity().startActivity(i);
            }
        });
		
		mInputSearch.addTextChangedListener(new TextWatcher() {         
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Each change refilters on the full current text, so deleting characters widens
				// the results again.
				mAdapter.getFilter().filter(cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void afterTextChanged(Editable arg0) {}
		});

		return rootView;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
        case R.id.action_settings:
        	openSettings();
        	ret = true;
            break;
        default:
        	// Items other than settings go to the default handling, which usually returns false so
        	// the activity can handle them.
        	ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void openSettings(){
    	Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
    }
    
	private class ContactsTask extends AsyncTask<String, Void, Boolean> {  
		
		@Override
		protected Boolean doInBackground(String... urls) {
			
			long lStartTime = System.currentTimeMillis();
		      
			// This runs on a worker thread. onPostExecute reads the same field on the UI thread
			// only after this method returns.
			contacts = new LinkedList<Contact>(datasource.getAllContacts());

			// Update favorites table
			favDataSource.syncContactsDB(contacts);
			
			long lEndTime = System.currentTimeMillis();

			long difference = lEndTime - lStartTime; 
			// Integer division drops the fraction, so for example 1999 ms is logged as 1 second.
			Log.d("Profiler", "Time elapsed loading " + contacts.size() + " contacts and syncing DB in seconds: " + difference/1000); 
			
			// The result is always true, and onPostExecute does not use it.
			return true;
		}
		
	    @Override
	    protected void onPostExecute(Boolean done) {
			// The old items are cleared first, so a reload after each resume does not duplicate
			// entries.
			mAdapter.clear();
			for(Contact contact : contacts){
    			mAdapter.add(contact);
			}
			mAdapter.notifyDataSetChanged();
			mLoading.setVisibility(View.GONE);		
	    }
	}

}
