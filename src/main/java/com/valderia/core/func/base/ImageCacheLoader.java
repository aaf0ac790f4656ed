/*
 * Downloads images over HTTP into an "image_loader" folder under the app's external cache
 * directory, naming each file by an MD5 of part of its URL plus the bean's file name. download
 * stores the callback, and for each bean either records it in cachedImages when a non-empty cached
 * file exists or submits downloadImage to a shared thread pool. downloadImage buffers the
 * response, writes it through cacheImage, and reports success or failure to the callback with the
 * bean's list index. checkImageCacheValidity deletes every file in the folder that does not belong
 * to a given list. cachedImages is shared between the caller's thread and the pool threads.
 */
package com.valderia.core.func.base;

import android.content.Context;

import com.valderia.core.SdkErrorMap;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.encrypt.MD5Util;
import com.valderia.core.utils.img.ImageDownloadBean;
import com.valderia.core.utils.img.ImageDownloader;
import com.valderia.core.utils.text.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ImageCacheLoader implements ImageDownloader {
    private static final String TAG = "ImageLoader";
    private final String cacheDir;
    private final Set<ImageDownloadBean> cachedImages;
    /**
     * matches() needs the whole URL to match, so only URLs ending in one of these lowercase
     * extensions qualify. "a.png?x=1" and "a.PNG" do not.
     */
    private static final Pattern urlExtensionPattern = Pattern.compile(".*?(gif|jpeg|png|jpg|bmp)");
    /**
     * Static, so every instance shares one pool. The cached pool starts new threads as tasks
     * arrive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Replaced on each download call. Workers read it when they report, so tasks still running
     * from an earlier batch report to the newest callback.
     */
    private Callback callback;

    public ImageCacheLoader(Context appContext) {
        this.cacheDir = appContext.getExternalCacheDir() + File.separator + "image_loader";
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            LogUtil.i(TAG, "make image cache dir:" + result);
        }
        // Synchronized because pool threads add to the set in cacheImage while the caller clears
        // it or reads it.
        cachedImages = Collections.synchronizedSet(new HashSet<ImageDownloadBean>());
    }

    private void scheduleDownloads(List<ImageDownloadBean> downloadBeans) {
        // Cleared at the start of each batch so the set lists only beans of this batch that are
        // cached or finish caching.
        cachedImages.clear();

        for (int i = 0, size = downloadBeans.size(); i < size; i++) {
            ImageDownloadBean downloadBean = downloadBeans.get(i);

            // A missing or zero-length file counts as not cached and is downloaded. Beans that are
            // already cached get no callback.
            if (StringUtil.isBlank(getImageCache(downloadBean))) {
                // The bean's position in the list. The callback reports it so the caller can match
                // each result to its bean.
                int index = i;
                executor.execute(() -> downloadImage(index, downloadBean));
            } else {
                cachedImages.add(downloadBean);
            }
        }

    }

    @Override
    public void checkImageCacheValidity(List<ImageDownloadBean> retains) {
        Set<String> retainsName = new HashSet<>(retains.size());

        for (ImageDownloadBean downloadBean : retains) {
            String name = buildCacheFileName(downloadBean);
            File file = new File(cacheDir, name);
            if (file.exists()) {
                retainsName.add(name);
            }
        }
        LogUtil.i(TAG, "retain cache files:" + retainsName);

        File file = new File(cacheDir);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File delete : files) {
                    if (delete.exists() && !retainsName.contains(delete.getName())) {
                        boolean result = delete.delete();
                        LogUtil.i(TAG, "removeImageCache---name:" + delete.getName() + "---res:" + result);
                    }
                }
            }
        }
    }

    @Override
    public void download(ImageDownloadBean downloadBean, Callback callback) {
        // Wraps the single bean in a one-element list, so its callback index is always 0.
        download(new ArrayList<ImageDownloadBean>() {
            {
                add(downloadBean);
            }
        }, callback);
    }

    @Override
    public String getImageCache(ImageDownloadBean downloadBean) {
        File imageFile = new File(cacheDir, buildCacheFileName(downloadBean));
        // File.length() is 0 for a missing file, so both missing and empty files return null.
        return imageFile.length() > 0 ? imageFile.getAbsolutePath() : null;
    }

    @Override
    public Set<ImageDownloadBean> getImageCacheSet() {
        return cachedImages;
    }

    @Override
    public void download(List<ImageDownloadBean> downloadBeans, Callback callback) {
        this.callback = callback;
        scheduleDownloads(downloadBeans);
    }

    private void downloadImage(int index, ImageDownloadBean downloadBean) {
        LogUtil.i(TAG, "start download image---index:" + index + "---downloadBean:" + downloadBean);

        InputStream input = null;

        InputStream stream = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(downloadBean.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // 设置连接超时为10秒
            conn.setConnectTimeout(10000);
            int responseCode = conn.getResponseCode();
            // 得到服务器给客户端响应的响应码
            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = conn.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();//内存流
                byte[] buffer = new byte[1024];//用于存放循环读取的临时数据
                int rc = 0;//记录每次循环读取的数据长度
                try {
                    // A read error fails the download like any other, and nothing is cached.
                    while ((rc = input.read(buffer)) > -1) {
                        outputStream.write(buffer, 0, rc);//将每次读取的内容写入到output
                    }
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }

                // The full body is held in memory, then streamed into the cache file by
                // cacheImage.
                stream = new ByteArrayInputStream(outputStream.toByteArray());
                // cacheImage returns null when writing fails, which leads to the fail callback
                // instead of success.
                String cache = cacheImage(downloadBean, stream);
                if (callback != null) {
                    if (!StringUtil.isBlank(cache)) {
                        callback.success(index, cache);
                    } else {
                        callback.fail(index, SdkErrorMap
                                .newBuilder("AcmeErrorDomainClient")
                                .setDomainCode(100020)
                                .setDomainMessage("cache image fail")
                                .build()
                        );
                    }
                }
            } else {
                if (callback != null) {
                    callback.fail(index, SdkErrorMap
                            .newBuilder("AcmeErrorDomainClient")
                            .setDomainCode(100020)
                            .setDomainMessage("code:" + responseCode + "---msg:" + conn.getResponseMessage())
                            .build()
                    );
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.fail(index, SdkErrorMap
                        .newBuilder("AcmeErrorDomainClient")
                        .setDomainCode(100020)
                        .setDomainMessage("download exception:" + e)
                        .build()
                );
            }
        } finally {
            // Each close has its own try, so a failure closing one stream still lets the other
            // stream close and the connection disconnect.
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
        }

    }

    private String buildCacheFileName(ImageDownloadBean downloadBean) {
        StringBuilder sb = new StringBuilder();
        if (urlExtensionPattern.matcher(downloadBean.getUrl()).matches()) {
            // 47 and 46 are the character codes of '/' and '.'. When the last dot comes before the
            // last slash, the segment runs to the end of the URL.
            int slash = downloadBean.getUrl().lastIndexOf(47);
            int dot = downloadBean.getUrl().lastIndexOf(46);
            sb.append(downloadBean.getUrl().substring(slash + 1, dot > slash ? dot : downloadBean.getUrl().length()));
        }

        sb.append(downloadBean.getFileName());
        String distName = MD5Util.getMD5String(sb.toString());
        LogUtil.i(TAG, "getFileNameFromUrl：" + sb + "---distName:" + distName);
        return distName;
    }

    /**
     * Copies the stream into the cache file and adds the bean to cachedImages only after the whole
     * copy succeeds. Any exception is logged and the method returns null instead of a path.
     */
    public String cacheImage(ImageDownloadBean downloadBean, InputStream input) {
        String cachePath = null;
        FileOutputStream output = null;
        try {
            String distName = buildCacheFileName(downloadBean);
            File imageFile = new File(cacheDir, distName);
            output = new FileOutputStream(imageFile);
            int bytesRead;
            byte[] buffer = new byte[1024];
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            LogUtil.i(TAG, "cacheImage success：" + downloadBean);
            cachedImages.add(downloadBean);
            cachePath = imageFile.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.e(TAG, "cacheImage fail: " + downloadBean + "---" + e);
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cachePath;
    }

}
