/*
 * Result handler for the force dialog's system request: a grant ends the flow, while a denial
 * builds a fresh loop mutual over the same purpose beans and calls loopRequestPermission, which
 * shows the dialog again if permissions are still missing.
 */
package com.valderia.core.func.permission.action;

import com.valderia.core.func.permission.PermissionFactory;
import com.valderia.core.func.permission.inteface.PermissionCallBack;

import java.util.List;

class LoopPermissionCallBack implements PermissionCallBack {
    final PositiveClickListener positiveClickListener;

    LoopPermissionCallBack(PositiveClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
    }

    @Override
    public void onDenied(List<String> deniedList) {
        // Context, action and callback are read from the listener that issued the request; the new
        // mutual gets a DialogPermissionAction and is Force or Soft according to canShowSettings.
        PermissionFactory.createLoopMutual(positiveClickListener.context, positiveClickListener.action.getMutual().getPurposeBeans())
                .loopRequestPermission(positiveClickListener.context, positiveClickListener.callBack);
    }

    @Override
    public void onGranted() {
        positiveClickListener.callBack.onFinishPermissionAsk();
    }
}
