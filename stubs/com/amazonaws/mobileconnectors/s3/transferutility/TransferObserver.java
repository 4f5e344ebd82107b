/*
 * Stand-in for the AWS Mobile SDK's S3 TransferUtility (aws-android-sdk-s3): no registry serves it.
 * Watches one transfer started by TransferUtility. Its reports are posted to the main thread, and each
 * goes to the listener set at the time it runs, so a listener set right after download() gets them all.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;

public class TransferObserver {

    private final int id;
    private final Handler mainHandler;
    private volatile TransferListener transferListener;

    TransferObserver(int id, Handler mainHandler) {
        this.id = id;
        this.mainHandler = mainHandler;
    }

    public void setTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
    }

    void postState(final TransferState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener listener = transferListener;
                if (listener != null) {
                    listener.onStateChanged(id, state);
                }
            }
        });
    }

    void postProgress(final long bytesCurrent, final long bytesTotal) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener listener = transferListener;
                if (listener != null) {
                    listener.onProgressChanged(id, bytesCurrent, bytesTotal);
                }
            }
        });
    }

    void postError(final Exception ex) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener listener = transferListener;
                if (listener != null) {
                    listener.onError(id, ex);
                }
            }
        });
    }
}
