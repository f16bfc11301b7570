package com.brareto.sarenet.saremobile.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.brareto.sarenet.saremobile.R;
import com.brareto.sarenet.saremobile.adapters.CallAdapter;
import com.brareto.sarenet.saremobile.database.CallHistoryDataSource;

/**
 * The newest calls, newest first. A long press deletes one call; the menu clears the history.
 */
public class HistoryFragment extends ListFragment {

    private static HistoryFragment INSTANCE = null;

    private CallHistoryDataSource datasource;
    private CallAdapter mAdapter;

    public static HistoryFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HistoryFragment();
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
        setHasOptionsMenu(true);
        datasource = new CallHistoryDataSource(getActivity());
        mAdapter = new CallAdapter(getActivity(), datasource.getAllCalls());
        setListAdapter(mAdapter);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                datasource.deleteSingleCallFromHistory(mAdapter.getItem(position));
                mAdapter.removeItem(position);
                return true;
            }
        });
    }

    /**
     * Reloads the history. Before the page has been shown there is no list yet: it loads when
     * the page is created.
     */
    public void updateListData() {
        if (mAdapter == null)
            return;
        mAdapter.clear();
        mAdapter.addAllItems(datasource.getAllCalls());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_clear_history)
            return super.onOptionsItemSelected(item);
        datasource.deleteCallHistory();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        return true;
    }
}
