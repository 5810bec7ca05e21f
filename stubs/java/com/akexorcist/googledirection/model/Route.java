// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection, not served here): one route
// of a Directions API answer.
package com.akexorcist.googledirection.model;

import java.util.List;

public class Route {

    private String summary;
    private List<Leg> legList;
    private Bound bound;

    public String getSummary() {
        return summary;
    }

    public List<Leg> getLegList() {
        return legList;
    }

    public Bound getBound() {
        return bound;
    }
}
