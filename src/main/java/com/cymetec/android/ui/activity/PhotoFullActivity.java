/*
 * Shows one photo full screen from the photo.url extra, using the photo.default resource as both
 * the placeholder and the error image. A close button finishes the activity.
 */
package com.cymetec.android.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.cymetec.android.R;
import com.cymetec.android.util.Util;

public class PhotoFullActivity extends BaseActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_full);
        
        Bundle extras = validateIntentExtra(savedInstanceState);

		String  url = extras.getString(Util.getIntentName("photo.url"));
		// getInt returns 0 when the extra is missing.
		int 	def = extras.getInt(Util.getIntentName("photo.default"));

		ImageView imageView = findViewById(R.id.iv_photo);

		// Cross-fades the loaded image in, and DiskCacheStrategy.DATA caches the downloaded source
		// data on disk.
		Glide.with(getActivity())
				.load(url)
				.transition(DrawableTransitionOptions.withCrossFade())
				.placeholder(def)
				.error(def)
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.into(imageView);

		findViewById(R.id.iv_close).setOnClickListener(v -> finish());
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Copies the intent extras into the saved bundle so validateIntentExtra can read the URL
        // after recreation.
        outState.putAll(getIntent().getExtras());
	}
    
	@Override
    public void onResume() {
		super.onResume();
	}
}
