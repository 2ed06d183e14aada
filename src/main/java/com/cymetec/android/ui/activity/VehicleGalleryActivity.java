/*
 * Shows a vehicle's profile photo followed by its other photos in a swipeable flipper, with a
 * "current/total" counter. onCreate reads the vehicle from the local database using the id in the
 * extras and adds one Glide-loaded ImageView per photo. It starts on the photo whose URL matches
 * the passed URL. Every touch also goes to a gesture listener whose fling handler flips the images
 * and keeps the 1-based mCurrView in step with the 0-based flipper child, wrapping at both ends.
 */
package com.cymetec.android.ui.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cymetec.android.R;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.widget.ImageFlipper;
import com.cymetec.android.util.Util;

public class VehicleGalleryActivity extends BaseActivity {

    /**
     * A fling counts only if it travels more than 120 px horizontally, drifts at most 250 px
     * vertically and moves faster than 200 px/s horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * mCurrView is the 1-based position shown in the counter; mNumView is the number of flipper
     * children, already 1 for the profile photo.
     */
    private int mCurrView = 1;
    private int mNumView = 1;

    private Animation mSlideLeftIn;
    private Animation mSlideLeftOut;
    private Animation mSlideRightIn;
    private Animation mSlideRightOut;

    private GestureDetector mGestureDetector;
    private TextView mNavigationTv;
    private ImageFlipper mImageFlipper;
    private VehicleDb mVehicleDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        enableDatabase();

        Bundle extras = validateIntentExtra(savedInstanceState);
        String vehicleId = extras.getString(Util.getIntentName("vehicle.idx"));
        String currUrl = extras.getString(Util.getIntentName("photo.url"));
        mVehicleDb = new VehicleDb(getDatabase());
        Vehicle vehicle = mVehicleDb.getDetail(vehicleId);

        mGestureDetector = new GestureDetector(new MyGestureDetector());
        mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        mSlideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        mSlideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        mSlideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

        mNavigationTv = (TextView) findViewById(R.id.tv_navigation);
        mImageFlipper = (ImageFlipper) findViewById(R.id.image_flipper);
        View close = findViewById(R.id.tv_close);

        ImageView profileView = new ImageView(this);
        Glide.with(this).load(vehicle.profilePhoto)
                .placeholder(getVehiclePlaceholder(vehicle.type.id))
                .error(getVehiclePlaceholder(vehicle.type.id))
                .diskCacheStrategy(DiskCacheStrategy.DATA).into(profileView);
        // Index 0 is reserved for the profile photo, so it is always the first image and counter
        // position 1.
        mImageFlipper.addView(profileView, 0);

        if(vehicle.photos != null && vehicle.photos.length > 0) {
            for (String photo : vehicle.photos) {
                ImageView imageView = new ImageView(this);
                Glide.with(this).load(photo)
                        .placeholder(getVehiclePlaceholder(vehicle.type.id))
                        .error(getVehiclePlaceholder(vehicle.type.id))
                        .diskCacheStrategy(DiskCacheStrategy.DATA).into(imageView);
                // Each photo is appended after every view added so far, and the count is raised
                // before the match check. With the profile plus two photos, a match on the first
                // photo sets mCurrView to 2 and shows child 1.
                mImageFlipper.addView(imageView, mNumView);
                mNumView++;
                // If no photo matches currUrl, mCurrView stays 1 and the profile photo shows; if
                // several match, the last one wins.
                if(photo.equals(currUrl)) {
                    mCurrView = mNumView;
                    mImageFlipper.setDisplayedChild(mCurrView - 1);
                }
            }
        }

        // With the profile plus two photos and the second photo selected, this reads "3/3".
        String gallery = mCurrView + "/" + mNumView;
        mNavigationTv.setText(gallery);
        close.setOnClickListener(v -> finish());
    }

    @Override
    public void onResume() {
        super.onResume();
        mVehicleDb.reload(getDatabase());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the launching intent's extras into the saved state so the restored bundle carries
        // the same vehicle id and photo URL keys that onCreate reads.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The views still receive every event, but their return value is dropped; the gesture
        // detector's result is reported instead.
        super.dispatchTouchEvent(ev);
        return mGestureDetector.onTouchEvent(ev);
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            try {
                // Flings that drift too far vertically are ignored and leave the counter
                // untouched, because this returns before the label update.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Slide-left animations with showNext advance the flipper, which wraps from
                    // its last child to the first. At 3/3, mCurrView becomes 4, exceeds 3 and is
                    // reset to 1 to match.
                    mImageFlipper.setInAnimation(mSlideLeftIn);
                    mImageFlipper.setOutAnimation(mSlideLeftOut);
                    mImageFlipper.showNext();
                    mCurrView++;
                    if(mCurrView > mNumView) mCurrView = 1;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // left to Right swipe
                    mImageFlipper.setInAnimation(mSlideRightIn);
                    mImageFlipper.setOutAnimation(mSlideRightOut);
                    mImageFlipper.showPrevious();
                    // Mirror of the forward case: at 1/3, mCurrView drops to 0 and wraps to 3,
                    // matching showPrevious going to the last child.
                    mCurrView--;
                    if(mCurrView <= 0) mCurrView = mNumView;
                }
            } catch (Exception e) {
            }
            // The label is rewritten after every accepted or non-matching fling; returning false
            // leaves the event unconsumed.
            String gallery = mCurrView + "/" + mNumView;
            mNavigationTv.setText(gallery);
            return false;
        }
    }
}
