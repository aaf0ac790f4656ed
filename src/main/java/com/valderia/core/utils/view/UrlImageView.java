/*
 * Shows an image from a URL inside a frame that holds a full-size ImageView and, while loading, an
 * optional centered 35 dp spinner. setImageURL sets a placeholder, shows the spinner, cancels the
 * previous load and starts a NetRunnable on a background thread through ThreadUtil. The runnable
 * first looks in the app cache directory for a file named after the URL. If there is none, it
 * downloads the body, decodes a bitmap downsampled to the view's size, writes the raw bytes to the
 * cache and posts the bitmap to the main thread. Only the view's current runnable may set the
 * image, and detaching cancels loading.
 */
package com.valderia.core.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valderia.core.config.ApplicationContextHolder;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.app.ResourceUtil;
import com.valderia.core.utils.app.ThreadUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import androidx.core.view.ViewCompat;

/**
 * 加载网络图片
 */
public class UrlImageView extends FrameLayout {
    /**
     * The child that displays every result; created in the constructor and filled by both the
     * cache path and the network path.
     */
    private final ImageView imageView;
    /**
     * Created lazily on first use and then reused; it is added when a load starts and removed when
     * a result is shown.
     */
    private ProgressBar progressBar;
    private LayoutParams progressParams;
    /**
     * The load whose result this view accepts. It is replaced on every setImageURL, and the
     * main-thread callbacks compare against it by identity.
     */
    private NetRunnable netRunnable;

    public UrlImageView(Context context) {
        this(context, null);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new ImageView(context);
        // FIT_XY stretches the bitmap to fill the frame without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void removeProgressBar() {
        // Removes only a bar that is currently attached, so calling it when no bar is shown does
        // nothing.
        if (progressBar != null && ViewCompat.isAttachedToWindow(progressBar)) {
            removeView(progressBar);
        }
    }

    private void addProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
            // 35 dp converted to pixels for this display; at density 2.75 that is 96.25, truncated
            // to 96.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            progressParams = new LayoutParams(width, height);
            progressParams.gravity = Gravity.CENTER;
        }
        // A bar still shown from an earlier load stays as it is.
        if (progressBar.getParent() == null) {
            addView(progressBar, progressParams);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    /**
     * Keeps the current image, since a placeholder of 0 is skipped, and shows the spinner.
     */
    public void setImageURL(String url) {
        setImageURL(url, 0);
    }

    /**
     * Uses as placeholder the drawable id that ResourceUtil.getIdByReflection returns for
     * mobile_default_placeholder; if that is 0, the current image stays. No spinner is shown.
     */
    public void setImageURLByPlaceholder(String url) {
        setImageURL(url, ResourceUtil.getIdByReflection(getContext(), "drawable", "mobile_default_placeholder"), false);
    }

    public void setImageURL(String url, int placeHolder) {
        setImageURL(url, placeHolder, true);
    }

    public void setImageURL(String url, int placeHolder, boolean progress) {
        if (placeHolder != 0) {//占位图
            imageView.setImageResource(placeHolder);
        }
        if (progress) {//显示加载框
            addProgressBar();
        }
        // Kept so onDetachedFromWindow, or the next setImageURL, can cancel this load. useCache
        // true checks the cache file before the network.
        if (netRunnable != null) {
            netRunnable.setCancel(true);
        }
        netRunnable = new NetRunnable(this, true, url);
        // The start is posted through imageView, so the background load begins on a later
        // main-thread turn, not inside this call.
        imageView.post(new Runnable() {
            public void run() {
                ThreadUtil.runInBackground(netRunnable);
            }
        });
    }

    /**
     * Cancels the load and clears the image when the view leaves the window. cancelled is checked
     * only at the start of loadFromCache and of each fetchFromNetwork attempt, so a download
     * already in progress still finishes. Nothing reloads the image on reattach; that takes a new
     * setImageURL call.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.i("utils", UrlImageView.class.getSimpleName() + "---onDetachedFromWindow");
        if (netRunnable != null) {
            netRunnable.setCancel(true);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Runs on a background thread and holds the view only weakly, so a pending load does not keep
     * a discarded view in memory. Results go back through ThreadUtil.runOnMainThread.
     */
    private static class NetRunnable implements Runnable {
        private final boolean useCache;
        private final String url;
        private final WeakReference<UrlImageView> viewRef;
        /**
         * Volatile because the main thread sets it while the background thread reads it.
         */
        private volatile boolean cancelled;
        /**
         * How many more times a failed or refused download is tried again, 3 s apart.
         */
        private int retriesLeft = 3;

        NetRunnable(UrlImageView view, boolean useCache, String url) {
            this.useCache = useCache;
            this.url = url;
            viewRef = new WeakReference<>(view);
        }

        private void loadFromCache() {
            if (cancelled) {
                return;
            }
            final UrlImageView view = viewRef.get();
            if (view == null) {
                return;
            }
            // The cache file sits in the application cache directory under the name built by
            // getCacheFileName. A length of 0 covers both a missing file and an empty one.
            File file = new File(ApplicationContextHolder.get().getCacheDir(), getCacheFileName());
            if (file.length() > 0) {//有缓存
                try (FileInputStream input = new FileInputStream(file)) {
                    // Decoded on this background thread; only the finished bitmap crosses to the
                    // main thread.
                    final Bitmap bitmap = getCompressBitmap(input);
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A later setImageURL's load shows its own image instead.
                            if (view.netRunnable != NetRunnable.this) {
                                return;
                            }
                            view.removeProgressBar();
                            view.imageView.setImageBitmap(bitmap);
                        }
                    });
                    LogUtil.i("utils", UrlImageView.class.getSimpleName() + "---use cache");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {//无缓存
                fetchFromNetwork();
                LogUtil.i("utils", UrlImageView.class.getSimpleName() + "---use network");
            }
        }

        private void fetchFromNetwork() {
            if (cancelled) {
                return;
            }
            LogUtil.i("utils", UrlImageView.class.getSimpleName() + "---start image fetch");
            InputStream inputStream = null;
            HttpURLConnection httpURLConnection = null;
            try {
                // Each attempt opens a fresh connection with 5 s connect and read timeouts. A
                // malformed URL throws here and goes through the same retry path as a network
                // error.
                URL url_ = new URL(this.url);
                httpURLConnection = (HttpURLConnection) url_.openConnection();
                httpURLConnection.setRequestMethod("GET");//请求方式
                httpURLConnection.setConnectTimeout(5 * 1000);//超时时间
                httpURLConnection.setReadTimeout(5 * 1000);
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {//请求成功
                    inputStream = httpURLConnection.getInputStream();
                    // The whole body is buffered in memory, so the same bytes can be decoded and
                    // then written to the cache.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer)) > -1) {
                            baos.write(buffer, 0, len);
                        }
                        baos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Rethrown so the outer catch applies the retry logic.
                        throw e;
                    }
                    InputStream body = new ByteArrayInputStream(baos.toByteArray());
                    final Bitmap bitmap = getCompressBitmap(body);
                    // A body that is no image, such as a login page, is neither shown nor cached.
                    if (bitmap == null) {
                        throw new IOException("not an image");
                    }
                    // getCompressBitmap read body to its end; reset returns the
                    // ByteArrayInputStream to its start so saveToCache writes every byte.
                    body.reset();
                    // The cache is written before the image is shown, and only for bodies that
                    // decoded as an image.
                    saveToCache(body);
                    final UrlImageView view = viewRef.get();
                    if (view != null) {
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view.netRunnable != NetRunnable.this) {
                                    return;
                                }
                                view.removeProgressBar();
                                view.imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } else {//服务器异常
                    LogUtil.e("utils", UrlImageView.class.getSimpleName() + "---server error:" + responseCode);
                    // A non-200 response waits 3 s and retries by re-entering this method, while
                    // retriesLeft lasts. The cancelled check at its top ends retries after detach.
                    Thread.sleep(3000);
                    // Post-decrement: starting from 3, the check passes at 3, 2 and 1, so there
                    // are at most three retries (four attempts in all) and about 9 s of sleeping
                    // on top of any timeouts.
                    if (retriesLeft-- > 0) {
                        fetchFromNetwork();
                    }
                }
            } catch (Exception e) {
                // Any failure lands here, including the not-an-image IOException, a timeout or an
                // interrupted sleep above. It uses the same retry counter as the non-200 branch.
                e.printStackTrace();
                LogUtil.e("utils", UrlImageView.class.getSimpleName() + "---server exception:" + e);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (retriesLeft-- > 0) {
                    fetchFromNetwork();
                }
            } finally {
                // Runs after any nested retry has returned, so each attempt's stream and
                // connection close only once the whole retry chain below it has finished.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        /**
         * Copies the stream into memory so it can be read twice. The first decode, with
         * inJustDecodeBounds, reads only the image size; the second uses the sample size from
         * getInSampleSize. Returns null when the bytes are not a decodable image.
         */
        public Bitmap getCompressBitmap(InputStream input) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = input.read(buffer)) > -1) {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStream is = new ByteArrayInputStream(baos.toByteArray());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            options.inSampleSize = getInSampleSize(options);
            options.inJustDecodeBounds = false;
            try {
                // Rewinds to the start of the byte array, because the bounds pass consumed it.
                is.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return BitmapFactory.decodeStream(is, null, options);//压缩图片
        }

        /**
         * Picks the larger of the rounded width and height ratios. For a 1200 x 800 image in a 300
         * x 400 view, round(4.0) = 4 and round(2.0) = 2, so it returns 4. An image that fits on
         * both sides gives 1, and so does a failed bounds decode, which leaves the sizes at -1.
         */
        public int getInSampleSize(BitmapFactory.Options options) {
            final int wBitmap = options.outWidth;
            LogUtil.d("utils", "网络图片实际的宽度:" + wBitmap);
            final int hBitmap = options.outHeight;
            LogUtil.d("utils", "网络图片实际的高度:" + hBitmap);
            UrlImageView urlImageView = viewRef.get();
            // These stay 0 only when the view has already been collected.
            int wImageView = 0;
            int hImageView = 0;
            if (urlImageView != null) {
                wImageView = viewRef.get().realImageViewWith();
                hImageView = viewRef.get().realImageViewHeight();
            }
            int minSample = 1;//压缩比例
            if (wBitmap > wImageView || hBitmap > hImageView) {//需要压缩
                int widthRatio = Math.round((float) wBitmap / (float) wImageView);
                int heightRatio = Math.round((float) hBitmap / (float) hImageView);
                minSample = Math.max(widthRatio, heightRatio);
            }
            LogUtil.d("utils", "压缩比率:" + minSample);
            return minSample;
        }

        /**
         * setImageURL always passes useCache true, so the cache is checked first; the direct
         * network path is taken only for false.
         */
        @Override
        public void run() {
            if (useCache) {
                loadFromCache();
            } else {
                fetchFromNetwork();
            }
        }

        public void setCancel(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Overwrites any existing cache file for the URL. A failed write is only logged, and the
         * caller still shows the image from memory.
         */
        private void saveToCache(InputStream is) {
            //写入缓存
            FileOutputStream fos = null;
            try {
                File file = new File(ApplicationContextHolder.get().getCacheDir(), getCacheFileName());
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                LogUtil.i("utils", UrlImageView.class.getSimpleName() + "---cache image success");
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e("utils", UrlImageView.class.getSimpleName() + "---cache image fail:" + e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Removes every '/' by splitting on it and joining the pieces, so img/a/b.png becomes
         * imgab.png. All other characters of the URL are kept as they are.
         */
        private String getCacheFileName() {
            StringBuilder builder = new StringBuilder();
            for (String it : url.split("/")) {
                builder.append(it);
            }
            String path = builder.toString();
            LogUtil.e("utils", UrlImageView.class.getSimpleName() + "---getURLPath：" + path);
            return path;
        }
    }


    /**
     * 获取ImageView真实的高度
     *
     * @return 真实高度
     */
    public int realImageViewHeight() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        //imageView在XML中的高度参数，（有可能是wrap_content）
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        //如果设置了图片，layoutParams = layoutParams.height = LayoutParams.WRAP_CONTENT或者dp as int
        int imageViewHeight = getHeight();//如果设置了图片，imageVIew已经被加载此时可以读出
        // Falls back in this order: measured height, then an explicit height from the layout
        // params (MATCH_PARENT and WRAP_CONTENT are negative and skipped), then the ImageView's
        // max height, then the screen height in pixels.
        if (imageViewHeight <= 0) {
            imageViewHeight = layoutParams.height;
        }
        if (imageViewHeight <= 0) {
            imageViewHeight = imageView.getMaxHeight();//API>=16
        }
        if (imageViewHeight <= 0) {
            imageViewHeight = displayMetrics.heightPixels;//全屏
        }
        LogUtil.e("utils", "ImageView实际的高度:" + imageViewHeight);
        return imageViewHeight;
    }

    /**
     * 获取ImageView真实的宽度
     *
     * @return 真实宽度
     */
    public int realImageViewWith() {

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        //imageView在XML中的宽度参数，（有可能是wrap_content）
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        //如果设置了图片，layoutParams = layoutParams.width = LayoutParams.WRAP_CONTENT或者dp as int
        int imageViewWidth = getWidth();//如果设置了图片，imageVIew已经被加载此时可以读出
        // Same fallback chain as realImageViewHeight, applied to width. A 200 dp wide view not yet
        // laid out, at density 2, gets 400 from its layout params, which hold pixels.
        if (imageViewWidth <= 0) {
            imageViewWidth = layoutParams.width;
        }
        if (imageViewWidth <= 0) {
            imageViewWidth = imageView.getMaxWidth();//API>=16
        }
        if (imageViewWidth <= 0) {
            imageViewWidth = displayMetrics.widthPixels;//全屏
        }
        LogUtil.e("utils", "ImageView实际的宽度:" + imageViewWidth);
        return imageViewWidth;
    }
}
