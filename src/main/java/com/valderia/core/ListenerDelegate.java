package com.valderia.core;

/**
 * 向外提供的监听回调
 */
@Deprecated
public class ListenerDelegate {
    /**
     * 通知的回调
     */
    public interface NoticeListener {
        /**
         * 成功回调
         */
        void success();
    }
}
