/*
 * Stand-in for the OAuth2 client library's helper class (not served by any registry): only the
 * member the app calls.
 */
package org.sdf.danielsz;

public final class OAuthUtils {

    private OAuthUtils() {
    }

    /** The value of an Authorization header carrying the given bearer access token. */
    public static String getAuthorizationHeaderForAccessToken(String accessToken) {
        return "Bearer " + accessToken;
    }
}
