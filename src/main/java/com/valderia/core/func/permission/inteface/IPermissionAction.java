package com.valderia.core.func.permission.inteface;

import android.content.Context;

import com.valderia.core.func.permission.bridging.mutual.BasePermissionMutual;

/**
 * @remind 权限申请接口
 */
public interface IPermissionAction {

    /**
     * Supplies the BasePermissionMutual instance this permission action is paired with.
     */
    void setMutual(BasePermissionMutual mutual);

    /**
     * @param context  上下文
     * @param callBack 申权限监听
     */
    void showView(Context context, IPermRequestCallBack callBack);

    /**
     * @param context  上下文
     * @param callBack 权限申请监听
     */
    void askPermission(Context context, IPermRequestCallBack callBack);

}
