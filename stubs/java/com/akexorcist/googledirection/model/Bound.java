// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection, not served here): the box
// around a route.
package com.akexorcist.googledirection.model;

public class Bound {

    private Coordination southwestCoordination;
    private Coordination northeastCoordination;

    public Coordination getSouthwestCoordination() {
        return southwestCoordination;
    }

    public Coordination getNortheastCoordination() {
        return northeastCoordination;
    }
}
