/*
 * Builds, for one menu item, a 48dp frame holding the item's icon and an 18dp badge pinned 6dp in
 * from the top-right, and installs it as the item's action view. update must run before
 * getBadgeTextView can find the badge, since the lookup walks the action view's children. An
 * action view takes over the item's touches, so the frame forwards its clicks to the activity's
 * onOptionsItemSelected.
 */
package global.ibuild.modules.support_modules.Badge;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import global.ibuild.modules.shared_files.IbuildClickListener;

/**
 * Gives a menu item an action view of its icon with a BadgeTextView over its top-right corner.
 * Tapping the action view selects the item as a plain menu item would.
 */
public class MenuItemBadge {

    /**
     * builder must not be null, since its icon is read unconditionally; with no icon set there,
     * the item's own icon is used. Each call builds a fresh frame and a hidden badge, so a count
     * set on an earlier badge is gone and must be set again.
     */
    public static void update(final Activity activity, final MenuItem menuItem, Builder builder) {
        if (menuItem == null) return;
        int size = dp(activity, 48), badgeSize = dp(activity, 18);
        FrameLayout frame = new FrameLayout(activity);
        frame.setLayoutParams(new FrameLayout.LayoutParams(size, size));

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(builder.iconDrawable != null ? builder.iconDrawable : menuItem.getIcon());
        icon.setScaleType(ImageView.ScaleType.CENTER);
        frame.addView(icon, new FrameLayout.LayoutParams(size, size));

        BadgeTextView badge = new BadgeTextView(activity);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.END);
        badgeParams.setMargins(0, dp(activity, 6), dp(activity, 6), 0);
        frame.addView(badge, badgeParams);

        // Without this listener, taps on the custom view would not reach the activity's menu
        // handling.
        frame.setOnClickListener(new IbuildClickListener(activity, menuItem) {
            @Override
            protected void Click(View v) {
                activity.onOptionsItemSelected(menuItem);
            }
        });
        menuItem.setActionView(frame);
    }

    /**
     * The badge that update put on this item, or null when update has not run for it.
     */
    public static BadgeTextView getBadgeTextView(MenuItem menuItem) {
        View actionView = menuItem == null ? null : menuItem.getActionView();
        if (!(actionView instanceof FrameLayout)) return null;
        FrameLayout frame = (FrameLayout) actionView;
        // Returns the first BadgeTextView child; the frame built by update holds one.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BadgeTextView) return (BadgeTextView) frame.getChildAt(i);
        }
        return null;
    }

    /**
     * Converts dp to pixels: on a screen of density 2, dp(48) is 96.
     */
    private static int dp(Activity activity, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    public static class Builder {
        private Drawable iconDrawable;

        public Builder iconDrawable(Drawable iconDrawable) {
            this.iconDrawable = iconDrawable;
            return this;
        }
    }
}
