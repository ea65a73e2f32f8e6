/*
 * Runs runtime permission requests for three fixed request codes, each mapped to a permission set
 * and to a rationale message and a settings message. requestPermissions reports a grant at once if
 * every permission is held. Otherwise it shows an explanation dialog whose OK button opens the
 * system prompt, or, when the platform says a rationale should be shown, reports a denial and
 * offers the app settings screen. The activity must forward onRequestPermissionsResult here. The
 * stored requestCode filters results, so only the latest request of this instance reaches the
 * callback.
 */
package com.evnera.ads;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evnera.R;
import com.evnera.util.app.CustomApplication;

public class PermissionRequester {
    private PermissionCallback callback;
    /**
     * Code of the latest request; set only after the code is found to map to permissions.
     */
    private int requestCode;

    public PermissionRequester(PermissionCallback callback) {
        this.callback = callback;
    }

    // rational messageを表示してから、システムダイアログを出す
    private void showRationaleDialog(final Activity activity) {
        // OK opens the system prompt with the stored code; cancelling the dialog reports a denial
        // instead, so the callback always hears back.
        new AlertDialog.Builder(activity).setMessage(getRationaleMessage(requestCode))
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions = getPermissions(requestCode);
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onPermissionDenied(requestCode);
                    }
                }).create().show();
    }

    /**
     * Only opens the app details settings screen; no callback comes from here because the denial
     * was already reported.
     */
    private void showSettingsDialog(final Activity activity) {
        new AlertDialog.Builder(activity).setMessage(getSettingsMessage(requestCode))
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                }).create().show();
    }

    /**
     * Unknown codes give false; otherwise true only if every mapped permission is granted, so 1001
     * needs both camera and storage write.
     */
    public static boolean hasPermissions(Activity activity, int requestCode) {
        String[] permissions = getPermissions(requestCode);

        if (permissions == null)
            return false;

        for (String permission : permissions) {

            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 1001 maps to camera plus external storage write, 1002 to audio recording, 1003 to audio
     * recording plus camera; any other code gives null, which callers treat as denied.
     */
    private static String[] getPermissions(int requestCode) {
        switch (requestCode) {
            case 1001:
                return new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            case 1002:
                return new String[]{
                        Manifest.permission.RECORD_AUDIO
                };
            case 1003:
                return new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                };
            default:
                return null;
        }
    }

    private static String getRationaleMessage(int requestCode) {
        switch (requestCode) {
            case 1001:
                return CustomApplication.appContext.getString(R.string.dialog_permission_get_message_camera);
            case 1002:
                return CustomApplication.appContext.getString(R.string.dialog_permission_get_message_call_phone);
            case 1003:
                return CustomApplication.appContext.getString(R.string.dialog_permission_get_message_video_call);
            default:
                return null;
        }
    }

    private static String getSettingsMessage(int requestCode) {
        switch (requestCode) {
            case 1001:
                return CustomApplication.appContext.getString(R.string.dialog_permission_failed_message_camera);
            case 1002:
                return CustomApplication.appContext.getString(R.string.dialog_permission_failed_message_call_phone);
            case 1003:
                return CustomApplication.appContext.getString(R.string.dialog_permission_failed_message_video_call);
            default:
                return null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other code are ignored, so several requesters can share one activity
        // callback.
        if (this.requestCode != requestCode) {
            return;
        }
        boolean isGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                break;
            }
        }

        // An empty grantResults array, which the platform returns when a request is interrupted,
        // counts as denied even though the loop left isGranted true.
        if (grantResults.length > 0 && isGranted) {
            callback.onPermissionGranted(this.requestCode);
        } else {
            callback.onPermissionDenied(this.requestCode);
        }
    }

    public void requestPermissions(Activity activity, int requestCode) {
        String[] permissions = getPermissions(requestCode);
        if (permissions == null) {
            callback.onPermissionDenied(requestCode);
            return;
        }
        this.requestCode = requestCode;
        if (!hasPermissions(activity, this.requestCode)) {
            boolean isDeny = false;
            for (String permission : permissions) {
                // The rationale flag is true for a permission the user declined before, so one
                // such permission sends the flow to the settings dialog instead of the prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    isDeny = true;
                    break;
                }
            }

            if (!isDeny) {
                showRationaleDialog(activity);
            } else {
                callback.onPermissionDenied(this.requestCode);
                showSettingsDialog(activity);
            }
        } else {
            // Already held: the grant is reported at once and no dialog is shown.
            callback.onPermissionGranted(this.requestCode);
        }
    }

    public interface PermissionCallback {
        void onPermissionDenied(int requestCode);

        void onPermissionGranted(int requestCode);
    }
}
