package app.elvidex.com.meplay;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.activeandroid.ActiveAndroid;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.facebook.FacebookSdk;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The application named in the manifest. It opens the local database and starts the Facebook
 * SDK; the S3 client and the TransferUtility are made on first use, and so is WorkManager (the
 * manifest has no startup provider that would initialise it), through getWorkManagerConfiguration.
 */
public class MyApplication extends Application implements Configuration.Provider {

    /**
     * The S3 host the app's object URLs name (https://s3.amazonaws.com/<bucket>/<key>).
     */
    public static final String S3_ENDPOINT = "https://s3.amazonaws.com";
    private static final String S3_REGION = "us-east-1";

    private static MyApplication sInstance;
    private static AmazonS3 sS3Client;
    private static TransferUtility sTransferUtility;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ActiveAndroid.initialize(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * WorkManager's settings for its on-demand start. The default process is named outright, as
     * WorkManager only schedules work in the default process and cannot always tell it by itself.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    /**
     * The client for the app's bucket: path-style requests to S3_ENDPOINT, unsigned, since the
     * app holds no AWS secret. Its TLS sockets come from TlsSocketFactory.
     */
    public static synchronized AmazonS3 getS3Client() {
        if (sS3Client == null) {
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.getApacheHttpClientConfig().setSslSocketFactory(new TlsSocketFactory());
            sS3Client = AmazonS3ClientBuilder.standard()
                    .withClientConfiguration(configuration)
                    .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()))
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(S3_ENDPOINT, S3_REGION))
                    .withPathStyleAccessEnabled(true)
                    .build();
        }
        return sS3Client;
    }

    public static synchronized TransferUtility getTransferUtility() {
        if (sTransferUtility == null) {
            sTransferUtility = new TransferUtility(getS3Client(), sInstance);
        }
        return sTransferUtility;
    }

    /**
     * TLS sockets from the platform's default SSLSocketFactory, with the host name checked during
     * the handshake. The S3 client's own factory builds on Apache HttpClient's
     * SSLConnectionSocketFactory, whose hostname-verifier classes clash with the older
     * org.apache.http classes that Android itself ships, so it cannot be loaded here.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }
    }
}
