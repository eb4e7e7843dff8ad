/*
 * Parses a JSON object whose "poi" member maps each identifier to an array of objects with
 * latitude and longitude, and builds a map from identifier to point list. load swaps in the new
 * map only after every entry parses, so a failed load keeps any earlier map. getPOIsByIdentifier
 * returns null before any successful load, and also for an identifier that is not present.
 */
package org.ralrivo.app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapData {

    public static class POI {
        public double latitude = 0.0;
        public double longitude = 0.0;

        POI(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private HashMap<String, ArrayList<POI>> mPOIs;

    /**
     * Loads this map data.
     */
    boolean load(JSONObject mapJSONData) {
        boolean result = true;

        try
        {
            JSONObject jsonPOIs = mapJSONData.getJSONObject("poi");

            HashMap<String, ArrayList<POI>> newPOIs = new HashMap<String, ArrayList<POI>>();

            Iterator<String> it = jsonPOIs.keys();
            while (it.hasNext())
            {
                String identifier = (String)it.next();

                JSONArray jsonPOIArray = jsonPOIs.getJSONArray(identifier);

                ArrayList<POI> poiArray = new ArrayList<POI>();
                // Each array element must be an object with numeric longitude and latitude. A
                // missing key throws and aborts the entire load, not just this identifier.
                for (int i = 0; i != jsonPOIArray.length(); ++i)
                {
                    JSONObject jsonPOI = jsonPOIArray.getJSONObject(i);

                    double longitude = jsonPOI.getDouble("longitude");
                    double latitude = jsonPOI.getDouble("latitude");

                    poiArray.add(new POI(latitude, longitude));
                }

                newPOIs.put(identifier, poiArray);
            }

            // The map is assigned only after the whole object has parsed, so a JSONException
            // partway through never leaves a partially filled map in place.
            mPOIs = newPOIs;
        }
        catch (JSONException e)
        {
            // Any missing key or wrong type makes the whole load report false. The stack trace is
            // printed and nothing is rethrown.
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns a POI array for the specified identifier, or null if the
     * identifier is invalid.
     */
    ArrayList<POI> getPOIsByIdentifier(String identifier) {
        return mPOIs == null ? null : mPOIs.get(identifier);
    }

}
