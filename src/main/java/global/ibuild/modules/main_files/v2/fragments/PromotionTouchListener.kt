package global.ibuild.modules.main_files.v2.fragments

import android.view.MotionEvent
import android.view.View

class PromotionTouchListener(
    private val outer: PromotionResponseListener, val dataId: Long
) : View.OnTouchListener {
    override fun onTouch(v: View, m: MotionEvent): Boolean {
        // Any touch event, not only a tap, opens the promotion, and returning true consumes it.
        outer.fragment.openPromotion(dataId)
        return true
    }
}
