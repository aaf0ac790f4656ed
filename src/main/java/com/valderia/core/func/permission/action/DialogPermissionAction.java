/*
 * Shows an in-app explanation dialog built from the purpose beans before asking the system for
 * permissions. The mutual's class chooses the variant: with a Force mutual, Allow goes through
 * PositiveClickListener, whose denial handler builds a loop mutual and asks again; with a Soft
 * mutual, Allow makes one system request and any denial ends the flow. In both variants Refuse
 * ends the flow with onCancel or onFinishPermissionAsk, and the dialog cannot be dismissed by a
 * key or an outside touch.
 */
package com.valderia.core.func.permission.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;

import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.bridging.mutual.ForcePermissionMutual;
import com.valderia.core.func.permission.request.PermissionRequester;
import com.valderia.core.func.permission.request.PermissionUtils;
import com.valderia.core.func.permission.inteface.IPermRequestCallBack;
import com.valderia.core.func.permission.inteface.IPermRequestCallBackExt;
import com.valderia.core.func.permission.inteface.PermissionCallBack;
import com.valderia.core.utils.app.ResourceUtil;

import java.util.List;

public class DialogPermissionAction extends BasePermissionAction {

    public DialogPermissionAction() {
    }

    @Override
    public void showView(final Context context, final IPermRequestCallBack callBack) {
        // Force mode is read from the mutual's class, not from PermissionBean.isForce.
        boolean force = getMutual() instanceof ForcePermissionMutual;
        PermissionPurposeBean[] purposeBeans = getMutual().getPurposeBeans();
        String permissionTitle = PermissionUtils.buildPermissionTitle(context, purposeBeans);

        String permissionDescription = PermissionUtils.buildPermissionDescription(context, purposeBeans);
        String allowText = ResourceUtil.getResourceString(context, "mobile_permission_allow");
        String refuseText = ResourceUtil.getResourceString(context, "mobile_permission_refuse");


        AlertDialog.Builder dialogBuilder;
        // The Material light alert theme is used from Lollipop on; older SDK levels fall back to
        // the Holo dialog theme.
        int theme = android.R.style.Theme_Material_Light_Dialog_Alert;
        if (force) {
            dialogBuilder = new AlertDialog.Builder(context,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Dialog : theme)
                    .setTitle(permissionTitle).setMessage(permissionDescription)
                    .setPositiveButton(allowText, new PositiveClickListener(this, context, callBack))
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        // Returning true consumes every key event, back included; together with
                        // setCancelable(false), only a button press closes the dialog.
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            //屏蔽返回键
                            return true;
                        }
                    }).setCancelable(false);

            // Refuse makes no request; extended callbacks get onCancel, plain ones
            // onFinishPermissionAsk.
            dialogBuilder.setNegativeButton(refuseText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (callBack instanceof IPermRequestCallBackExt) {
                        ((IPermRequestCallBackExt) callBack).onCancel();
                    } else {
                        callBack.onFinishPermissionAsk();
                    }
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();

            // Applied after show(), once the dialog's views have been built.
            PermissionUtils.enableMultiLineDialog(context, dialog);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(context,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Dialog : theme)
                    .setTitle(permissionTitle)
                    .setMessage(permissionDescription)
                    .setPositiveButton(allowText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The context is cast to Activity, so this dialog must be shown from
                            // an Activity context; the request runs once, with no retry on denial.
                            PermissionRequester.request(((Activity) context), new PermissionCallBack() {
                                @Override
                                public void onDenied(List<String> deniedList) {
                                    // Any denied permission ends the flow the same way as pressing
                                    // Refuse.
                                    if (callBack instanceof IPermRequestCallBackExt) {
                                        ((IPermRequestCallBackExt) callBack).onCancel();
                                    } else {
                                        callBack.onFinishPermissionAsk();
                                    }
                                }

                                @Override
                                public void onGranted() {
                                    callBack.onFinishPermissionAsk();
                                }
                            }, getMutual().getPurposeBeans());

                        }
                    })
                    .setNegativeButton(refuseText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callBack instanceof IPermRequestCallBackExt) {
                                ((IPermRequestCallBackExt) callBack).onCancel();
                            } else {
                                callBack.onFinishPermissionAsk();
                            }
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Same key blocking as in the force dialog.
                            return true;
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();


            PermissionUtils.enableMultiLineDialog(context, dialog);
        }
    }
}
