package com.cymetec.android.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {
    /**
     * A file Uri in the app folder for the camera to write to. The file itself is not made here.
     */
    public static Uri createPhotoUri() {
        File file = new File(Util.getAppDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(file);
    }

    /**
     * Opens the crop screen with a free crop box. The result comes back to the activity as
     * Crop.REQUEST_CROP, and Crop.getOutput gives the file Uri of the cropped JPEG.
     */
    public static void requestCropImage(Activity activity, Uri source) {
        Crop.of(source, getCropUri(activity)).start(activity);
    }

    /**
     * Same as above with the crop box held to the aspect x:y, e.g. 4, 3.
     */
    public static void requestCropImage(Activity activity, Uri source, int x, int y) {
        Crop.of(source, getCropUri(activity)).withAspect(x, y).start(activity);
    }

    private static Uri getCropUri(Activity activity) {
        return Uri.fromFile(new File(activity.getCacheDir(), "cropped.jpg"));
    }

    /**
     * The rotation in degrees that MediaStore keeps for a picked image. 0 when the provider has
     * none.
     */
    public static int getOrientation(Context context, Uri uri) {
        int orientation = 0;
        try {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    orientation = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * The rotation in degrees that the camera wrote in the photo's EXIF data. 0 when there is none
     * or the file cannot be read.
     */
    public static int getOrientationCamera(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Decodes the file, scaled down by powers of two while it stays at least as large as the
     * view (full size when the view is not laid out yet), and turned by orientation degrees.
     */
    public static Bitmap loadBitmap(String path, ImageView imageView, int orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int size = Math.max(imageView.getWidth(), imageView.getHeight());
        options.inSampleSize = 1;
        if (size > 0) {
            while (options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap != null && orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * A new, empty JPEG file in the app folder with a unique name.
     */
    public static File createImageFile() throws IOException {
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", Util.getAppDir());
    }

    /**
     * Writes the bitmap as a JPEG. A null bitmap writes nothing; write errors are only printed.
     */
    public static void saveBitmapToFile(String path, Bitmap bitmap) {
        if (bitmap == null) return;
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads and decodes an image. Must run off the main thread; null on any failure.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
