// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection, not served here): one leg
// of a route, as the points of its path.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Leg {

    private ArrayList<LatLng> directionPoint;

    public ArrayList<LatLng> getDirectionPoint() {
        return directionPoint;
    }
}
