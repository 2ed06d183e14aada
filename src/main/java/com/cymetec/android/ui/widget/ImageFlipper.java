package com.cymetec.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The gallery's ViewFlipper, declared in XML as image_flipper.
 */
public class ImageFlipper extends ViewFlipper {

    public ImageFlipper(Context context) {
        super(context);
    }

    public ImageFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
