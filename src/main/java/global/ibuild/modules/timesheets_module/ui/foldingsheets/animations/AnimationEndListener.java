/*
 * Lets subclasses implement only onAnimationEnd by supplying empty start and repeat callbacks; the
 * class stays abstract until onAnimationEnd is written.
 */
package global.ibuild.modules.timesheets_module.ui.foldingsheets.animations;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
