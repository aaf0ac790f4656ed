/*
 * Asks for runtime permissions one at a time from inside a fragment whose view shows a hint for
 * the permission being asked. request() narrows the purposes to those not yet granted, stores the
 * caller's callback under a key built from all purpose names, and asks for the first one. Each
 * answer in onRequestPermissionsResult records any denial and stores a per-permission refused
 * flag. It then either asks for the next permission or, after the last, reports onDenied with the
 * collected names or onGranted. requestPermission writes to the hint view, so work that request()
 * submits before the view exists waits in pendingTasks until onViewCreated runs it.
 */
package com.valderia.core.func.permission.request;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valderia.core.R;
import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.inteface.PermissionCallBack;
import com.valderia.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.core.content.ContextCompat;

public class PermissionDelegateFragment extends Fragment {
    /**
     * Checked in onRequestPermissionsResult so that results carrying any other request code are
     * ignored.
     */
    private static final int REQUEST_CODE = 10001;
    /**
     * Collects denials across the whole chain of single-permission requests and is cleared at each
     * request().
     */
    private final List<String> deniedPermissions = new ArrayList<>();
    /**
     * Once the queued task has run, this holds only the purposes that were not granted, and
     * currentIndex indexes into it.
     */
    private PermissionPurposeBean[] purposes;
    private int currentIndex = 0;
    /**
     * Maps the joined names of a request's purposes to the callback that receives its outcome.
     */
    private HashMap<String, PermissionCallBack> callbacks;
    private String requestKey;
    /**
     * Tasks from request() that arrived before the view, and so before hintView, existed.
     */
    private List<Runnable> pendingTasks;
    private boolean viewCreated;
    private TextView hintView;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.d("permission", "PermissionDelegateFragment---onCreateView");
        // The hint text view must be found here, because requestPermission sets its text before
        // each request.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.mobile_permission_hint_view, container, false);
        hintView = view.findViewById(R.id.tv_hint_content);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Activity activity = getActivity();
        if (requestCode == REQUEST_CODE) {
            PermissionCallBack callBack;
            // Only one permission is asked per request, so there is normally one result. An empty
            // array only logs an error, and nothing further is asked or reported.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissions[i]);
                    }
                    // Remember whether this permission was denied
                    PermissionUtils.savePermissionRefused(activity, permissions[i], grantResults[i] != PackageManager.PERMISSION_GRANTED);
                }
                // A fragment rebuilt with its activity, as on a rotation, holds no request to go
                // on with.
                if (purposes == null) {
                    return;
                }
                int size = purposes.length;
                // For example, if CAMERA was already granted and only a location permission was
                // asked, purposes has length 1. Then ++currentIndex gives 1, which is not below 1,
                // so the callback runs.
                if (++currentIndex < size) {
                    requestPermission(purposes[currentIndex]);
                } else {
                    callBack = callbacks.get(requestKey);
                    if (callBack != null) {
                        // One denial anywhere in the chain reports the whole request as denied and
                        // also sets the global refused-before flag.
                        if (deniedPermissions.size() > 0) {
                            PermissionUtils.setRefusedBefore(activity);
                            callBack.onDenied(deniedPermissions);
                        } else {
                            callBack.onGranted();
                        }
                    }
                }
            } else {
                LogUtil.e("permission", "onRequestPermissionsResult---grant result size is 0");
            }

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d("permission", "PermissionDelegateFragment---onViewCreated");
        viewCreated = true;
        try {
            if (null != pendingTasks && !pendingTasks.isEmpty()) {
                Runnable task;
                for (int i = 0; i < pendingTasks.size(); i++) {
                    task = pendingTasks.get(i);
                    task.run();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void request(
            final Context context,
            final PermissionCallBack callback,
            final PermissionPurposeBean[] purposes
    ) {
        // The fragment may be reused after being found by tag, so the index and the denials from
        // an earlier request are reset here.
        this.currentIndex = 0;
        this.deniedPermissions.clear();
        this.purposes = purposes;
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<>();
        }
        if (callbacks == null) {
            callbacks = new HashMap<>();
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                List<PermissionPurposeBean> requested = new ArrayList<>();
                // The key is built from every purpose's name, including those already granted, and
                // not only from the ones still to ask.
                String[] permNames = new String[purposes.length];
                for (int i = 0; i < purposes.length; i++) {
                    permNames[i] = purposes[i].getPermissionName();
                    if (ContextCompat.checkSelfPermission(context, purposes[i].getPermissionName())
                            != PackageManager.PERMISSION_GRANTED) {
                        requested.add(purposes[i]);
                    }
                }
                if (requested.size() > 0) {
                    // The answers step through the permissions still to ask, not all purposes.
                    PermissionDelegateFragment.this.purposes =
                            requested.toArray(new PermissionPurposeBean[0]);
                    requestKey = PermissionUtils.joinKeys(permNames);
                    callbacks.put(requestKey, callback);
                    PermissionDelegateFragment.this
                            .requestPermission(requested.get(currentIndex));
                } else {
                    // Every permission was granted by the time the task ran, so the callback is
                    // answered directly and no request is made.
                    callback.onGranted();
                }
            }
        };
        // Once the view exists the task runs at once; before that, onViewCreated runs it from the
        // queue.
        if (viewCreated) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    private void requestPermission(PermissionPurposeBean purpose) {
        hintView.setText(getResources().getString(R.string.mobile_permission_hint_for)
                + purpose.getPurposeTitle());
        // Runtime requests exist only from API 23 on. Below that, nothing is requested and only an
        // error is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{purpose.getPermissionName()},
                    REQUEST_CODE
            );
        } else {
            LogUtil.e("permission", "The permissions module does not support this system version");
        }
    }


}
