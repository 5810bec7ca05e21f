/*
 * Click handler that opens the promotion for dataId through the listener's fragment; the extra
 * arguments go to IbuildClickListener.
 */
package global.ibuild.modules.main_files.v2.fragments

import android.view.View

import global.ibuild.modules.shared_files.IbuildClickListener

class PromotionImageClickListener(
    val outer: PromotionResponseListener, val dataId: Long, o1: Any?, vararg os: Any?
) : IbuildClickListener(o1, *os) {
    override fun Click(v: View) {
        outer.fragment.openPromotion(dataId)
    }
}
