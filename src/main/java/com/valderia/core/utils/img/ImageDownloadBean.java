package com.valderia.core.utils.img;

/**
 * An image to download: its URL and the file name that, with the URL's last segment, names its
 * cache file.
 */
public class ImageDownloadBean {
    private final String url;
    private final String fileName;

    public ImageDownloadBean(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }
}
