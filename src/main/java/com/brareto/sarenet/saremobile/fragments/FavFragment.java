package com.brareto.sarenet.saremobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.brareto.sarenet.saremobile.ContactViewActivity;
import com.brareto.sarenet.saremobile.adapters.ContactAdapter;
import com.brareto.sarenet.saremobile.database.FavoritesDataSource;
import com.brareto.sarenet.saremobile.models.Contact;

import java.util.ArrayList;

/**
 * The stored favourite contacts; a tap opens the contact.
 */
public class FavFragment extends ListFragment {

    private static FavFragment INSTANCE = null;

    private FavoritesDataSource datasource;
    private ContactAdapter mAdapter;

    public static FavFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FavFragment();
        }
        return INSTANCE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        INSTANCE = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The shown page is the shared one, also when the screen restored it.
        INSTANCE = this;
        datasource = new FavoritesDataSource(getActivity());
        mAdapter = new ContactAdapter(getActivity(), new ArrayList<Contact>());
        setListAdapter(mAdapter);
        updateFavoriteList();
    }

    /**
     * Reloads the favourites. Before the page has been shown there is no list yet: it loads
     * when the page is created.
     */
    public void updateFavoriteList() {
        if (mAdapter == null)
            return;
        mAdapter.clear();
        mAdapter.addAll(datasource.getAllFavoritedContacts());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(getActivity(), ContactViewActivity.class);
        i.putExtra("contact", mAdapter.getItem(position));
        getActivity().startActivity(i);
    }
}
