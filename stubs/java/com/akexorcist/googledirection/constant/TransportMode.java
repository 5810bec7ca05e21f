// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection, not served here): the
// Directions API travel modes.
package com.akexorcist.googledirection.constant;

public final class TransportMode {
    public static final String DRIVING = "driving";

    private TransportMode() {
    }
}
