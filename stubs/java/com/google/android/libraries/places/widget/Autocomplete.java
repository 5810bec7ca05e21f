// Stand-in for Google Places SDK (not served here): widget.Autocomplete. Place search is a Google
// service that can't be had, so nothing here opens a search screen. getPlaceFromIntent reads the
// Place that a picker put in its RESULT_OK Intent under the extra "places/selected_place" (the
// app's own map picker does this: intent.putExtra("places/selected_place", place)).
package com.google.android.libraries.places.widget;

import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;

public final class Autocomplete {

    private static final String EXTRA_PLACE = "places/selected_place";

    private Autocomplete() {
    }

    /** The picked place, or null when the Intent carries none. */
    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }
}
