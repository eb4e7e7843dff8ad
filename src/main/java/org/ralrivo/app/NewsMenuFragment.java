/*
 * Grid menu of the news list. It inflates its own layout, sets the page title and lets
 * MenuListFragment build the grid; a tap pushes the detail for the tapped position. Positions
 * match news indices because the grid and the detail screen both read DatabaseManager's news list.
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

public class NewsMenuFragment extends MenuListFragment implements MenuListAdapter.OnClickHandler {

    public static NewsMenuFragment newInstance() {
        NewsMenuFragment f = new NewsMenuFragment();
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_menu, container, false);

        TextView text = (TextView)rootView.findViewById(R.id.pageTitle);
        text.setText(R.string.page_title_news);

        setupList(rootView);

        return rootView;
    }

    @Override
    public void onMenuItemSelected(int index) {
        MainActivity parent = (MainActivity) getActivity();
        // The host must be MainActivity for this cast to succeed.
        parent.pushNewsDetail(index);
    }

    @Override
    protected ArrayList<WebPageData> getWebPageDatas() {
        // The cast through a raw ArrayList only changes the static element type; no element is
        // checked or copied.
        return (ArrayList<WebPageData>) (ArrayList) DatabaseManager.get().getNews();
    }
}
