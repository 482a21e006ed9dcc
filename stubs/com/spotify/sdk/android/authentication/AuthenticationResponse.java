/*
 * Stand-in for the streaming host's sign-in library (not served by any registry): the outcome of a
 * sign-in, read from the activity result by AuthenticationClient.getResponse.
 */
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
    /**
     * The library's Type also has CODE and UNKNOWN.
     */
    public enum Type { TOKEN, ERROR, EMPTY }

    private final Type mType;
    private final String mAccessToken;

    AuthenticationResponse(Type type, String accessToken) {
        mType = type;
        mAccessToken = accessToken;
    }

    public Type getType() {
        return mType;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
