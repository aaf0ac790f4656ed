/*
 * Builds the pair of objects that drive a permission request: an action that either shows an
 * explanation dialog or goes straight to the system request, wrapped in a Force or Soft mutual.
 * The mutual's constructor calls setMutual on the action, so each returned mutual already holds
 * its action, and the action reads the purpose beans back through it. Callers then call
 * askPermission on the returned object. The loop variant is used by denial callbacks to ask again
 * with a dialog, and a helper reads the permissions requested in the app's manifest.
 */
package com.valderia.core.func.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valderia.core.func.permission.action.BasePermissionAction;
import com.valderia.core.func.permission.action.DialogPermissionAction;
import com.valderia.core.func.permission.action.RequestPermissionAction;
import com.valderia.core.func.permission.bridging.mutual.BasePermissionMutual;
import com.valderia.core.func.permission.bridging.mutual.ForcePermissionMutual;
import com.valderia.core.func.permission.bridging.mutual.SoftPermissionMutual;
import com.valderia.core.func.permission.request.PermissionUtils;
import com.valderia.core.func.permission.inteface.IPermissionAction;
import com.valderia.core.utils.LogUtil;

/**
 * 权限申请工厂类
 */
public class PermissionFactory {

    public static final String TAG = "permission";


    /**
     * Each permission name first has its refused flag saved as false, then the purposes are
     * checked against the manifest; shouldSkipSettings returning true picks a
     * DialogPermissionAction, false a RequestPermissionAction, and doCreate then picks the mutual
     * type.
     */
    public static IPermissionAction create(Context context, PermissionPurposeBean[] purposeBeans) {
        for (PermissionPurposeBean purposeBean : purposeBeans) {
            PermissionUtils.savePermissionRefused(context, purposeBean.getPermissionName(), false);
        }

        PermissionUtils.checkDeclaredInManifest(context, purposeBeans);

        boolean skipSettings = PermissionUtils.shouldSkipSettings(context);

        BasePermissionAction permissionAction;
        if (skipSettings) {
            permissionAction = new DialogPermissionAction();
        } else {
            permissionAction = new RequestPermissionAction();
        }
        return doCreate(permissionAction, context, purposeBeans);
    }


    /**
     * Unlike create, this does not reset refused flags or check the manifest, and it always uses a
     * DialogPermissionAction; the callers shown drive the result through loopRequestPermission.
     */
    public static BasePermissionMutual createLoopMutual(Context context, PermissionPurposeBean[] purposeBeans) {
        BasePermissionAction permissionAction = new DialogPermissionAction();
        return doCreate(permissionAction, context, purposeBeans);
    }

    /**
     * canShowSettings true yields a ForcePermissionMutual, whose refusal path can open the
     * settings dialog; false yields a SoftPermissionMutual, whose refusal path ends with a cancel
     * or finish callback.
     */
    public static BasePermissionMutual doCreate(IPermissionAction action, Context context, PermissionPurposeBean[] purposeBeans) {
        boolean canShowSettings = PermissionUtils.canShowSettings(context);
        BasePermissionMutual mutual;
        if (canShowSettings) {
            mutual = new ForcePermissionMutual(action, purposeBeans);
        } else {
            mutual = new SoftPermissionMutual(action, purposeBeans);
        }
        return mutual;
    }


    /**
     * 从清单文件中读取申请权限
     *
     * @return 清单中声明的权限数组，读取失败时返回 null
     */
    public static String[] readPermissionFromManifest(Context context) {
        String[] permissionArray = null;
        // If the package lookup throws NameNotFoundException, the message is logged and null is
        // returned.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo((context.getPackageName()), PackageManager.GET_PERMISSIONS);
            permissionArray = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, e.getMessage());
        }


        return permissionArray;
    }

    /**
     * Resets refused flags the same way as create, but the caller chooses both types directly:
     * higherM23 selects the dialog action and force selects the Force mutual; no manifest check or
     * settings query is made.
     */
    public static BasePermissionMutual create(Context context, boolean higherM23, boolean force, PermissionPurposeBean[] purposeBeans) {
        for (PermissionPurposeBean purposeBean : purposeBeans) {
            PermissionUtils.savePermissionRefused(context, purposeBean.getPermissionName(), false);
        }

        BasePermissionAction baseAction;
        if (higherM23) {
            baseAction = new DialogPermissionAction();
        } else {
            baseAction = new RequestPermissionAction();
        }
        BasePermissionMutual mutual;
        if (force) {
            mutual = new ForcePermissionMutual(baseAction, purposeBeans);
        } else {
            mutual = new SoftPermissionMutual(baseAction, purposeBeans);
        }

        return mutual;
    }
}
