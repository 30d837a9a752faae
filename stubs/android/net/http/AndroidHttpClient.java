// Stand-in for Android's legacy android.net.http.AndroidHttpClient (absent from android-all):
// delegates to Apache httpclient 4.5.
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;

public final class AndroidHttpClient {

    private final CloseableHttpClient mClient;

    private AndroidHttpClient(CloseableHttpClient client) {
        mClient = client;
    }

    /**
     * A client that sends the given User-Agent header.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent).build());
    }

    /**
     * Unlike Android's AndroidHttpClient, which implements HttpClient with all its execute
     * overloads, this stub offers only this one.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /**
     * Shuts the connections down; a failure while closing is ignored.
     */
    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
        }
    }
}
