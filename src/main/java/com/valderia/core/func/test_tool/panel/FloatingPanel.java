/*
 * Shows a draggable 50dp floating button in an overlay window. Tapping it stops log collection,
 * removes the button and covers the current activity with a loading mask until hideLoading runs.
 * launchPanel goes through showOrRequestOverlay, which adds the window below API 23 or when
 * overlay permission is held, and otherwise opens the overlay settings page once. All state is
 * static: panelAdded stops a second window from being added, while panelShown, set by
 * addPanelWindow, is never cleared in this class, so after the first add launchPanel only logs.
 */
package com.valderia.core.func.test_tool.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderia.core.R;
import com.valderia.core.func.test_tool.inner.JDTestHelperDelegate;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.app.ThreadUtil;
import com.valderia.core.utils.ui.DensityUtil;
import com.valderia.core.utils.ui.ToastUtil;

public class FloatingPanel {

    private static WindowManager windowManager;
    private static FrameLayout rootView;
    private static FrameLayout loadingMask;
    /**
     * Set the first time the settings page is opened, so later calls without permission show a
     * toast instead of reopening settings.
     */
    private static boolean overlayPermissionAsked;
    private static View panelView;
    private static volatile boolean panelAdded;
    private static volatile boolean panelShown;

    public static void launchPanel(final Context context) {
        if (!panelShown) {
            showOrRequestOverlay(context);
        } else {
            LogUtil.i("launchPanel---isShowedPanel");
        }
    }

    //移除loading框
    public static void hideLoading() {
        // Posted to the main thread because it touches views. Nulling both fields makes a second
        // call a no-op, and a call before showLoading does nothing.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    rootView.removeView(loadingMask);
                    loadingMask = null;
                    rootView = null;
                }
            }
        });
    }

    //添加loading框
    public static void showLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The mask is added to the current activity's content view, not to the overlay
                // window, and the fields it sets are what hideLoading later removes.
                Activity context = JDTestHelperDelegate.getCurrentActivity();
                final FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                rootView = context.findViewById(android.R.id.content);
                loadingMask = new FrameLayout(context);
                loadingMask.setBackgroundColor(Color.parseColor("#99000000"));

                ProgressBar progressBar = new ProgressBar(context);
                FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                        DensityUtil.dip2px(context, 50),
                        DensityUtil.dip2px(context, 50));
                progressParams.gravity = Gravity.CENTER;
                loadingMask.addView(progressBar, progressParams);

                TextView textView = new TextView(context);
                textView.setText(R.string.mobile_log_handle_loading_tip);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                tvParams.gravity = Gravity.CENTER;
                // With both children centred, this margin puts the text's centre 60dp below the
                // progress bar's centre.
                tvParams.topMargin = DensityUtil.dip2px(context, 60);
                loadingMask.addView(textView, tvParams);

                rootView.addView(loadingMask, mainParams);
            }
        });
    }

    //判断是否有悬浮窗权限，没有则只跳转一次设置页申请
    private static void showOrRequestOverlay(final Context context) {
        // Settings.canDrawOverlays exists only from API 23, so older versions add the window
        // without a check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            addPanelWindow(context);
        } else {
            if (Settings.canDrawOverlays(context)) {
                addPanelWindow(context);
            } else {
                if (overlayPermissionAsked) {
                    ToastUtil.center(context.getResources().getString(R.string.mobile_log_handle_no_window_permission_tip), context);
                } else {
                    // Set before leaving, so the settings page opens at most once per process;
                    // returning from settings does not add the window, so launchPanel must be
                    // called again.
                    overlayPermissionAsked = true;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    //添加浮标
    public static void addPanelWindow(final Context context) {
        if (panelAdded) {
            return;
        }
        // Set before addView, so even if adding the window fails, launchPanel treats the panel as
        // already shown.
        panelShown = true;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = DensityUtil.dip2px(context, 50);
        layoutParams.height = DensityUtil.dip2px(context, 50);
        // Start position in pixels, not dp; DragTouchListener changes these same fields while the
        // button is dragged.
        layoutParams.x = 300;
        layoutParams.y = 500;
        // Not focusable, so key input stays with the app underneath; not touch modal, so touches
        // outside the button reach the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26; older versions
            // use TYPE_PHONE.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;

        panelView = new FrameLayout(context);
        panelView.setBackgroundResource(R.drawable.bg_handle_panel);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The drag listener sees each touch first; it returns true on UP after a drag, which stops
        // the click listener below from firing.
        panelView.setOnTouchListener(new DragTouchListener(windowManager, layoutParams));
        panelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops collection, removes the button, then shows the mask; the mask stays until
                // something calls hideLoading.
                JDTestHelperDelegate.getInstance().stopCollecting();//点击浮标时停止收集
                FloatingPanel.removePanelWindow();//删除浮标
                showLoading();//展示加载框
            }

        });

        windowManager.addView(panelView, layoutParams);
        panelAdded = true;
    }

    public static void removePanelWindow() {
        if (windowManager != null) {
            windowManager.removeView(panelView);
            panelView = null;
            // Clearing panelAdded lets addPanelWindow add a new button, but launchPanel still
            // skips because panelShown stays set.
            panelAdded = false;
        }
    }

    /**
     * Moves the overlay window with the finger and reports whether the gesture was a drag, so the
     * view's own click handling acts only on taps.
     */
    private static class DragTouchListener implements View.OnTouchListener {

        private final WindowManager windowManager;
        private final WindowManager.LayoutParams layoutParams;
        private float lastRawX;
        private float lastRawY;
        private boolean moved;

        public DragTouchListener(WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
            this.windowManager = windowManager;
            this.layoutParams = layoutParams;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    moved = false;
                    // Returning false lets the view handle DOWN as well, which it needs in order
                    // to detect a click on UP.
                    return false;

                case MotionEvent.ACTION_MOVE:
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float deltaX = rawX - lastRawX;
                    float deltaY = rawY - lastRawY;
                    // Whole pixels move the window: x = 300 with deltaX = 2.7 becomes 302, and the
                    // fraction stays in the next event's delta.
                    layoutParams.x += (int) deltaX;
                    layoutParams.y += (int) deltaY;
                    lastRawX += (int) deltaX;
                    lastRawY += (int) deltaY;
                    // layoutParams is the same object passed to addView, so the new x and y apply
                    // to the attached window.
                    windowManager.updateViewLayout(v, layoutParams);
                    // Stays true for the rest of the gesture once any MOVE event has moved.
                    moved = moved || Math.abs(deltaX) > 0 || Math.abs(deltaY) > 0;
                    // True once dragging has started, so the view's own touch handling skips this
                    // event.
                    return moved;

                case MotionEvent.ACTION_UP:
                    // 没有移动时返回false，交给点击事件处理
                    return moved;

                default:
                    return false;
            }
        }
    }
}
