/*
 * Allow-button handler for the force dialog: it keeps the dialog's action, context and final
 * callback so that both this click and the LoopPermissionCallBack it creates can reach them. The
 * click starts a system request for the mutual's purpose beans, and the context must be an
 * Activity for the cast to succeed.
 */
package com.valderia.core.func.permission.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.valderia.core.func.permission.request.PermissionRequester;
import com.valderia.core.func.permission.inteface.IPermRequestCallBack;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final DialogPermissionAction action;
    final Context context;
    final IPermRequestCallBack callBack;

    PositiveClickListener(DialogPermissionAction action, Context context, IPermRequestCallBack callBack) {
        this.action = action;
        this.context = context;
        this.callBack = callBack;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionRequester.request(((Activity) context), new LoopPermissionCallBack(this), action.getMutual().getPurposeBeans());
    }
}
