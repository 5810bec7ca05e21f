// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection, not served here): a
// directions request from origin to destination. The Google Directions API can't be had here, so
// execute posts onDirectionFailure to the main looper with an UnsupportedOperationException.
package com.akexorcist.googledirection.request;

import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.DirectionCallback;
import com.google.android.gms.maps.model.LatLng;

public class DirectionRequest {

    private final String apiKey;
    private LatLng origin;
    private LatLng destination;
    private String transportMode;

    public DirectionRequest(String apiKey) {
        this.apiKey = apiKey;
    }

    public DirectionRequest from(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public DirectionRequest to(LatLng destination) {
        this.destination = destination;
        return this;
    }

    public DirectionRequest transportMode(String transportMode) {
        this.transportMode = transportMode;
        return this;
    }

    public void execute(final DirectionCallback callback) {
        final Throwable failure = new UnsupportedOperationException(
                "The Google Directions API is not available here (" + transportMode + " from "
                        + origin + " to " + destination + ")");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onDirectionFailure(failure);
        });
    }
}
