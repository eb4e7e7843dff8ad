/*
 * Shows one detail page: fragment_detail is inflated, the title and the body HTML are filled in
 * from the subclass, and an image view is added for each of the page's images that the database
 * already holds. Between onStart and onStop the fragment observes the content-change notification.
 * Each such notification re-runs reload on the existing root view, which rebuilds the image list
 * from scratch, so images appear as their downloads finish.
 */
package org.ralrivo.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.WebPageData;
import org.ralrivo.app.util.NotificationCenter;

/**
 * Base for detail pages: the title, the body HTML and the page's images below it. Subclasses
 * supply the title and the data.
 */
abstract public class DetailFragment extends Fragment implements NotificationCenter.Observer {

    /**
     * Called again on every reload, so the title shown follows whatever this returns at that
     * moment.
     */
    abstract protected String getTitle();

    /**
     * Read on every reload; the result and its imageUrls must not be null, since body is passed on
     * and imageUrls is iterated without a check.
     */
    abstract protected WebPageData getData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        // The view is passed in because getView() still returns null until onCreateView has
        // returned.
        reload(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        // Reloads when new content or a downloaded image arrives, like MenuListFragment.
        NotificationCenter.get().addObserver(this, DatabaseManager.CONTENT_DID_CHANGE_NOTIFICATION_NAME, null);
        super.onStart();
    }

    @Override
    public void onStop() {
        NotificationCenter.get().removeObserver(this);
        super.onStop();
    }

    @Override
    public void observe(String notificationName, Object sender) {
        // getView() is null once the view has been destroyed, and a notification can still arrive
        // then, so it is ignored.
        if (notificationName.equals(DatabaseManager.CONTENT_DID_CHANGE_NOTIFICATION_NAME) && getView() != null) {
            reload(getView());
        }
    }

    protected void reload(View rootView) {
        DatabaseManager database = DatabaseManager.get();
        WebPageData data = getData();
        ((TextView) rootView.findViewById(R.id.pageTitle)).setText(getTitle());
        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        // Relative links and image sources in the fixed-up HTML resolve against the database's
        // base URL; no history URL is kept.
        webView.loadDataWithBaseURL(database.getBaseURL(), database.fixUpHtml(data.body), "text/html", "UTF-8", null);

        LinearLayout imageViews = (LinearLayout) rootView.findViewById(R.id.imageViewContainer);
        // Without clearing, every content-change reload would append a second copy of each image.
        imageViews.removeAllViews();
        for (String imageUrl : data.imageUrls) {
            // Images not yet downloaded are left out until the download's reload.
            Bitmap bitmap = database.getBitmap(imageUrl);
            if (bitmap != null) {
                addImage(imageViews, bitmap);
            }
        }
    }

    /**
     * With a full-width, wrap-content view and adjusted bounds, the image's height follows its
     * aspect ratio.
     */
    protected void addImage(LinearLayout imageViews, Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bitmap);
        imageViews.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
