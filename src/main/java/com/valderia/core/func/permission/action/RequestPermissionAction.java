/*
 * Goes straight to the system permission request with no explanation dialog; a grant finishes the
 * flow, and a denial hands over to a dialog-based loop mutual that asks again.
 */
package com.valderia.core.func.permission.action;

import android.app.Activity;
import android.content.Context;

import com.valderia.core.func.permission.PermissionFactory;
import com.valderia.core.func.permission.bean.PermissionBean;
import com.valderia.core.func.permission.request.PermissionRequester;
import com.valderia.core.func.permission.request.PermissionUtils;
import com.valderia.core.func.permission.inteface.IPermRequestCallBack;
import com.valderia.core.func.permission.inteface.PermissionCallBack;

import java.util.List;

public class RequestPermissionAction extends BasePermissionAction {

    public RequestPermissionAction() {
    }

    @Override
    public void showView(final Context context, final IPermRequestCallBack callBack) {
        // Captured when showView runs, for use in the denial handler.
        final PermissionBean permissionBean = getMutual().getPermissionBean();

        PermissionRequester.request(((Activity) context), new PermissionCallBack() {
            @Override
            public void onDenied(List<String> deniedList) {

                // Set before createLoopMutual because the BasePermissionMutual constructor uses a
                // non-null PermissionUtils.getCallback() in place of a new PermissionBean, letting
                // the loop mutual pick this bean up; the new mutual's constructor then overwrites
                // its force flag.
                PermissionUtils.setCallback(permissionBean);
                PermissionFactory.createLoopMutual(context, getMutual().getPurposeBeans()).loopRequestPermission(context, callBack);
            }

            @Override
            public void onGranted() {
                callBack.onFinishPermissionAsk();
            }
        }, getMutual().getPurposeBeans());
    }

}
