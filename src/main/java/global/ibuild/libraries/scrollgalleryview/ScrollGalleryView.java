/*
 * Builds a vertical layout with a ViewPager that fills the height left over above a horizontally
 * scrolling row of thumbnails. addMedia appends entries to one shared media list, which both the
 * thumbnail row and the Pages adapter read, so a thumbnail's index is always its page's position.
 * A thumbnail tap moves the pager to its page, and every page selection calls the registered
 * ClickAction. Pages are built on demand as ImageViews that the entry's loader fills.
 * setThumbnailSize and setZoom only affect thumbnails and pages created after they are called, and
 * every setter returns this for chaining.
 */
package global.ibuild.libraries.scrollgalleryview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A swipeable gallery: one page per media entry above a scrolling strip of thumbnails. Tapping a
 * thumbnail opens its page; the registered action runs whenever a page is shown.
 */
public class ScrollGalleryView extends LinearLayout {

    /** Run with the position of the page being shown. */
    public interface ClickAction {
        void execute(int position);
    }

    /**
     * Entries are only appended, so list index, page position and thumbnail child index stay
     * equal.
     */
    private final List<MediaInfo> media = new ArrayList<>();
    private final ViewPager pager;
    private final LinearLayout thumbnails;
    /**
     * In pixels, read as each thumbnail is added; thumbnails already added keep their old size.
     */
    private int thumbnailSize = 100;
    /**
     * Read in instantiateItem, so only pages created after setZoom(true) get the pinch handler.
     */
    private boolean zoom;
    private ClickAction clickAction;

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pager = new ViewPager(context);
        // The generated id gives the pager a unique id, which view state saving looks it up by.
        pager.setId(View.generateViewId());
        pager.setAdapter(new Pages());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The action is looked up at selection time, so registerClickAction may come
                // before or after addMedia.
                if (clickAction != null) clickAction.execute(position);
            }
        });
        // A height of 0 with weight 1 lets the pager take whatever height the thumbnail strip
        // leaves.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        HorizontalScrollView strip = new HorizontalScrollView(context);
        thumbnails = new LinearLayout(context);
        strip.addView(thumbnails);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ScrollGalleryView setThumbnailSize(int size) {
        thumbnailSize = size;
        return this;
    }

    /** With zoom on, pages can be pinched to enlarge them up to four times. */
    public ScrollGalleryView setZoom(boolean zoom) {
        this.zoom = zoom;
        return this;
    }

    /**
     * The pages here are plain views, not fragments, so no manager is needed; the call stays part
     * of the builder chain the galleries use.
     */
    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        return this;
    }

    public ScrollGalleryView addMedia(List<MediaInfo> infos) {
        for (MediaInfo info : infos) {
            // The index is taken before the add, so it is the new entry's position; with three
            // entries already added, this thumbnail opens page 3.
            final int position = media.size();
            media.add(info);
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setOnClickListener(v -> pager.setCurrentItem(position));
            thumbnails.addView(thumb, new LayoutParams(thumbnailSize, thumbnailSize));
            // No callback is passed, so the loader reports nothing back.
            info.getLoader().loadThumbnail(getContext(), thumb, null);
        }
        // The adapter must be notified after media grows, because ViewPager throws when its
        // adapter's count changes without notice.
        pager.getAdapter().notifyDataSetChanged();
        return this;
    }

    public ScrollGalleryView setCurrentItem(int position) {
        // false jumps straight to the page without the scroll animation.
        pager.setCurrentItem(position, false);
        return this;
    }

    public ScrollGalleryView registerClickAction(ClickAction action) {
        clickAction = action;
        return this;
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return media.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key object, so an identity check
            // matches them.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A fresh view for each instantiation; ViewPager keeps only pages near the current one
            // and destroyItem detaches the rest.
            ImageView page = new ImageView(container.getContext());
            page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (zoom) enableZoom(page);
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            media.get(position).getLoader().loadMedia(container.getContext(), page, null);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private static void enableZoom(final ImageView page) {
        final ScaleGestureDetector detector = new ScaleGestureDetector(page.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // The new scale is the current scale times the gesture factor, clamped to
                        // 1..4; for example 3.5 × 1.5 = 5.25 becomes 4, and 1 × 0.8 stays 1, so a
                        // page never shrinks below its normal size.
                        float scale = Math.max(1f, Math.min(4f, page.getScaleX() * d.getScaleFactor()));
                        page.setScaleX(scale);
                        page.setScaleY(scale);
                        return true;
                    }
                });
        page.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            // The touch is claimed while two or more fingers are down or the page is enlarged;
            // otherwise returning false leaves it unclaimed.
            return event.getPointerCount() > 1 || page.getScaleX() > 1f;
        });
    }
}
