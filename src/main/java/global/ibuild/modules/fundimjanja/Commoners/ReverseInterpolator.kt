package global.ibuild.modules.fundimjanja.Commoners

import android.view.animation.Interpolator

/**
 * Runs an animation backwards: it starts at the end value and returns to the start, e.g. a view
 * animated to 1.5x scale pops up and shrinks back.
 */
class ReverseInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float = Math.abs(input - 1f)
}
