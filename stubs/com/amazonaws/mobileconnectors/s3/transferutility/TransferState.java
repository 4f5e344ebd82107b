/*
 * Stand-in for the AWS Mobile SDK's S3 TransferUtility (aws-android-sdk-s3): no registry serves it.
 * The states a download passes through.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
