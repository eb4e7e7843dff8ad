/*
 * Extends the shared web page record with a map node id, a coordinate pair and a clue. init fills
 * the inherited page fields first, then these four.
 */
package org.ralrivo.app.model;

import java.util.ArrayList;

public class AnimalData extends WebPageData
{
    public int nodeId;
    public float longitude;
    public float latitude;

    public String clue;

    /**
     * Initializes this animal data object.
     */
    public void init(String url, String title, String body, ArrayList<String> imageUrls, 
                     int nodeId, float longitude, float latitude, String clue)
    {
        super.init(url, title, body, imageUrls);

        this.nodeId = nodeId;
        this.longitude = longitude;
        this.latitude = latitude;

        this.clue = clue;
    }
}
