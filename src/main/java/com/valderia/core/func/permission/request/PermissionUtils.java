/*
 * Static helpers shared by the requester and the delegate fragment: checking grant state, building
 * the localized title and message for the settings dialog, storing refusal flags in one
 * preferences file, and letting AlertDialog titles and messages wrap. Refusal state is kept under
 * PREFS_NAME in two forms. One is a single flag set whenever a request chain ends with a denial.
 * The other is one flag per permission name, written after each answer. Apart from those
 * preferences, the static callback field, kept through its accessors, and the public string fields
 * are the only state held.
 */
package com.valderia.core.func.permission.request;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import com.valderia.core.R;
import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.bean.PermissionBean;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.app.ResourceUtil;
import com.valderia.core.utils.io.PreferencesUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * The same preferences file holds REFUSED_KEY and also one boolean per permission, stored
     * under the permission's own name.
     */
    public static String PREFS_NAME = "sdk_game_info";
    public static String REFUSED_KEY = "isHasRefused";
    public static String SETTING = "setting";
    public static String RETRY = "retry";
    public static String CANCEL = "cancel";
    public static PermissionBean callback;

    public static void enableMultiLineDialog(Context context, Dialog dialog) {
        try {
            // Reach the dialog's internal title and message views so they can wrap
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            // Reads the controller object stored in the dialog's private mAlert field. The title
            // and message views are fields of that controller.
            Object mAlertController = mAlert.get(dialog);

            Field mMessage =
                    mAlertController.getClass().getDeclaredField("mMessageView");
            mMessage.setAccessible(true);
            TextView mMessageView = (TextView) mMessage.get(mAlertController);
            // setSingleLine(false) lets long text wrap onto several lines instead of being cut to
            // one.
            mMessageView.setSingleLine(false);

            Field mTitle =
                    mAlertController.getClass().getDeclaredField("mTitleView");
            mTitle.setAccessible(true);
            TextView mTitleView = (TextView) mTitle.get(mAlertController);
            mTitleView.setSingleLine(false);

        } catch (Exception ex) {
            // If any field is missing or cannot be accessed, the exception is only printed and the
            // dialog keeps its default layout.
            ex.printStackTrace();
        }

    }

    /**
     * This is the flag that setRefusedBefore sets. It defaults to false when nothing has been
     * stored yet.
     */
    public static boolean hasRefusedBefore(Context context) {
        return PreferencesUtil.getBoolean(context, PREFS_NAME, REFUSED_KEY, false);
    }

    /**
     * Each permission is mapped to a localized name, and permissions not in the switch get the
     * unknown name. The names are joined with commas and put into the title format. For CAMERA and
     * READ_SMS, the result is the two names with one comma between them.
     */
    public static String buildPermissionTitle(Context context, PermissionPurposeBean[] purposes) {
        StringBuilder builder = new StringBuilder();
        for (PermissionPurposeBean p : purposes) {
            String permissionName = p.getPermissionName();
            int permNameResId = R.string.mobile_permission_unknown;
            switch (permissionName) {
                case Manifest.permission.CAMERA:
                    permNameResId = R.string.mobile_permission_camera;
                    break;
                case Manifest.permission.READ_CONTACTS:
                    permNameResId = R.string.mobile_permission_read_contacts;
                    break;
                case Manifest.permission.WRITE_CONTACTS:
                    permNameResId = R.string.mobile_permission_write_contacts;
                    break;
                case Manifest.permission.GET_ACCOUNTS:
                    permNameResId = R.string.mobile_permission_get_accounts;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    permNameResId = R.string.mobile_permission_access_fine_location;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    permNameResId = R.string.mobile_permission_access_coarse_location;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    permNameResId = R.string.mobile_permission_phone_status;
                    break;
                case Manifest.permission.CALL_PHONE:
                    permNameResId = R.string.mobile_permission_call_phone;
                    break;
                case Manifest.permission.BODY_SENSORS:
                    permNameResId = R.string.mobile_permission_body_sensors;
                    break;
                case Manifest.permission.SEND_SMS:
                    permNameResId = R.string.mobile_permission_send_sms;
                    break;
                case Manifest.permission.READ_SMS:
                    permNameResId = R.string.mobile_permission_read_sms;
                    break;
                case Manifest.permission.RECEIVE_SMS:
                    permNameResId = R.string.mobile_permission_receive_sms;
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    permNameResId = R.string.mobile_permission_read_storage;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    permNameResId = R.string.mobile_permission_write_storage;
                    break;
                case Manifest.permission.READ_CALENDAR:
                    permNameResId = R.string.mobile_permission_read_calendar;
                    break;
                case Manifest.permission.WRITE_CALENDAR:
                    permNameResId = R.string.mobile_permission_write_calendar;
                    break;
            }
            builder.append(context.getResources().getString(permNameResId));
            builder.append(",");
        }
        // This drops the trailing comma. With an empty array, the builder is empty and
        // deleteCharAt(-1) throws.
        builder.deleteCharAt(builder.length() - 1);
        return context.getResources().getString(R.string.mobile_permission_title, builder.toString());
    }

    /**
     * Both the app's target SDK and the device must be at API 23 or above. Otherwise permissions
     * count as granted at install time.
     */
    public static boolean isRuntimePermissionSupported(Context context) {
        return context.getApplicationInfo().targetSdkVersion >=
                Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void setRefusedBefore(Context context) {
        PreferencesUtil.putBoolean(context, PREFS_NAME, REFUSED_KEY, true);
    }

    /**
     * The result is the base text, a CRLF line break, and the purpose titles joined by commas.
     */
    public static String buildPermissionDescription(
            Context context,
            PermissionPurposeBean[] purposes) {
        String baseDesStr = ResourceUtil.getResourceString(context, "mobile_permission_for");
        baseDesStr += "\r\n";
        StringBuilder builder = new StringBuilder(baseDesStr);
        for (PermissionPurposeBean p : purposes) {
            builder.append(p.getPurposeTitle());
            builder.append(",");
        }
        // This removes the trailing comma. With no purposes, it removes the base text's final
        // "\n", leaving only "\r" after the text.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Consults only the stored per-permission refused flags, not the live grant state. Returns
     * true when no purpose has a stored refusal, including for an empty array.
     */
    public static boolean noneGranted(Context context,
                                      PermissionPurposeBean[] permissionPurposeBeans) {
        boolean permissionRefused = false;
        for (PermissionPurposeBean permission :
                permissionPurposeBeans) {
            if (PermissionUtils.isPermissionRefused(context, permission.getPermissionName())) {
                permissionRefused = true;
                break;
            }
        }
        return !permissionRefused;
    }

    /**
     * Returns true for an empty array, and also whenever runtime permissions are not supported,
     * because the loop is then skipped.
     */
    public static boolean hasAllPermissions(
            Context context,
            PermissionPurposeBean[] purposes
    ) {
        boolean hasAllPermission = true;
        if (isRuntimePermissionSupported(context)) {
            String permName;
            for (PermissionPurposeBean purpose : purposes) {
                permName = purpose.getPermissionName();
                int result = ContextCompat.checkSelfPermission(context, permName);

                // The loop stops at the first denied permission, because one denial is enough to
                // return false.
                if (result == PackageManager.PERMISSION_DENIED) {
                    hasAllPermission = false;
                    break;
                }
            }
        }
        return hasAllPermission;
    }

    /**
     * Names are concatenated with no separator. For example, CAMERA and READ_SMS give
     * "android.permission.CAMERAandroid.permission.READ_SMS". Null or empty input gives "".
     */
    public static String joinKeys(String[] theArgs) {
        if (theArgs == null || theArgs.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < theArgs.length; i++) {
            builder.append(theArgs[i]);
        }
        return builder.toString();
    }

    /**
     * @param permissionName permission name
     * @param refused        whether the permission was denied
     */
    public static boolean savePermissionRefused(Context context, String permissionName, boolean refused) {
        // Called after every answer with true or false, so a later grant clears an earlier stored
        // refusal.
        return PreferencesUtil.putBoolean(context, PREFS_NAME, permissionName, refused);
    }

    /**
     * Returns false for a permission that has never been answered.
     */
    public static boolean isPermissionRefused(Context context, String permissionName) {
        return PreferencesUtil.getBoolean(context, PREFS_NAME, permissionName, false);
    }

    /**
     * Compares each purpose against the uses-permission entries declared for this package.
     */
    public static void checkDeclaredInManifest(Context context, PermissionPurposeBean[] purposes) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo
                            (context.getPackageName(), PackageManager.GET_PERMISSIONS);
            //get declared permissions
            List<String> declaredPerms = Arrays.asList(packageInfo.requestedPermissions);

            LogUtil.i("declare permission name:" + declaredPerms);
            for (PermissionPurposeBean purpose :
                    purposes) {
                String permName = purpose.getPermissionName();
                // Throws for the first purpose whose permission is not declared. Only a
                // package-lookup failure is caught and printed.
                if (!declaredPerms.contains(permName)) {
                    throw new IllegalStateException("Please declare <uses-permission android:name=\""
                            + permName + "\"/> in AndroidManifest.xml");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static PermissionBean getCallback() {
        return callback;
    }

    public static void setCallback(PermissionBean callback) {
        PermissionUtils.callback = callback;
    }

    /**
     * Returns false for every context.
     */
    public static boolean shouldSkipSettings(Context context) {
        return false;
    }

    /**
     * Returns true for every context.
     */
    public static boolean canShowSettings(Context context){
        return true;
    }
}
