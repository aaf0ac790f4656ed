package com.valderia.core.func.permission.inteface;

import java.util.List;

/**
 * @remind 权限申请回调
 */
public interface PermissionCallBack {

    /** 授权成功 */
    void onGranted();

    /**
     * @param allDeniedPermission 拒绝权限的集合
     */
    void onDenied(List<String> allDeniedPermission);

}
