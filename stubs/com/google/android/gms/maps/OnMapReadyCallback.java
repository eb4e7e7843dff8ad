// Stand-in for the Google Maps Android API (a renderer needing a device's Play services): keeps only
// the members this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
