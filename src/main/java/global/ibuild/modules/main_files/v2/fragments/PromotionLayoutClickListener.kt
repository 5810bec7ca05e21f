/*
 * Set on the promotion layout, a click calls openPromotion(dataId) on the response listener's
 * fragment, as the image listener does.
 */
package global.ibuild.modules.main_files.v2.fragments

import android.view.View

import global.ibuild.modules.shared_files.IbuildClickListener

class PromotionLayoutClickListener(
    val outer: PromotionResponseListener, val dataId: Long, o1: Any?, vararg os: Any?
) :IbuildClickListener(o1, *os) {
    override fun Click(v: View) {
        outer.fragment.openPromotion(dataId)
    }
}
