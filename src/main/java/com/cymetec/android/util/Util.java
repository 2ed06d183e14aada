package com.cymetec.android.util;

import android.content.Context;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cymetec.android.R;

import java.io.File;

public class Util {
    private static final String INTENT_PREFIX = "com.cymetec.android.";

    private static final String APP_DIR = "Cymetec";

    private static final String THUMB_DIR = "thumb";

    private static final String SHARE_URL = "https://vehiclelog.example/kendaraan/";

    /**
     * The key for an intent extra or bundle entry: the name behind the app package, e.g.
     * "vehicle.idx" gives "com.cymetec.android.vehicle.idx".
     */
    public static String getIntentName(String name) {
        return INTENT_PREFIX + name;
    }

    /**
     * The app folder on external storage; photos and thumbnails are kept there.
     */
    static File getAppDir() {
        return new File(Environment.getExternalStorageDirectory(), APP_DIR);
    }

    /**
     * Makes the app folder and its thumbnail folder if they are missing.
     */
    public static void createAppDir() {
        new File(getAppDir(), THUMB_DIR).mkdirs();
    }

    /**
     * The thumbnail folder's path, without a trailing '/'.
     */
    public static String getThumbDir() {
        return new File(getAppDir(), THUMB_DIR).getPath();
    }

    /**
     * The link VehicleDetailActivity opens: host vehiclelog.example, first path segment
     * "kendaraan", the vehicle id second.
     */
    public static String createShareUrl(String vehicleId) {
        return SHARE_URL + vehicleId;
    }

    /**
     * The id of the drawable with this name, or 0 when there is none.
     */
    public static int getDrawableId(String name) {
        try {
            return R.drawable.class.getField(name).getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The theme for a location type, in the colours the drawer gives each section: "1" fuel
     * station red, "2" workshop blue, "4" expense place orange. Any other type keeps the app
     * theme.
     */
    public static int getTheme(String locationTypeId) {
        switch (locationTypeId) {
            case "1":
                return R.style.AppTheme_Red;
            case "2":
                return R.style.AppTheme_Blue;
            case "4":
                return R.style.AppTheme_Orange;
            default:
                return R.style.AppTheme;
        }
    }
}
