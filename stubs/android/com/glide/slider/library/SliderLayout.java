// Replacement for the glide image slider library (not served by the registry), slider view: a
// ViewPager over the slides added to it, a row of dots showing the current slide, and an
// automatic move to the next slide every setDuration milliseconds until stopAutoCycle.
package com.glide.slider.library;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.glide.slider.library.animations.DescriptionAnimation;
import com.glide.slider.library.slidertypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's SliderLayout, this one reads none of the slider's own XML attributes, so
 * auto-cycling always starts in the constructor with a 4000 ms period and the dots always start at
 * the bottom centre.
 */
public class SliderLayout extends FrameLayout {

    /** Page transformers; Default moves the slides side by side with no extra effect. */
    public enum Transformer {
        /**
         * Default is the only transformer here, while the library's enum offers many page
         * transformers.
         */
        Default
    }

    /** Where the dots of the slides are shown. */
    public enum PresetIndicators {
        /**
         * Center_Bottom is the only position here, while the library offers several indicator
         * positions.
         */
        Center_Bottom(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        final int gravity;

        PresetIndicators(int gravity) {
            this.gravity = gravity;
        }
    }

    private final List<BaseSliderView> mSliders = new ArrayList<>();
    private final ViewPager mViewPager;
    private final LinearLayout mIndicator;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mDuration = 4000;
    private boolean mCycling;
    private boolean mStopCyclingWhenTouch = true;
    private DescriptionAnimation mAnimation;

    private final Runnable mNextSlide = new Runnable() {
        @Override
        public void run() {
            if (mSliders.size() > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mSliders.size(), true);
            }
            mHandler.postDelayed(this, mDuration);
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mSliders.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                BaseSliderView slider = mSliders.get(position);
                View view = slider.getView();
                view.setTag(slider);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
                View view = mViewPager.findViewWithTag(mSliders.get(position));
                if (mAnimation != null && view != null) {
                    mAnimation.onNextItemAppear(view);
                }
            }
        });
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIndicator = new LinearLayout(context);
        addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, PresetIndicators.Center_Bottom.gravity));

        mCycling = true;
        mHandler.postDelayed(mNextSlide, mDuration);
    }

    public void addSlider(BaseSliderView slider) {
        mSliders.add(slider);
        mViewPager.getAdapter().notifyDataSetChanged();
        updateIndicator();
    }

    public void removeAllSliders() {
        mSliders.clear();
        mViewPager.getAdapter().notifyDataSetChanged();
        updateIndicator();
    }

    /**
     * The argument is ignored and pages always slide unchanged, whereas the library installs the
     * transformer that matches the chosen value.
     */
    public void setPresetTransformer(Transformer transformer) {
        // Default: no transformation of the pages.
        mViewPager.setPageTransformer(false, null);
    }

    public void setPresetIndicator(PresetIndicators preset) {
        ((LayoutParams) mIndicator.getLayoutParams()).gravity = preset.gravity;
        mIndicator.requestLayout();
    }

    public void setCustomAnimation(DescriptionAnimation animation) {
        mAnimation = animation;
    }

    public void setDuration(long duration) {
        mDuration = duration;
        if (mCycling) {
            mHandler.removeCallbacks(mNextSlide);
            mHandler.postDelayed(mNextSlide, mDuration);
        }
    }

    public void stopAutoCycle() {
        mCycling = false;
        mHandler.removeCallbacks(mNextSlide);
    }

    public void stopCyclingWhenTouch(boolean stop) {
        mStopCyclingWhenTouch = stop;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mStopCyclingWhenTouch && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stopAutoCycle();
        }
        return super.onInterceptTouchEvent(ev);
    }

    /** One dot per slide; the current slide's dot is opaque white, the others half transparent. */
    private void updateIndicator() {
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        while (mIndicator.getChildCount() < mSliders.size()) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, size, size / 2, size);
            mIndicator.addView(dot, params);
        }
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == mViewPager.getCurrentItem() ? 0xFFFFFFFF : 0x80FFFFFF);
            mIndicator.getChildAt(i).setBackground(shape);
        }
    }
}
