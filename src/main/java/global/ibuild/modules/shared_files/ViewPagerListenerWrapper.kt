/*
 * Adapts IbuildOnPageChangeListener to ViewPagerListener by forwarding only page selection to the
 * wrapped listener. Scroll position and scroll state callbacks are ignored.
 */
package global.ibuild.modules.shared_files

import android.content.Context

class ViewPagerListenerWrapper(context: Context, val listener: ViewPagerListener) :
    global.ibuild.modules.shared_files.IbuildOnPageChangeListener(context) {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun PageSelected(position: Int) {
        listener.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
