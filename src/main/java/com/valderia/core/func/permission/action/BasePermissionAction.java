/*
 * Shared entry logic for both actions: from the current grant state and the mutual's type it
 * decides whether to show the subclass view, open the settings dialog, or end the flow through the
 * callback.
 */
package com.valderia.core.func.permission.action;

import android.content.Context;

import com.valderia.core.func.permission.bridging.mutual.BasePermissionMutual;
import com.valderia.core.func.permission.bridging.mutual.ForcePermissionMutual;
import com.valderia.core.func.permission.request.PermissionRequester;
import com.valderia.core.func.permission.request.PermissionUtils;
import com.valderia.core.func.permission.inteface.IPermRequestCallBack;
import com.valderia.core.func.permission.inteface.IPermRequestCallBackExt;
import com.valderia.core.func.permission.inteface.IPermissionAction;

public abstract class BasePermissionAction implements IPermissionAction {
    public BasePermissionAction() {
    }

    /**
     * Back-reference set by the BasePermissionMutual constructor; askPermission and the subclasses
     * dereference it, so an action must be wrapped in a mutual before it is used.
     */
    private BasePermissionMutual mutual;


    public BasePermissionMutual getMutual() {
        return mutual;
    }

    @Override
    public void askPermission(Context context, IPermRequestCallBack callBack) {
        // When noneGranted returns true the subclass showView runs; otherwise a Force mutual opens
        // the settings dialog, and a Soft mutual ends with onCancel for extended callbacks or
        // onFinishPermissionAsk for plain ones.
        boolean noneRefused = PermissionUtils.noneGranted(context, mutual.getPurposeBeans());
        if (noneRefused) {
            showView(context, callBack);
        } else {
            if (mutual instanceof ForcePermissionMutual) {
                PermissionRequester.showSettingDialog(context, getMutual(), callBack);
            } else {
                if (callBack instanceof IPermRequestCallBackExt) {
                    ((IPermRequestCallBackExt) callBack).onCancel();
                } else {
                    callBack.onFinishPermissionAsk();
                }

            }
        }
    }

    @Override
    public void setMutual(BasePermissionMutual mutual) {
        this.mutual = mutual;
    }
}
