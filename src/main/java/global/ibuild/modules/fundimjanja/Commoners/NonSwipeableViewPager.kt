package global.ibuild.modules.fundimjanja.Commoners

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that the user can't swipe: pages change only through setCurrentItem. A screen may
 * give swiping back with disableScroll(false).
 */
class NonSwipeableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var scrollDisabled = true

    fun disableScroll(disable: Boolean) {
        scrollDisabled = disable
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return !scrollDisabled && super.onInterceptTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return !scrollDisabled && super.onTouchEvent(event)
    }
}
