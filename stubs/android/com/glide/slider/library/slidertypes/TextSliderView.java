// Replacement for the glide image slider library (not served by the registry), image slide: the
// slide's image filling the slide, with a centred progress bar while it loads when asked for.
package com.glide.slider.library.slidertypes;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class TextSliderView extends BaseSliderView {

    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        FrameLayout slide = new FrameLayout(mContext);
        ImageView image = new ImageView(mContext);
        slide.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar progress = null;
        if (isProgressBarVisible()) {
            progress = new ProgressBar(mContext);
            slide.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        bindEventAndShow(slide, image, progress);
        return slide;
    }
}
