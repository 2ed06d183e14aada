package com.cymetec.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.cymetec.android.ui.dialog.PhotoPicker;

import java.io.File;

/**
 * Opens the PhotoPicker sheet and starts the camera (result 8000) or the gallery (result 8001)
 * for the activity.
 */
public class PhotoChooser {
    private static final int RC_CAMERA = 8000;
    private static final int RC_GALLERY = 8001;

    /**
     * The camera writes its photo to captureUri, which the caller keeps for the 8000 result. The
     * gallery's choice comes back as the 8001 result's data Uri.
     */
    public static void show(final Activity activity, final Uri captureUri) {
        new PhotoPicker(activity, new PhotoPicker.OnItemClickListener() {
            @Override
            public void onGalleryClick() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(intent, RC_GALLERY);
            }

            @Override
            public void onCameraClick() {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                activity.startActivityForResult(intent, RC_CAMERA);
            }
        }).show();
    }

    /**
     * Deletes the photo file behind a file Uri. A null Uri, as when no photo was chosen, does
     * nothing.
     */
    public static void removePhoto(Uri uri) {
        if (uri == null) return;
        new File(uri.getPath()).delete();
    }
}
