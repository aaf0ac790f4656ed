/*
 * Posted by SendCallback after a failed upload; the flush runs on the main thread, so flushEvents
 * reposts it to the analyze thread and rereads the store.
 */
package com.valderia.core.func.analysis.comman;

 class RetryRunnable implements Runnable {

    final SendCallback sendCallback;

    RetryRunnable(SendCallback sendCallback) {
        this.sendCallback = sendCallback;
    }

    @Override
    public void run() {
        sendCallback.manager.flushEvents(sendCallback.context);
    }
}
