/*
 * Stand-in for the AWS Mobile SDK's S3 TransferUtility (aws-android-sdk-s3): no registry serves it.
 * Callbacks of one transfer, called on the main thread.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
