/*
 * Detail screen for one news item. newInstance puts the index in the arguments and onCreate reads
 * it back. getData looks the item up in DatabaseManager's news list on each call, so the index
 * must be valid for the list as it stands at that moment.
 */
package org.ralrivo.app;

import android.os.Bundle;

import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.WebPageData;

public class NewsDetailFragment extends DetailFragment {

    private int mNewsIndex;

    public static NewsDetailFragment newInstance(int newsIndex) {
        NewsDetailFragment f = new NewsDetailFragment();

        Bundle args = new Bundle();
        args.putInt("newsIndex", newsIndex);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNewsIndex = getArguments().getInt("newsIndex");
        }
    }

    @Override
    protected String getTitle() {
        return "News";
    }

    @Override
    protected WebPageData getData() {
        return DatabaseManager.get().getNews().get(mNewsIndex);
    }
}
