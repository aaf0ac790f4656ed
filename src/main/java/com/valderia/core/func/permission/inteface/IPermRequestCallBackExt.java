package com.valderia.core.func.permission.inteface;

/**
 * @remind 权限回调扩展
 */
public interface IPermRequestCallBackExt extends IPermRequestCallBack {

    /** 权限拒绝 */
    void onCancel();

}
