/*
 * Callback that receives the cached OSS client found for a request's clientId.
 */
package com.weldevik.xinyin.mooddiary;

import com.alibaba.sdk.android.oss.OSS;

interface AliOssGetClientCallback {
    void onGetClient(OSS client);
}
