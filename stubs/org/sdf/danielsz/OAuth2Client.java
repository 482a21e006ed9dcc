/*
 * Stand-in for the OAuth2 client library (not served by any registry): a small blocking client for
 * the token endpoint <site>/oauth/token. It does the resource-owner password grant, the
 * refresh-token grant and, when a provider is given, an external-provider grant, with Apache
 * HttpClient 4.5 (through the AndroidHttpClient stand-in). Call it off the main thread.
 */
package org.sdf.danielsz;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import android.net.http.AndroidHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Client {

    private final String username;
    private final String password;
    private final String provider;
    private final String providerToken;
    private final String clientId;
    private final String clientSecret;
    private final String site;

    public OAuth2Client(String username, String password, String provider, String providerToken,
                        String clientId, String clientSecret, String site) {
        this.username = username;
        this.password = password;
        this.provider = provider;
        this.providerToken = providerToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.site = site;
    }

    /**
     * Password grant, or the external-provider grant when a provider was given. A refusal by the
     * server is thrown as HttpResponseException carrying the status code and the response body.
     */
    public Token getAccessToken() throws IOException {
        List<NameValuePair> form = new ArrayList<>();
        // With a provider set, username and password are never sent. A null value is sent as a
        // bare field name with no equals sign.
        if (provider != null) {
            form.add(new BasicNameValuePair("grant_type", "external_provider"));
            form.add(new BasicNameValuePair("provider", provider));
            form.add(new BasicNameValuePair("token", providerToken));
        } else {
            form.add(new BasicNameValuePair("grant_type", "password"));
            form.add(new BasicNameValuePair("username", username));
            form.add(new BasicNameValuePair("password", password));
        }
        return requestToken(form, null);
    }

    public Token refreshToken(Token token) throws IOException {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "refresh_token"));
        form.add(new BasicNameValuePair("refresh_token", token.getRefreshToken()));
        return requestToken(form, token.getRefreshToken());
    }

    private Token requestToken(List<NameValuePair> form, String previousRefreshToken) throws IOException {
        if (clientId != null) form.add(new BasicNameValuePair("client_id", clientId));
        if (clientSecret != null) form.add(new BasicNameValuePair("client_secret", clientSecret));
        HttpPost post = new HttpPost(site + "/oauth/token");
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        post.setHeader("Accept", "application/json");
        post.setConfig(RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(15000).build());
        // Taken before sending, so the token never outlives the server's own expiry.
        long sentAt = System.currentTimeMillis();
        try (AndroidHttpClient http = AndroidHttpClient.newInstance("oauth2-client");
             CloseableHttpResponse response = http.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status != 200) throw new HttpResponseException(status, body);
            JSONObject json = new JSONObject(body);
            long expiresIn = json.optLong("expires_in", 0);
            // Example: an expires_in of 3600 sent at time t gives t + 3,600,000 ms, while a
            // missing or zero expires_in gives 0, a token that never expires. A reply without
            // refresh_token keeps the old one on refresh and gives null on a first grant.
            return new Token(json.getString("access_token"),
                    json.optString("refresh_token", previousRefreshToken),
                    expiresIn > 0 ? sentAt + expiresIn * 1000 : 0);
        } catch (JSONException e) {
            throw new IOException("Invalid token response", e);
        }
    }
}
