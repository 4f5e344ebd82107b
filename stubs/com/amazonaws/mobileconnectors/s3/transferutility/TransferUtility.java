/*
 * Stand-in for the AWS Mobile SDK's S3 TransferUtility (aws-android-sdk-s3): no registry serves it.
 * Does real downloads through the given AmazonS3 client of the plain Java SDK (aws-java-sdk-s3): each
 * download(bucket, key, file) runs getObject on its own thread, writes the object's content into the
 * file and reports IN_PROGRESS, the progress, then COMPLETED (or onError and FAILED) to the observer's
 * listener on the main thread. Construct it as new TransferUtility(s3Client, context); no service is used.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger nextId = new AtomicInteger();

    private final AmazonS3 s3;
    private final Handler mainHandler;

    public TransferUtility(AmazonS3 s3, Context context) {
        this.s3 = s3;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /** Starts downloading bucket/key into file; the returned observer reports how it goes. */
    public TransferObserver download(final String bucket, final String key, final File file) {
        final int id = nextId.incrementAndGet();
        final TransferObserver observer = new TransferObserver(id, mainHandler);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                observer.postState(TransferState.IN_PROGRESS);
                try (S3Object object = s3.getObject(bucket, key);
                     InputStream in = object.getObjectContent();
                     OutputStream out = new FileOutputStream(file)) {
                    long total = object.getObjectMetadata().getContentLength();
                    long current = 0;
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        current += read;
                        observer.postProgress(current, total);
                    }
                } catch (Exception e) {
                    observer.postError(e);
                    observer.postState(TransferState.FAILED);
                    return;
                }
                observer.postState(TransferState.COMPLETED);
            }
        }, "TransferUtility-" + id);
        thread.setDaemon(true);
        thread.start();
        return observer;
    }
}
