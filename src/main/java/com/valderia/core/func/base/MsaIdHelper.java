/*
 * Starts an identifier SDK through MdidSdkHelper.InitSdk, with this object as its listener, and
 * inspects the int it returns. For each of the five codes the switch logs as an error, it reports
 * an empty string to the IdCallback at once. Any other code is only logged. An exception thrown by
 * InitSdk is turned into one of those error codes, so initialization failures also end with "".
 */
package com.valderia.core.func.base;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.valderia.core.utils.LogUtil;

@Deprecated
public class MsaIdHelper implements IIdentifierListener {

    private final String TAG = "MsaHelper";

    private final IdCallback callback;

    public MsaIdHelper(IdCallback callback) {
        this.callback = callback;
    }

    /**
     * 初始化Msa Sdk
     *
     * @param context
     */
    private int initSdk(Context context) {
        // Debug mode is always on, because this local is fixed to true.
        boolean isDebug = true;
        try {
            return MdidSdkHelper.InitSdk(context, isDebug, this);
        } catch (Exception e) {
            // 反射调用出错
            // This is the same code initAndReport treats as a reflection error.
            return 1008615;
        }
    }

    public void initAndReport(Context context) {
        int callBackValue = initSdk(context);
        LogUtil.i(TAG, "msa callBack value is:" + callBackValue);
        // An empty string is the only failure signal the callback gets, so callers need to treat
        // "" as "no identifier".
        switch (callBackValue) {
            case 1008612:
                LogUtil.e(TAG, "msa init errorCode--1008612--errorMsg--不支持的设备");
                callback.onIdResolved("");
                break;
            case 1008611:
                LogUtil.e(TAG, "msa init errorCode--1008611--errorMsg--不支持的设备厂商");
                callback.onIdResolved("");
                break;
            case 1008613:
                LogUtil.e(TAG, "msa init errorCode--1008613--errorMsg--加载配置文件出错");
                callback.onIdResolved("");
                break;
            case 1008615:
                LogUtil.e(TAG, "msa init errorCode--1008615--errorMsg--反射调用出错");
                callback.onIdResolved("");
                break;
            case 1008610:
                LogUtil.e(TAG, "msa init errorCode--1008610--errorMsg--未知错误");
                callback.onIdResolved("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onSupport(IdSupplier idSupplier) {
    }

    /**
     * onIdResolved receives the identifier, or "" in every error case handled in initAndReport.
     */
    public interface IdCallback {
        void onIdResolved(String oaid);
    }
}
