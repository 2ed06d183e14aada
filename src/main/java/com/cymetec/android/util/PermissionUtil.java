/*
 * Requests Android runtime permissions. When the system says a rationale is due for any requested
 * permission, an explanation alert is shown through BaseActivity first; otherwise the request is
 * made directly. Results reach the activity's permission callback under the given request code.
 * The activity must be a BaseActivity on the alert path and for the default-message overload,
 * because both cast it.
 */
package com.cymetec.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.cymetec.android.R;
import com.cymetec.android.ui.activity.BaseActivity;
import com.cymetec.android.ui.dialog.CustomAlert;

public class PermissionUtil {
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static final int RC_READ_STORAGE = 3001;

    public static final String[] ACCOUNT_PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS
    };

    public static final int RC_GET_ACCOUNT = 3002;

    /**
     * Returns true if any one permission needs a rationale. The loop checks all of them and does
     * not stop early.
     */
    private static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        boolean shouldShow = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                shouldShow = true;
            }
        }

        return shouldShow;
    }

    /**
     * Always uses the storage request text, whatever permissions are passed.
     */
    public static void requestPermission(Activity activity, String[] permissions, int reqCode) {
        String message = ((BaseActivity) activity).getString(R.string.storage_permission_request);
        requestPermission(activity, permissions, reqCode, message);
    }

    public static void requestPermission(Activity activity, String[] permissions, int reqCode, String message, PermissionListener listener) {
        if (shouldShowRequestPermissionRationale(activity, permissions)) {
            BaseActivity baseActivity = ((BaseActivity) activity);
            // OK starts the system request and Cancel only notifies the listener. A null listener
            // makes Cancel do nothing further.
            baseActivity.showAlert(0,
                    message,
                    android.R.string.cancel,
                    android.R.string.ok,
                    new CustomAlert.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick(int level) {
                            ActivityCompat.requestPermissions(baseActivity, permissions, reqCode);
                        }

                        @Override
                        public void onNegativeClick(int level) {
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }
                    }
            );

        } else {
            ActivityCompat.requestPermissions(activity, permissions, reqCode);
        }
    }

    public static void requestPermission(Activity activity, String[] permissions, int reqCode, String message) {
        requestPermission(activity, permissions, reqCode, message, null);
    }

    public interface PermissionListener {
        void onCancel();
    }

    /**
     * Returns true only when every permission is granted, so an empty array gives true.
     */
    public static boolean hasPermissionsGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

}
