/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android SDK no longer ships. Only what
 * the app calls: newInstance(userAgent), used as an HttpClient by CustomHttpClientStack. Every
 * request is handed on to an Apache HttpClient 4.5.
 *
 * Plain http only: the Robolectric android-all jar carries old copies of org.apache.http.conn.ssl
 * classes that win over httpclient's own, so httpclient's TLS socket factory cannot load on the
 * host. The connection manager is therefore given explicitly, with the plain socket factory.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient extends CloseableHttpClient {

    private final CloseableHttpClient delegate;

    private AndroidHttpClient(CloseableHttpClient delegate) {
        this.delegate = delegate;
    }

    /** A client that sends the given User-Agent and neither follows redirects nor retries. */
    public static AndroidHttpClient newInstance(String userAgent) {
        // Only http is registered, so an https request fails here, whereas Android's
        // AndroidHttpClient also registers an https socket factory.
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        connections.setDefaultMaxPerRoute(8);
        // No connect or socket timeouts are set, unlike Android's client, which sets both to 60
        // seconds.
        return new AndroidHttpClient(HttpClientBuilder.create()
                .setConnectionManager(connections)
                .setUserAgent(userAgent)
                .disableRedirectHandling()
                .disableAutomaticRetries()
                .build());
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        return delegate.execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    @Deprecated
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }
}
