// Replacement for the glide image slider library (not served by the registry), slide animation:
// the slide that comes into view fades in. (The slides here carry no description text.)
package com.glide.slider.library.animations;

import android.view.View;

public class DescriptionAnimation {

    public void onNextItemAppear(View view) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(400);
    }
}
