/*
 * Callbacks for hunt completion, a newly discovered node, and showing a hint at a map location.
 */
package org.ralrivo.app.scavengerhunt;

import com.google.android.gms.maps.model.LatLng;

public interface ScavengerHuntListener {
    void onScavengerHuntCompleted(ScavengerHunt hunt);
    void onNodeDiscovered(HuntNode node);
    void showNodeHint(LatLng location);
}
