/*
 * Detail screen for one visit, chosen by an index passed in the arguments and looked up in
 * DatabaseManager's visit list on each getData call. After the shared reload, the visit at index 1
 * gets a bundled placeholder picture if no images were added.
 */
package org.ralrivo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.WebPageData;

public class VisitDetailFragment extends DetailFragment {

    private int mVisitIndex;

    public static VisitDetailFragment newInstance(int visitIndex) {
        VisitDetailFragment f = new VisitDetailFragment();

        Bundle args = new Bundle();
        args.putInt("visitIndex", visitIndex);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVisitIndex = getArguments().getInt("visitIndex");
        }
    }

    @Override
    protected String getTitle() {
        // Reads the title from resources, so the fragment must be attached to a context.
        return getContext().getString(R.string.page_title_visit);
    }

    @Override
    protected WebPageData getData() {
        return DatabaseManager.get().getVisits().get(mVisitIndex);
    }

    @Override
    protected void reload(View rootView)
    {
        super.reload(rootView);
        LinearLayout imageViews = (LinearLayout) rootView.findViewById(R.id.imageViewContainer);
        // The placeholder goes in only when the container has no children after the shared reload,
        // and only for index 1.
        if (imageViews.getChildCount() == 0 && mVisitIndex == 1) {
            // Hard-code a "placeholder" image.
            try
            {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
                addImage(imageViews, bitmap);
            }
            catch (Exception e)
            {
                // Any failure to decode or add the picture is only logged, and the screen carries
                // on without it.
                Log.e("DetailFragment", "Couldn't add the placeholder image for the directions and parking");
            }
        }
    }
}
