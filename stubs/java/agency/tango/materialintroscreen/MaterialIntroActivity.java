// Stand-in for material-intro-screen's MaterialIntroActivity (agency.tango, not served here): a
// ViewPager of SlideFragments with Back and Next buttons, built in code. Next (or a forward swipe)
// is refused with the slide's error message while canMoveFurther() is false; Next on the last
// slide calls onFinish(), which does not close the activity. As in the fork the app was written
// against, viewPager and nextButton are static.
package agency.tango.materialintroscreen;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

public class MaterialIntroActivity extends AppCompatActivity {

    /** Below the range of generated resource ids (0x7f...), so it never clashes with R.id. */
    private static final int PAGER_ID = 0x00ff1001;

    public static ViewPager viewPager;
    public static Button nextButton;

    private Button backButton;
    private FrameLayout root;
    private ViewTranslationWrapper backButtonTranslationWrapper;
    private final List<SlideFragment> slides = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private int shownPosition;
    private boolean dragging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        viewPager = new ViewPager(this);
        viewPager.setId(PAGER_ID);
        root.addView(viewPager, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new Button(this);
        backButton.setText("Back");
        nextButton = new Button(this);
        nextButton.setText("Next");
        bar.addView(backButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(nextButton);
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);

        backButtonTranslationWrapper = new ViewTranslationWrapper(backButton);
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(v -> moveBack());
        nextButton.setOnClickListener(v -> moveNext());

        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                float enter = position == 0 ? offset : 1f;
                backButton.setVisibility(enter > 0 ? View.VISIBLE : View.INVISIBLE);
                backButtonTranslationWrapper.enterTranslate(enter);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) dragging = true;
                if (state == ViewPager.SCROLL_STATE_IDLE) dragging = false;
            }

            @Override
            public void onPageSelected(int position) {
                if (dragging && position > shownPosition && !slides.get(shownPosition).canMoveFurther()) {
                    showError(slides.get(shownPosition));
                    viewPager.setCurrentItem(shownPosition, true);
                    return;
                }
                shownPosition = position;
                colourFor(position);
            }
        });
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        colourFor(viewPager.getCurrentItem());
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslationWrapper;
    }

    /** The library fades the last slide out as it is passed; that fade is not drawn here. */
    public void enableLastSlideAlphaExitTransition(boolean enable) {
    }

    /** Called when Next is pressed on the last slide and that slide may be left. */
    public void onFinish() {
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() > 0) moveBack();
        else super.onBackPressed();
    }

    private void moveBack() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    private void moveNext() {
        int position = viewPager.getCurrentItem();
        if (position >= slides.size()) return;
        SlideFragment slide = slides.get(position);
        if (!slide.canMoveFurther()) {
            showError(slide);
        } else if (position == slides.size() - 1) {
            onFinish();
        } else if (viewPager.getCurrentItem() == position) {
            // canMoveFurther may have moved the pager itself; then that page stands.
            viewPager.setCurrentItem(position + 1, true);
        }
    }

    private void showError(SlideFragment slide) {
        Toast.makeText(this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    private void colourFor(int position) {
        if (position >= slides.size()) return;
        SlideFragment slide = slides.get(position);
        root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        ColorStateList buttons = ColorStateList.valueOf(ContextCompat.getColor(this, slide.buttonsColor()));
        ViewCompat.setBackgroundTintList(nextButton, buttons);
        ViewCompat.setBackgroundTintList(backButton, buttons);
        nextButton.setText(position == slides.size() - 1 ? "Finish" : "Next");
    }
}
