/*
 * Base for grid menu screens. Subclasses supply the records through getWebPageDatas, handle taps
 * through onMenuItemSelected, and must call setupList while creating their view. While started, it
 * listens for DatabaseManager's content-change notification and reloads the adapter's list. The
 * grid's scroll state is kept in a field when state is saved and is reapplied when setupList
 * builds a new grid for the same fragment object.
 */
package org.ralrivo.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.WebPageData;
import org.ralrivo.app.util.NotificationCenter;

abstract public class MenuListFragment extends Fragment implements NotificationCenter.Observer, MenuListAdapter.OnClickHandler {
    private MenuListAdapter mAdapter;
    private GridView list;
    /**
     * Held only in this field, not in the Bundle, so it lasts only as long as this fragment
     * object.
     */
    private Parcelable state;

    @Override
    public void onStart() {
        // Content changes are observed only between onStart and onStop, so the grid catches up
        // here with any change made while it was stopped.
        NotificationCenter.get().addObserver(this, DatabaseManager.CONTENT_DID_CHANGE_NOTIFICATION_NAME, null);
        if (mAdapter != null) {
            mAdapter.setWebPageDatas(getWebPageDatas());
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        NotificationCenter.get().removeObserver(this);
        super.onStop();
    }

    @Override
    public void observe(String notificationName, Object sender) {
        if (notificationName.equals(DatabaseManager.CONTENT_DID_CHANGE_NOTIFICATION_NAME) && mAdapter != null){
            mAdapter.setWebPageDatas(getWebPageDatas());
        }
    }

    protected void setupList(View rootView) {
        list = (GridView) rootView.findViewById(R.id.listView);
        list.setSoundEffectsEnabled(false);
        // The host must be MainActivity, or this cast throws ClassCastException.
        MainActivity parent = (MainActivity) getActivity();
        ArrayList<WebPageData> datas = getWebPageDatas();
        mAdapter = new MenuListAdapter(parent, datas, MenuListFragment.this);
        list.setAdapter(mAdapter);
        if(state != null)
        {
            list.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Reads the grid, so setupList must have run first.
        state = list.onSaveInstanceState();
    }

    abstract protected ArrayList<WebPageData> getWebPageDatas();
}
