package com.valderia.core.func.permission.inteface;

import com.IPublic;

/**
 * @remind 申请权限回调
 */
public interface IPermRequestCallBack extends IPublic {

    /** 权限申请结束 */
    void onFinishPermissionAsk();

}
