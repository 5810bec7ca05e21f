// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection, not served here): one
// corner of a route's box.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

public class Coordination {

    private LatLng coordination;

    public LatLng getCoordination() {
        return coordination;
    }
}
