package com.valderia.core.utils.img;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads images into a cache and answers where each one is cached.
 */
public interface ImageDownloader {
    /**
     * Reports each download by its position in the list it was asked with.
     */
    interface Callback {
        void success(int index, String cachePath);

        /**
         * error is an SdkErrorMap with the domain code and message.
         */
        void fail(int index, Map<String, Object> error);
    }

    void download(ImageDownloadBean downloadBean, Callback callback);

    void download(List<ImageDownloadBean> downloadBeans, Callback callback);

    /**
     * The cache file's absolute path, or null when the image is not cached.
     */
    String getImageCache(ImageDownloadBean downloadBean);

    Set<ImageDownloadBean> getImageCacheSet();

    /**
     * Deletes every cached file but those of retains.
     */
    void checkImageCacheValidity(List<ImageDownloadBean> retains);
}
