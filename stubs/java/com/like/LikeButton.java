// Stand-in for LikeButton (com.like, not served here): a toggle ImageView that shows the like or
// unlike drawable and tells its OnLikeListener on each tap. The library's burst animation is left
// out.
package com.like;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This stub extends ImageView, whereas the real LikeButton is a FrameLayout that holds its icon
 * and effect views.
 */
public class LikeButton extends ImageView {

    private Drawable likeDrawable;
    private Drawable unlikeDrawable;
    private boolean liked;
    private OnLikeListener listener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            liked = !liked;
            show();
            if (listener == null) return;
            if (liked) listener.liked(this);
            else listener.unLiked(this);
        });
    }

    public void setLikeDrawable(Drawable drawable) {
        likeDrawable = drawable;
        show();
    }

    public void setUnlikeDrawable(Drawable drawable) {
        unlikeDrawable = drawable;
        show();
    }

    public void setIconSizeDp(int dp) {
        int px = Math.round(dp * getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            setLayoutParams(new ViewGroup.LayoutParams(px, px));
        } else {
            params.width = px;
            params.height = px;
            requestLayout();
        }
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }

    private void show() {
        setImageDrawable(liked ? likeDrawable : unlikeDrawable);
    }
}
