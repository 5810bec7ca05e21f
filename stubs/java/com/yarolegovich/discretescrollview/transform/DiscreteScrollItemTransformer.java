// Stand-in for DiscreteScrollView (com.yarolegovich, not served here): changes an item by its
// position from the centre (0 = centred, -1/1 = one item width to the left/right).
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
