/*
 * Callback that receives a clientId that has been checked as present and non-empty.
 */
package com.weldevik.xinyin.mooddiary;

interface AliOssGetClientIdCallback {
    void onGetClientid(String clientId);
}
