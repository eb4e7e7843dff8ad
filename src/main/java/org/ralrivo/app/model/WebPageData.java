package org.ralrivo.app.model;

import java.util.ArrayList;

/**
 * This base class is used to store info about a web page.
 */
public class WebPageData
{
    public String url;
    public String title;
    public String body;
    public ArrayList<String> imageUrls;


    /**
     * Initializes this web page data object.
     */
    public void init(String url, String title, String body, ArrayList<String> imageUrls)
    {
        this.url = url;
        this.title = title;
        this.body = body;

        // The list is stored as given, not copied.
        this.imageUrls = imageUrls;
    }

    /**
     * Returns the name of the image that is used for thumbnail images in
     * list views, or the placeholder if there are no images.
     */
    public String getThumbnailImageName()
    {
        // The first image URL serves as the thumbnail; a null or empty list both fall back to the
        // database placeholder name.
        return (imageUrls == null || imageUrls.size() == 0)
            ? DatabaseManager.get().getPlaceholderThumbnailImageName()
            : imageUrls.get(0);
    }

}
