/*
 * Entry points for asking permissions and for sending the user to system settings. request()
 * answers at once when everything is already granted. Otherwise it finds or adds the delegate
 * fragment under a fixed tag on the activity's content view, and wraps the caller's callback so
 * the fragment is removed once the outcome is known. showSettingDialog() shows a dialog that
 * cannot be cancelled and explains the purposes. Its settings button opens system settings and
 * registers an application-wide lifecycle listener. When an activity is next resumed with all
 * permissions granted, that listener closes the dialog and reports completion. The static
 * settingsReturned flag is shared by every dialog and reset each time one is shown.
 */
package com.valderia.core.func.permission.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.bridging.mutual.BasePermissionMutual;
import com.valderia.core.func.permission.setting.PermissionSettingsNavigator;
import com.valderia.core.func.permission.inteface.IPermRequestCallBack;
import com.valderia.core.func.permission.inteface.IPermRequestCallBackExt;
import com.valderia.core.func.permission.inteface.PermissionCallBack;
import com.valderia.core.utils.app.ResourceUtil;
import com.valderia.core.utils.app.ThreadUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionRequester {
    /**
     * With a fixed tag, each activity has at most one delegate, and a second request reuses the
     * one already attached.
     */
    private static final String DELEGATE_TAG = "delegateFragment";
    public static AtomicInteger requestCount = new AtomicInteger(0);

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state. A null activity makes this a no-op.
     */
    private static void removeDelegate(Activity activity, PermissionDelegateFragment delegate) {
        if (activity != null) {
            FragmentManager fm = activity.getFragmentManager();
            fm.beginTransaction()
                    .remove(delegate)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Returns null for a null or finishing activity. A newly added fragment is committed
     * asynchronously, so its view does not exist yet when request() is called on it, and the work
     * is queued.
     */
    private static PermissionDelegateFragment obtainDelegate(Activity activity) {
        PermissionDelegateFragment delegateFragment = null;
        if (activity != null) {
            if (!activity.isFinishing()) {
                FragmentManager fm = activity.getFragmentManager();
                delegateFragment = (PermissionDelegateFragment) fm.findFragmentByTag(DELEGATE_TAG);
                if (delegateFragment == null) {
                    delegateFragment = new PermissionDelegateFragment();
                    fm.beginTransaction()
                            .add(android.R.id.content, delegateFragment, DELEGATE_TAG)
                            .commitAllowingStateLoss();
                }
            }
        }

        return delegateFragment;
    }

    public static void request(final Activity activity,
                               final PermissionCallBack callback,
                               PermissionPurposeBean[] purposeBeans) {
        // When everything is already granted, the callback answers synchronously and no fragment
        // is added.
        boolean hasAllPermission = PermissionUtils.hasAllPermissions(activity, purposeBeans);
        if (hasAllPermission) {
            callback.onGranted();
        } else {
            PermissionDelegateFragment fragment = obtainDelegate(activity);
            // When no delegate could be obtained, nothing is requested and the callback is not
            // called.
            if (null != fragment) {
                // The wrapper passes the outcome on first and then detaches the delegate, so each
                // request's fragment is removed after it reports.
                fragment.request(activity, new PermissionCallBack() {
                    @Override
                    public void onDenied(List<String> list) {
                        callback.onDenied(list);
                        removeDelegate(activity, fragment);
                    }

                    @Override
                    public void onGranted() {
                        callback.onGranted();
                        removeDelegate(activity, fragment);
                    }
                }, purposeBeans);
            }
        }
    }

    public static void request(final Fragment fragment,
                               final PermissionCallBack callback,
                               PermissionPurposeBean[] purposeBeans) {
        // The fragment's host activity is used, so the request and the delegate belong to that
        // activity.
        request(fragment.getActivity(), callback, purposeBeans);
    }

    // 'true' after return from settings
    private static boolean settingsReturned = false;

    public static void showSettingDialog(
            Context context,
            BasePermissionMutual mutual,
            IPermRequestCallBack callBack
    ) {
        // This is reset for each new dialog, so a flag set by an earlier dialog's return from
        // settings does not stop this one's listener.
        PermissionRequester.settingsReturned = false;
        PermissionPurposeBean[] purposes = mutual.getPurposeBeans();
        String purposes_des = PermissionUtils.buildPermissionDescription(context, purposes);
        // The message consists of the purpose description, a CRLF line break, and the settings
        // instruction text.
        final String msg = purposes_des
                + "\r\n"
                + ResourceUtil.getResourceString(context, "mobile_permission_setting_content");
        String permItemTitle = PermissionUtils.buildPermissionTitle(context, purposes);
        String btn_text_settings = ResourceUtil
                .getResourceString(context, "mobile_permission_setting_deauthorize");
        String btn_text_cancel = ResourceUtil
                .getResourceString(context, "mobile_permission_setting_cancel");
        // Material dialog theme from Lollipop on, Holo below.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        android.R.style.Theme_Material_Light_Dialog_Alert :
                        android.R.style.Theme_Holo_Dialog
        )
                .setTitle(permItemTitle)
                .setMessage(msg)
                .setPositiveButton(btn_text_settings, null)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Consume all key events so the dialog cannot be dismissed by keys
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                }).setCancelable(false);
        // Both buttons get null listeners here. The real handlers are attached after show() so
        // that clicking does not close the dialog automatically.
        builder.setNegativeButton(btn_text_cancel, null);
        final AlertDialog dialog = builder.create();
        // show() must come first, because getButton() below returns the buttons only after the
        // dialog has been shown.
        dialog.show();
        Window dialogWindow = dialog
                .getWindow();
        View contentView = dialogWindow.getDecorView();
        contentView.bringToFront();
        // Called after show(), when the dialog's title and message views exist and can be changed.
        PermissionUtils.enableMultiLineDialog(context, dialog);

        final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Once a resume has already handled the grant, later resumes before the
                        // delayed unregister do nothing.
                        if (PermissionRequester.settingsReturned) {
                            return;
                        }
                        // Runs on the resume of any activity in the application, not only the one
                        // that showed the dialog, and acts only when every purpose is granted.
                        if (PermissionUtils.hasAllPermissions(context, purposes)) {
                            dialog.dismiss();
                            callBack.onFinishPermissionAsk();
                            final Application.ActivityLifecycleCallbacks self = this;
                            // The listener removes itself from the Application 1000 ms later on
                            // the main thread. Until then, settingsReturned keeps further resumes
                            // from reporting a second time.
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.getApplication().unregisterActivityLifecycleCallbacks(self);
                                }
                            }, 1000);
                            PermissionRequester.settingsReturned = true;
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }
                };

        // Attaching the listener to the button itself replaces the dialog's own click handling, so
        // the dialog stays open while the user goes to settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user granted everything while the dialog was showing, no trip to settings
                // is needed.
                if (PermissionUtils.hasAllPermissions(context, purposes)) {
                    dialog.dismiss();
                    callBack.onFinishPermissionAsk();
                } else {
                    // Unregistered first, so that a second press leaves one copy registered.
                    ((Application) context.getApplicationContext())
                            .unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    ((Application) context.getApplicationContext())
                            .registerActivityLifecycleCallbacks(lifecycleCallbacks);
                    // The lifecycle listener registered above is what notices the return from
                    // settings.
                    PermissionSettingsNavigator.openSettings(context);
                }
            }
        });

        // Cancelling also removes the lifecycle listener, so a later return to the app does not
        // report completion.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Callers that implement the extended interface are told about the cancel; others
                // receive the same completion call as on success.
                if (callBack instanceof IPermRequestCallBackExt) {
                    ((IPermRequestCallBackExt) callBack).onCancel();
                } else {
                    callBack.onFinishPermissionAsk();
                }
                ((Application) context.getApplicationContext())
                        .unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        });
    }

}
