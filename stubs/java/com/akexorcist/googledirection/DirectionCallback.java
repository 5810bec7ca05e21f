// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection, not served here): the
// result of a directions request.
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.model.Direction;

public interface DirectionCallback {
    void onDirectionSuccess(Direction direction, String rawBody);

    void onDirectionFailure(Throwable t);
}
