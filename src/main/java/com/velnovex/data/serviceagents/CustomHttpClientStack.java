/*
 * Carries out Volley requests with an Apache HttpClient. performRequest() maps Volley's method
 * code to an HTTP verb and builds one request type that can hold a body for any verb. It then
 * copies the headers and body, applies the request's timeout and returns the client's raw response
 * for Volley to read.
 */
package com.velnovex.data.serviceagents;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Volley HttpStack over an Apache HttpClient. Any method may carry a body; the request's headers
 * and the additional headers are sent as given, and the request's timeout applies to connecting
 * and to reading.
 */
public class CustomHttpClientStack implements HttpStack {

    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    private final HttpClient client;

    public CustomHttpClientStack(HttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        byte[] body = request.getBody();
        int method = request.getMethod();
        // The array indices follow Volley's Request.Method codes (GET = 0 through PATCH = 7); the
        // legacy code -1, or any other value, becomes POST when there is a body and GET otherwise.
        String name = method >= 0 && method < METHODS.length ? METHODS[method] : (body != null ? "POST" : "GET");
        HttpRequestWithBody http = new HttpRequestWithBody(name, request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            http.setHeader(header.getKey(), header.getValue());
        }
        // Additional headers are set after the request's own, so when both use the same name, the
        // additional header replaces it.
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            http.setHeader(header.getKey(), header.getValue());
        }
        if (body != null) {
            // A Content-Type already set from the headers wins over getBodyContentType().
            if (!http.containsHeader("Content-Type")) http.setHeader("Content-Type", request.getBodyContentType());
            http.setEntity(new ByteArrayEntity(body));
        }
        int timeout = request.getTimeoutMs();
        http.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
        return client.execute(http);
    }

    /**
     * Extending the entity-enclosing base lets GET or DELETE requests carry a body, which the
     * stock Apache classes for those verbs cannot.
     */
    private static final class HttpRequestWithBody extends HttpEntityEnclosingRequestBase {
        private final String method;

        HttpRequestWithBody(String method, String url) {
            this.method = method;
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return method;
        }
    }
}
