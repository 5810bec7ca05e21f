/*
 * Lays out a main view and a sliding panel, and turns one slide offset into the panel's top edge.
 * Calls to setPanelState, drags and taps all end in moveTo or animateTo. animateTo puts the layout
 * in DRAGGING, calls moveTo on each animation frame, and sets the target state when the animation
 * ends. onLayout derives the offset from the state again unless the state is DRAGGING.
 * onInterceptTouchEvent records on ACTION_DOWN whether the press is on the strip or the dimmed
 * area, and onTouchEvent acts on those flags.
 */
package global.ibuild.modules.support_modules.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layout of exactly two children: the main content, and a panel that slides up over it from the
 * bottom. Collapsed, only the panel's top strip shows (68dp, below the content); expanded, the
 * whole panel; anchored, the anchor point's share of the way; hidden, none of it. Moves between
 * states are animated. The strip can be dragged, or tapped to open and close the panel, and while
 * the panel is open the content behind it is dimmed and a tap there goes to the fade listener.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * DRAGGING covers both a finger drag and a running animation, and setPanelState rejects it as
     * a target.
     */
    public enum PanelState {EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING}

    public interface PanelSlideListener {
        /** Called as the panel moves: 0 is collapsed, 1 expanded, below 0 on the way to hidden. */
        default void onPanelSlide(View panel, float slideOffset) {
        }

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    /**
     * Its colour part is kept and its alpha is scaled by the slide offset in drawChild.
     */
    private static final int FADE_COLOR = 0x99000000;
    private static final int ANIMATION_MILLIS = 300;

    /**
     * Iterating a copy-on-write list means a listener added during a callback does not disturb the
     * loop in progress.
     */
    private final List<PanelSlideListener> listeners = new CopyOnWriteArrayList<>();
    private final Paint fade = new Paint();
    /**
     * Strip height in pixels, fixed at construction.
     */
    private final int panelHeight;
    private final int touchSlop;
    private PanelState state = PanelState.COLLAPSED;
    /**
     * 0 is collapsed, 1 expanded and below 0 toward hidden; while DRAGGING it survives layout
     * passes.
     */
    private float slideOffset;
    private float anchorPoint = 1f;
    private OnClickListener fadeOnClickListener;
    private ValueAnimator animator;
    /**
     * The pointer Y and the offset at ACTION_DOWN; drag offsets are measured from them.
     */
    private float downY, downOffset;
    /**
     * Set at ACTION_DOWN in onInterceptTouchEvent and read by onTouchEvent; dragging turns true
     * once movement passes the touch slop.
     */
    private boolean downOnStrip, downOnFade, dragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, a density of 2.0 gives 136 pixels; the cast truncates any fraction.
        panelHeight = (int) (68 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    /** Share of the way up (0 to 1) at which ANCHORED stops. */
    public void setAnchorPoint(float anchorPoint) {
        // Values outside (0, 1], NaN included, are ignored, so the anchor can never coincide with
        // collapsed.
        if (anchorPoint > 0 && anchorPoint <= 1) {
            this.anchorPoint = anchorPoint;
            // Only an anchored panel's position depends on this value; onLayout recomputes it.
            if (state == PanelState.ANCHORED) requestLayout();
        }
    }

    public void setFadeOnClickListener(OnClickListener listener) {
        fadeOnClickListener = listener;
    }

    public void setPanelState(PanelState newState) {
        if (newState == null || newState == PanelState.DRAGGING)
            throw new IllegalArgumentException("Panel state must be EXPANDED, COLLAPSED, ANCHORED or HIDDEN");
        if (newState == state) return;
        // Before the first layout, or without both children, there is nothing to animate, so the
        // state is set directly and onLayout places the panel.
        if (getHeight() == 0 || getChildCount() < 2) {
            changeState(newState);
            requestLayout();
        } else {
            animateTo(newState);
        }
    }

    private View panel() {
        return getChildAt(1);
    }

    private int slideUnit() {
        // The pixel distance between the collapsed and expanded tops, e.g. a 636 px panel with a
        // 136 px strip gives 500. The floor of 1 keeps the divisions in offsetFor and onTouchEvent
        // off zero.
        return Math.max(1, panel().getMeasuredHeight() - panelHeight);
    }

    private float offsetFor(PanelState s) {
        switch (s) {
            case EXPANDED: return 1f;
            case ANCHORED: return anchorPoint;
            // Lowers the top by one strip height, e.g. with a unit of 500 and a strip of 136 the
            // offset is -0.272, which pushes the whole panel below the bottom edge.
            case HIDDEN: return -panelHeight / (float) slideUnit();
            default: return 0f;
        }
    }

    private int topFor(float offset) {
        // Example: height 1000, no padding, strip 136, offset 0.5, unit 500 gives 1000 - 136 - 250
        // = 614.
        return getHeight() - getPaddingBottom() - panelHeight - Math.round(offset * slideUnit());
    }

    private void changeState(PanelState newState) {
        PanelState previous = state;
        state = newState;
        // onMeasure gives the content a different height only when HIDDEN, so a new layout pass is
        // requested only on entering or leaving that state.
        if ((previous == PanelState.HIDDEN) != (newState == PanelState.HIDDEN)) requestLayout();
        for (PanelSlideListener l : listeners) l.onPanelStateChanged(panel(), previous, newState);
    }

    private void moveTo(float offset) {
        slideOffset = offset;
        // Shifting by the difference moves the panel on each frame without a layout pass.
        panel().offsetTopAndBottom(topFor(offset) - panel().getTop());
        invalidate();
        for (PanelSlideListener l : listeners) l.onPanelSlide(panel(), offset);
    }

    private void animateTo(final PanelState target) {
        // cancel() makes the old animation's end callback see its cancelled flag, so that
        // animation's target state is never applied.
        if (animator != null) animator.cancel();
        if (state != PanelState.DRAGGING) changeState(PanelState.DRAGGING);
        // Starting from the current offset lets an interrupted move or a drag continue without a
        // jump.
        animator = ValueAnimator.ofFloat(slideOffset, offsetFor(target));
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(a -> moveTo((Float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // A cancelled animator still gets onAnimationEnd, so without this check it would
                // set its own target and null a field that may already hold a newer animator.
                if (cancelled) return;
                animator = null;
                changeState(target);
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getChildCount() < 2) return;
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        // Unless hidden, the content stops above the collapsed strip.
        int mainHeight = state == PanelState.HIDDEN ? innerHeight : innerHeight - panelHeight;
        View main = getChildAt(0);
        main.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, mainHeight), MeasureSpec.EXACTLY));
        int panelSpec;
        // MATCH_PARENT gets exactly the inner height, WRAP_CONTENT at most that, and a fixed size
        // is capped to it.
        int wanted = panel().getLayoutParams().height;
        if (wanted == LayoutParams.MATCH_PARENT) panelSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
        else if (wanted == LayoutParams.WRAP_CONTENT) panelSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
        else panelSpec = MeasureSpec.makeMeasureSpec(Math.min(wanted, innerHeight), MeasureSpec.EXACTLY);
        panel().measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), panelSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() < 2) return;
        View main = getChildAt(0);
        int left = getPaddingLeft();
        main.layout(left, getPaddingTop(), left + main.getMeasuredWidth(), getPaddingTop() + main.getMeasuredHeight());
        // A settled panel sits where its state puts it; a moving one stays where it has got to.
        if (state != PanelState.DRAGGING) slideOffset = offsetFor(state);
        int top = topFor(slideOffset);
        panel().layout(left, top, left + panel().getMeasuredWidth(), top + panel().getMeasuredHeight());
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == getChildAt(0) && getChildCount() > 1 && slideOffset > 0) {
            // Example: the alpha is 153, so at offset 0.5 the dim alpha is round(76.5) = 77, and
            // it stops growing past offset 1.
            int alpha = Math.round(Color.alpha(FADE_COLOR) * Math.min(1f, slideOffset));
            fade.setColor(FADE_COLOR & 0x00FFFFFF | alpha << 24);
            // The rectangle ends at the panel's top, so only the content still visible above the
            // panel is dimmed.
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), panel().getTop(), fade);
        }
        return more;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2 || !isEnabled()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downOffset = slideOffset;
                dragging = false;
                downOnStrip = state != PanelState.HIDDEN && ev.getY() >= panel().getTop() && ev.getY() < panel().getTop() + panelHeight;
                downOnFade = fadeOnClickListener != null && slideOffset > 0 && ev.getY() < panel().getTop();
                // A press on the dimmed area is taken from the children at once so its tap reaches
                // the fade listener. A strip press is intercepted only after moving past the slop,
                // so the strip's children still get taps.
                return downOnFade;
            case MotionEvent.ACTION_MOVE:
                return downOnStrip && Math.abs(ev.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2 || !isEnabled()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return downOnStrip || downOnFade;
            case MotionEvent.ACTION_MOVE:
                // When no child took the down event, moves come here directly without passing the
                // interception check, so the slop test is repeated.
                if (downOnStrip && !dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    if (animator != null) animator.cancel();
                    animator = null;
                    if (state != PanelState.DRAGGING) changeState(PanelState.DRAGGING);
                }
                // Moving up raises the offset, e.g. unit 500, start 0, 250 px up gives 0.5.
                // Clamping to 0..1 keeps a drag from hiding or overshooting the panel.
                if (dragging) moveTo(Math.max(0f, Math.min(1f, downOffset + (downY - ev.getY()) / slideUnit())));
                return true;
            // A drag settles. A dimmed-area press fires the listener only if released still above
            // the panel; downOnFade was set only when a listener existed. A strip tap opens a
            // collapsed panel, to ANCHORED if the anchor is below 1, and otherwise collapses it.
            case MotionEvent.ACTION_UP:
                if (dragging) settle();
                else if (downOnFade && ev.getY() < panel().getTop()) fadeOnClickListener.onClick(this);
                else if (downOnStrip) setPanelState(state == PanelState.COLLAPSED ? (anchorPoint < 1f ? PanelState.ANCHORED : PanelState.EXPANDED) : PanelState.COLLAPSED);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still settles, so the panel never stays in DRAGGING.
                if (dragging) settle();
                return true;
            default:
                return true;
        }
    }

    /** After a drag, goes to whichever of collapsed, anchored and expanded is nearest. */
    private void settle() {
        dragging = false;
        PanelState nearest = PanelState.COLLAPSED;
        // The strict comparison keeps the earlier candidate on ties: with the anchor at 0.5, an
        // offset of 0.75 settles ANCHORED. With the anchor at 1, a drag near the top settles as
        // ANCHORED, not EXPANDED.
        for (PanelState s : new PanelState[]{PanelState.ANCHORED, PanelState.EXPANDED}) {
            if (Math.abs(offsetFor(s) - slideOffset) < Math.abs(offsetFor(nearest) - slideOffset)) nearest = s;
        }
        animateTo(nearest);
    }
}
