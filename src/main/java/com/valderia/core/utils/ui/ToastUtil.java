/*
 * Shows short or long toasts at the bottom, center or top of the screen, or with a caller-supplied
 * view, and can be called from any thread. Each public method wraps its work in a Runnable and
 * hands it to post, which queues it on a Handler bound to the main looper. That Handler is created
 * once in the static initializer. The toast is then built from the application context on the main
 * thread. A failure inside the task is printed and does not reach the main thread.
 */
package com.valderia.core.utils.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public final class ToastUtil {
    /**
     * Main-thread handler shared by every method. It is null only if the static initializer
     * failed, and then every toast request is silently dropped.
     */
    private static Handler handler;

    /**
     * Uses the application context so a queued toast does not hold on to an Activity until it
     * shows. A null context throws here, and the calling task catches and prints the exception.
     */
    private static Toast makeToast(Context context, String text, int length) {
        return Toast.makeText(context.getApplicationContext(), text, length);
    }

    public static void bottom(final String text, final Context context) {
        post(new Runnable() {
            public void run() {
                try {
                    Toast toast = makeToast(context, text, Toast.LENGTH_SHORT);
                    // setText and setDuration repeat what makeText already set; every positioned
                    // method below follows the same pattern.
                    toast.setText(text);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    // Bottom with zero offsets. center and top differ only in this gravity, and
                    // the L variants differ only in using LENGTH_LONG.
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public static void bottomL(final String text, final Context context) {
        post(new Runnable() {
            public void run() {
                try {
                    Toast toast = makeToast(context, text, Toast.LENGTH_LONG);
                    toast.setText(text);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public static void center(final String text, final Context context) {
        post(new Runnable() {
            public void run() {
                try {
                    Toast toast = makeToast(context, text, Toast.LENGTH_SHORT);
                    toast.setText(text);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public static void centerL(final String text, final Context context) {
        post(new Runnable() {
            public void run() {
                try {
                    Toast toast = makeToast(context, text, Toast.LENGTH_LONG);
                    toast.setText(text);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public static void top(final String text, final Context context) {
        post(new Runnable() {
            public void run() {
                try {
                    Toast toast = makeToast(context, text, Toast.LENGTH_SHORT);
                    toast.setText(text);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public static void topL(final String text, final Context context) {
        post(new Runnable() {
            public void run() {
                try {
                    Toast toast = makeToast(context, text, Toast.LENGTH_LONG);
                    toast.setText(text);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The given view replaces the default text layout, so the text is not shown. Gravity is
     * TOP|RIGHT, offset 12 px from the edge and 40 px down.
     */
    public static void view(final View view, final String text, final Context context) {
        post(new Runnable() {
            public void run() {
                try {
                    Toast toast = makeToast(context, text, Toast.LENGTH_SHORT);
                    // Because of Gravity.RIGHT, the x offset of 12 is measured inward from the
                    // right edge; the y offset of 40 is measured down from the top.
                    toast.setGravity(Gravity.TOP | Gravity.RIGHT, 12, 40);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Same as view but centered with no offset.
     */
    public static void viewCenter(final View view, final String text, final Context context) {
        post(new Runnable() {
            public void run() {
                try {
                    Toast toast = makeToast(context, text, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Same as view, but setDuration replaces the short length passed to makeText with LENGTH_LONG,
     * so the custom view stays on screen longer.
     */
    public static void viewL(final View view, final String text, final Context context) {
        post(new Runnable() {
            public void run() {
                try {
                    Toast toast = makeToast(context, text, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.RIGHT, 12, 40);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(view);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Drops the task when no handler exists. Otherwise the task runs later on the main thread,
     * even when post is called from the main thread, so the toast appears after the caller
     * returns.
     */
    private static void post(Runnable r) {
        if (handler != null) {
            handler.post(r);
        }

    }

    static {
        // Binds the handler to the main looper once at class load, so it does not matter which
        // thread first touches the class. Any failure leaves handler null.
        try {
            Looper looper = Looper.getMainLooper();
            if (looper != null) {
                handler = new Handler(looper);
            }
        } catch (Exception e) {
        }

    }
}
