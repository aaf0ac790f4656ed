/*
 * Helpers for view work: a fluent finder that looks up views by id under a window or view root,
 * dp/px conversion by display density, and a switch animation between two views. buildFinder picks
 * a FindWrapper for the root. Every ViewFinder call goes through find, which delegates to that
 * wrapper and casts the result to the type the caller expects. switchView chains two animations
 * through listeners, so the incoming view animates only after the outgoing one ends.
 */
package com.valderia.core.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewUtils {
    /**
     * Searches the activity's window, so the activity needs its content view set before any lookup
     * can find a view.
     */
    public static ViewUtils.ViewFinder buildFinder(Activity activity) {
        return new ViewUtils.ViewFinder(new ViewUtils.ViewFinder.WindowWrapper(activity.getWindow()));
    }

    public static ViewUtils.ViewFinder buildFinder(View view) {
        return new ViewUtils.ViewFinder(new ViewUtils.ViewFinder.ViewWrapper(view));
    }

    public static ViewUtils.ViewFinder buildFinder(Window window) {
        return new ViewUtils.ViewFinder(new ViewUtils.ViewFinder.WindowWrapper(window));
    }

    /**
     * Rounds to nearest by adding 0.5 before truncating: at density 2.75, 10 dp gives 27.5 + 0.5 =
     * 28 px.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5F);
    }

    /**
     * Inverse of dip2px with the same rounding: 28 px at density 2.75 gives 10.18 + 0.5, which
     * truncates to 10 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5F);
    }

    /**
     * Both animation resources are loaded with outView's context. outView plays outAnim first.
     * When it ends, inView starts inAnim and the visibility swap happens at once: outView becomes
     * GONE and inView VISIBLE.
     */
    public static void switchView(final View outView, int outAnim, final View inView, int inAnim) {
        final Animation outAnimation = AnimationUtils.loadAnimation(outView.getContext(), outAnim);
        final Animation inAnimation = AnimationUtils.loadAnimation(outView.getContext(), inAnim);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            // Shows inView again on each repeat of the incoming animation; the outgoing
            // animation's end listener has already made it visible.
            public void onAnimationRepeat(Animation animation) {
                inView.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                inView.startAnimation(inAnimation);
                outView.setVisibility(View.GONE);
                inView.setVisibility(View.VISIBLE);
            }
        });
        outView.startAnimation(outAnimation);
    }

    public static class ViewFinder {
        private final ViewUtils.ViewFinder.FindWrapper wrapper;

        public ViewFinder(ViewUtils.ViewFinder.FindWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public Button btn(int id) {
            return this.find(id);
        }

        /**
         * Unchecked cast to whatever type the call site expects. A view of another type fails with
         * ClassCastException at that call site, and an id with no match returns null.
         */
        public <V extends View> V find(int id) {
            return (V) this.wrapper.findViewByid(id);
        }

        public ImageView imageView(int id) {
            return this.find(id);
        }

        /**
         * Returns the view so calls can chain. The id must resolve to a view, because the listener
         * is set without a null check.
         */
        public View onClick(int id, View.OnClickListener listener) {
            View v = this.find(id);
            v.setOnClickListener(listener);
            return v;
        }

        public View onClick(int id, final Runnable r) {
            return this.onClick(id, new View.OnClickListener() {
                public void onClick(View v) {
                    r.run();
                }
            });
        }

        /**
         * One listener instance is shared by all the ids; with no ids, nothing is registered.
         */
        public void onClick(final Runnable r, int... ids) {
            this.onClick(new View.OnClickListener() {
                public void onClick(View v) {
                    r.run();
                }
            }, ids);
        }

        public void onClick(View.OnClickListener listener, int... ids) {
            if (ids.length > 0) {
                for (int index = 0; index < ids.length; ++index) {
                    int id = ids[index];
                    this.find(id).setOnClickListener(listener);
                }
            }

        }

        public ImageView setDrawable(int id, Drawable d) {
            ImageView image = this.find(id);
            image.setImageDrawable(d);
            return image;
        }

        public TextView setText(int id, CharSequence text) {
            TextView tv = this.find(id);
            tv.setText(text);
            return tv;
        }

        public TextView textView(int id) {
            return this.find(id);
        }

        /**
         * Common lookup interface, so ViewFinder treats a Window root and a View root alike.
         */
        private interface FindWrapper {
            View findViewByid(int id);
        }

        private static class ViewWrapper implements ViewUtils.ViewFinder.FindWrapper {
            private final View view;

            ViewWrapper(View view) {
                this.view = view;
            }

            public View findViewByid(int viewId) {
                return this.view.findViewById(viewId);
            }
        }

        private static class WindowWrapper implements ViewUtils.ViewFinder.FindWrapper {
            private final Window window;

            WindowWrapper(Window window) {
                this.window = window;
            }

            public View findViewByid(int viewId) {
                return this.window.findViewById(viewId);
            }
        }
    }
}
