package global.ibuild.modules.main_files.v2.fragments

import android.view.MotionEvent
import android.view.View

class PromotionTouchListener(
    private val outer: PromotionResponseListener, val dataId: Long
) : View.OnTouchListener {
    override fun onTouch(v: View, m: MotionEvent): Boolean {
        // Only the end of a touch opens the promotion, and returning false leaves the event to the view.
        if (m.actionMasked == MotionEvent.ACTION_UP) {
            outer.fragment.openPromotion(dataId)
        }
        return false
    }
}
