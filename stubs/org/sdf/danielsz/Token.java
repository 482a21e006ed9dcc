/*
 * Stand-in for the OAuth2 client library's token (not served by any registry): an access token,
 * its refresh token and the time it expires.
 */
package org.sdf.danielsz;

import java.io.IOException;

public class Token {

    private final String accessToken;
    private final String refreshToken;
    private final long expiresAt;

    /** expiresAt is in epoch milliseconds; 0 means the token does not expire. */
    public Token(String accessToken, String refreshToken, long expiresAt) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isExpired() {
        return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
    }

    /** Blocking refresh-token grant. Returns the new token, or null when the refresh fails. */
    public Token refresh(OAuth2Client client) {
        try {
            return client.refreshToken(this);
        } catch (IOException e) {
            return null;
        }
    }
}
