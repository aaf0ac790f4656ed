/*
 * Immutable pairing of a permission name with the title text that explains why it is needed;
 * arrays of these flow through the factory, mutuals and actions, and are passed to the requester
 * and to the dialog text builders.
 */
package com.valderia.core.func.permission;

/**
 * 权限申请目的bean
 */
public class PermissionPurposeBean {

    private final String purposeTitle;
    private final String permissionName;


    public PermissionPurposeBean(String purpose, String permissionName) {
        this.purposeTitle = purpose;
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getPurposeTitle() {
        return purposeTitle;
    }

    @Override
    public String toString() {
        return "PermissionPurposeBean{" +
                "purposeTitle='" + purposeTitle + '\'' +
                ", permissionName='" + permissionName + '\'' +
                '}';
    }
}
