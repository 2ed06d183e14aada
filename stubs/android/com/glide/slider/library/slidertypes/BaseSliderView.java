// Replacement for the glide image slider library (not served by the registry), slide base class:
// one slide's image (a URL or a drawable resource) loaded with Glide, an optional progress bar
// while it loads, and a click listener.
package com.glide.slider.library.slidertypes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * Slides here carry only an image, load options, a progress flag and a click listener, with no
 * description text to set as in the library's BaseSliderView.
 */
public abstract class BaseSliderView {

    public interface OnSliderClickListener {

        void onSliderClick(BaseSliderView slider);
    }

    protected final Context mContext;
    private String mUrl;
    private int mRes;
    private RequestOptions mRequestOptions;
    private boolean mProgressBarVisible;
    private OnSliderClickListener mOnSliderClickListener;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    public BaseSliderView image(String url) {
        mUrl = url;
        return this;
    }

    public BaseSliderView image(int res) {
        mRes = res;
        return this;
    }

    public BaseSliderView setRequestOption(RequestOptions requestOptions) {
        mRequestOptions = requestOptions;
        return this;
    }

    public BaseSliderView setProgressBarVisible(boolean visible) {
        mProgressBarVisible = visible;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        mOnSliderClickListener = listener;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    protected boolean isProgressBarVisible() {
        return mProgressBarVisible;
    }

    /** A new view showing this slide. */
    public abstract View getView();

    /** Makes the slide clickable and loads its image into target; progress (may be null) hides when done. */
    protected void bindEventAndShow(View view, ImageView target, final ProgressBar progress) {
        view.setOnClickListener(v -> {
            if (mOnSliderClickListener != null) {
                mOnSliderClickListener.onSliderClick(this);
            }
        });

        RequestBuilder<Drawable> request = mUrl != null ? Glide.with(mContext).load(mUrl) : Glide.with(mContext).load(mRes);
        if (mRequestOptions != null) {
            request = request.apply(mRequestOptions);
        }
        if (progress != null) {
            request = request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    progress.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    progress.setVisibility(View.GONE);
                    return false;
                }
            });
        }
        request.into(target);
    }
}
