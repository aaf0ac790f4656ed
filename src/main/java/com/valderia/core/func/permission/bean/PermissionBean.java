/*
 * Mutable record of how a request runs: whether its mutual is force, whether an in-app dialog
 * precedes the system request, and the purpose beans. BasePermissionMutual creates it or reuses
 * one from PermissionUtils.getCallback(), and the Force and Soft constructors then set isForce.
 */
package com.valderia.core.func.permission.bean;

import com.valderia.core.func.permission.PermissionPurposeBean;

import java.util.Arrays;

public class PermissionBean {

    private boolean isForce;
    /**
     * True when the mutual that created the bean was given any action other than a
     * RequestPermissionAction.
     */
    private boolean isSdkWindowFirst;
    private PermissionPurposeBean[] purposeBeans;

    public void setForce(boolean force) {
        isForce = force;
    }

    public boolean isForce() {
        return isForce;
    }

    public boolean isSdkWindowFirst() {
        return isSdkWindowFirst;
    }

    @Override
    public String toString() {
        return "PermissionBean{" +
                "isForce=" + isForce +
                ", isSdkWindowFirst=" + isSdkWindowFirst +
                ", purposeBeans=" + Arrays.toString(purposeBeans) +
                '}';
    }

    public PermissionPurposeBean[] getPurposeBeans() {
        return purposeBeans;
    }

    public void setSdkWindowFirst(boolean sdkWindowFirst) {
        isSdkWindowFirst = sdkWindowFirst;
    }

    public void setPurposeBeans(PermissionPurposeBean[] purposeBeans) {
        this.purposeBeans = purposeBeans;
    }
}
