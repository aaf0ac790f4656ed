/*
 * Wraps an action and is the object callers drive. askPermission drops repeated taps, finishes at
 * once when every permission is already held, and otherwise resets the requester's count and calls
 * showView, which the Force and Soft subclasses forward to the action's askPermission.
 * Construction links the action back to this mutual and attaches a PermissionBean, reused from
 * PermissionUtils when one is stored there. loopRequestPermission is the re-entry point after a
 * denial and skips both the debounce and the count reset.
 */
package com.valderia.core.func.permission.bridging.mutual;

import android.content.Context;

import com.valderia.core.func.permission.PermissionFactory;
import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.action.RequestPermissionAction;
import com.valderia.core.func.permission.bean.PermissionBean;
import com.valderia.core.func.permission.request.PermissionRequester;
import com.valderia.core.func.permission.request.PermissionUtils;
import com.valderia.core.func.permission.inteface.IPermRequestCallBack;
import com.valderia.core.func.permission.inteface.IPermRequestCallBackExt;
import com.valderia.core.func.permission.inteface.IPermissionAction;
import com.valderia.core.utils.LogUtil;

import java.util.Arrays;

public abstract class BasePermissionMutual implements IPermissionAction {
    protected IPermissionAction action;
    private final PermissionPurposeBean[] purposeBeans;
    private PermissionBean permissionBean;
    /**
     * Static, so the one-second debounce is shared by every mutual, not kept per instance; -1
     * means no ask has been accepted yet.
     */
    private static long lastAskTime = -1;


    public BasePermissionMutual(IPermissionAction action, PermissionPurposeBean[] purposeBeans) {
        this.purposeBeans = purposeBeans;
        this.action = action;
        // Runs before permissionBean is assigned and before the subclass constructor sets the
        // force flag, so the action holds this object while it is still being built.
        action.setMutual(this);
        // A stored bean takes precedence; only a newly created bean gets these purposes and the
        // sdkWindowFirst flag, so a reused bean keeps the values it already had.
        this.permissionBean = PermissionUtils.getCallback();
        if (this.permissionBean == null) {
            permissionBean = new PermissionBean();
            permissionBean.setPurposeBeans(purposeBeans);
            permissionBean.setSdkWindowFirst(!(action instanceof RequestPermissionAction));
        }
    }

    /**
     * The mutual is itself the wrapper, so a mutual passed in here is ignored.
     */
    @Override
    public void setMutual(BasePermissionMutual mutual) {
    }

    public PermissionBean getPermissionBean() {
        return permissionBean;
    }


    @Override
    public void askPermission(Context context, final IPermRequestCallBack callBack) {
        long costTime = System.currentTimeMillis() - lastAskTime;
        LogUtil.d(PermissionFactory.TAG, "askPermission---costTime:" + costTime + "---purposeBean:" + Arrays.toString(purposeBeans));
        // Example: an ask accepted at 5000 ms sets lastAskTime to 5000; a call at 5600 gives
        // costTime 600 and returns without any callback; a call at 6100 proceeds. lastAskTime
        // changes only when a call gets past this check.
        if (lastAskTime != -1 && costTime < 1000) {
            LogUtil.d(PermissionFactory.TAG, "askPermission---duplicate click");
            return;
        }
        lastAskTime = System.currentTimeMillis();
        final IPermRequestCallBack newCallBack;
        // Extended callbacks are wrapped in a new IPermRequestCallBackExt that forwards both
        // methods; plain callbacks pass through unchanged.
        if (callBack instanceof IPermRequestCallBackExt) {
            newCallBack = new IPermRequestCallBackExt() {
                @Override
                public void onCancel() {
                    ((IPermRequestCallBackExt) callBack).onCancel();
                }

                @Override
                public void onFinishPermissionAsk() {
                    callBack.onFinishPermissionAsk();
                }
            };
        } else {
            newCallBack = callBack;
        }

        try {
            boolean hasAllPermission = PermissionUtils.hasAllPermissions(context, purposeBeans);
            if (hasAllPermission) {
                // The already-granted path calls the caller's original callback, not the wrapper.
                callBack.onFinishPermissionAsk();
            } else {
                // The shared request counter is reset for each new ask; the loop path below does
                // not reset it.
                PermissionRequester.requestCount.set(0);
                showView(context, newCallBack);
            }
        } catch (Exception error) {
            LogUtil.e(PermissionFactory.TAG, "askPermission---showView error:" + error);
        }
    }

    public IPermissionAction getAction() {
        return action;
    }

    public PermissionPurposeBean[] getPurposeBeans() {
        return purposeBeans;
    }

    public void setPermissionBean(PermissionBean permissionBean) {
        this.permissionBean = permissionBean;
    }

    /**
     * Makes the same grant check as askPermission but with no debounce, no counter reset and no
     * callback wrapping, so denial handlers can call it right after a refused request.
     */
    public void loopRequestPermission(Context context, IPermRequestCallBack callBack) {
        try {
            boolean hasAllPermission = PermissionUtils.hasAllPermissions(context, purposeBeans);
            if (hasAllPermission) {
                callBack.onFinishPermissionAsk();
            } else {
                showView(context, callBack);
            }
        } catch (Exception error) {
            LogUtil.e(PermissionFactory.TAG, "loopRequestPermission---showView error:" + error);
        }
    }
}
