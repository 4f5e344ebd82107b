/*
 * OkHttp interceptor that turns requests to a host containing "s3.amazonaws.com" into presigned S3
 * requests made with the given AmazonS3Client. It passes every other request through unchanged.
 * intercept chooses the path, sign swaps only the URL on a copy of the request, and
 * getPreSignedRequest splits the URL path into bucket and key.
 */
package app.elvidex.com.meplay.network;

import androidx.annotation.NonNull;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AwsInterceptor implements Interceptor {

    @NonNull
    private AmazonS3Client s3Client;

    public AwsInterceptor(@NonNull AmazonS3Client s3Client) {
        this.s3Client = s3Client;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        return chain
                .request()
                .url()
                .host()
                .contains("s3.amazonaws.com")
                ? chain.proceed(sign(chain.request()))
                : chain.proceed(chain.request());
    }

    @NonNull
    private Request sign(@NonNull Request request) {
        // newBuilder keeps the original method, headers and body, so only the URL is replaced by
        // the signed one.
        return request.newBuilder().url(s3Client.generatePresignedUrl(getPreSignedRequest(request.url()))).build();
    }

    private GeneratePresignedUrlRequest getPreSignedRequest(final HttpUrl httpUrl) {

        List<String> pathSegments = httpUrl.pathSegments();
        String bucket = pathSegments.get(0);

        StringBuilder key = new StringBuilder();
        int size = pathSegments.size()-1;
        for (int i=1; i < size; i++) {
            key.append(pathSegments.get(i));
            key.append('/');
        }
        key.append(pathSegments.get(size));

        return new GeneratePresignedUrlRequest(
                bucket,
                key.toString()
        );
    }

}
