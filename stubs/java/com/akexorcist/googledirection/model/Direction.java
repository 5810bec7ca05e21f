// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection, not served here): a
// Directions API answer. None is ever received here (see request.DirectionRequest).
package com.akexorcist.googledirection.model;

import java.util.List;

public class Direction {

    private String status;
    private List<Route> routeList;

    public String getStatus() {
        return status;
    }

    public boolean isOK() {
        return "OK".equals(status);
    }

    public List<Route> getRouteList() {
        return routeList;
    }
}
