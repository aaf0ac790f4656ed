/*
 * Mutual that marks its PermissionBean as not force and forwards showView to the action; with it,
 * BasePermissionAction and DialogPermissionAction end the flow through onCancel or
 * onFinishPermissionAsk where a Force mutual would open the settings dialog or ask again.
 */
package com.valderia.core.func.permission.bridging.mutual;

import android.content.Context;

import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.inteface.IPermRequestCallBack;
import com.valderia.core.func.permission.inteface.IPermissionAction;

public class SoftPermissionMutual extends BasePermissionMutual{

    public SoftPermissionMutual(IPermissionAction action, PermissionPurposeBean[] purposeBeans) {
        super(action, purposeBeans);
        getPermissionBean().setForce(false);
    }

    @Override
    public void showView(Context context, IPermRequestCallBack callBack) {
        action.askPermission(context, callBack);
    }
}
