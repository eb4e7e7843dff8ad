/*
 * Shows the Visit menu screen: it inflates its layout, sets the page title and leaves the list
 * rows to the base class, which draws them from the visit pages that getWebPageDatas loads from
 * DatabaseManager. Tapping a row hands its index to MainActivity, which opens the matching visit
 * detail.
 */
package org.ralrivo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.WebPageData;

/**
 * Implementation of the Visit menu
 */
public class VisitMenuFragment extends MenuListFragment 
                               implements MenuListAdapter.OnClickHandler {

    /**
     * Creates the fragment with an empty argument Bundle, so nothing needs reading back from
     * arguments.
     */
    public static VisitMenuFragment newInstance() {
        VisitMenuFragment fragment = new VisitMenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visit_menu, container, false);

        // Page title
        TextView textView = (TextView)rootView.findViewById(R.id.pageTitle);
        textView.setText(R.string.page_title_visit);

        // Menu items
        setupList(rootView);
        return rootView;
    }

    @Override
    public void onMenuItemSelected(int index) {
        // The cast requires the host activity to be MainActivity.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.pushVisitDetail(index);
    }

    @Override
    protected ArrayList<WebPageData> getWebPageDatas() {
        // The cast through the raw ArrayList hands the visit list on as WebPageData entries with
        // no element-type check.
        return (ArrayList<WebPageData>) (ArrayList) DatabaseManager.get().getVisits();
    }

}
