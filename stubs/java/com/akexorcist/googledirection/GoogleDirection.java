// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection, not served here). The
// Google Directions API is a Google service that can't be had: every request ends in
// DirectionCallback.onDirectionFailure, on the main looper, with an exception saying so.
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.request.DirectionRequest;

public final class GoogleDirection {

    private GoogleDirection() {
    }

    public static DirectionRequest withServerKey(String apiKey) {
        return new DirectionRequest(apiKey);
    }
}
