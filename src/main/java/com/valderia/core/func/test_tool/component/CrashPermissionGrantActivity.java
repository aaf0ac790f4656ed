/*
 * Asks again for storage write permission and reports how the request ended. If the user refuses,
 * it shows a tip and closes. When the request finishes, it sends a broadcast of type
 * test_tool_grant, which the LogMonitorService receiver handles by saving the collected log.
 */
package com.valderia.core.func.test_tool.component;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valderia.core.R;
import com.valderia.core.func.permission.PermissionFactory;
import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.inteface.IPermRequestCallBackExt;
import com.valderia.core.utils.ui.ToastUtil;

/*======================
 * activity报错后，再次申请权限
 * ======================*/
public class CrashPermissionGrantActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionPurposeBean permBean = new PermissionPurposeBean(getString(R.string.mobile_permission_for_save_log),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both callbacks call finish, so the activity closes whichever way the request ends.
        PermissionFactory.create(this, new PermissionPurposeBean[]{permBean}).askPermission(this, new IPermRequestCallBackExt() {

            @Override
            public void onCancel() {
                ToastUtil.center(getResources().getString(R.string.mobile_log_handle_no_permission_tip), getApplicationContext());
                finish();
            }

            @Override
            public void onFinishPermissionAsk() {
                // The action string and setPackage match the service's receiver, which on API 33+
                // is registered as not exported and so takes broadcasts only from this app.
                sendBroadcast(new Intent("com.zbm.test_tool.action_finish_receiver")
                        .setPackage(getPackageName())
                        .putExtra("type", "test_tool_grant"));
                finish();
            }
        });
    }
}
