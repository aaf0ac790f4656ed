/*
 * Mutual that marks its PermissionBean as force and forwards showView to the action;
 * BasePermissionAction and DialogPermissionAction test for this class to choose the settings
 * dialog and the looping Allow button.
 */
package com.valderia.core.func.permission.bridging.mutual;

import android.content.Context;

import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.inteface.IPermRequestCallBack;
import com.valderia.core.func.permission.inteface.IPermissionAction;

public class ForcePermissionMutual extends BasePermissionMutual {
    public ForcePermissionMutual(IPermissionAction action, PermissionPurposeBean[] purposeBeans) {
        super(action, purposeBeans);
        // Sets force on the bean attached by super(), which may be one handed over through
        // PermissionUtils.
        getPermissionBean().setForce(true);
    }

    @Override
    public void showView(Context context, IPermRequestCallBack callBack) {
        action.askPermission(context, callBack);
    }
}
