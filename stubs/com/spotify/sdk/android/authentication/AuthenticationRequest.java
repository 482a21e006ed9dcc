/*
 * Stand-in for the streaming host's sign-in library (not served by any registry): what a sign-in
 * asks for, handed to AuthenticationClient.openLoginActivity.
 */
package com.spotify.sdk.android.authentication;

/**
 * Unlike the Spotify library's class, this stub has no getters or toUri, and its Builder sets
 * nothing beyond scopes.
 */
public class AuthenticationRequest {
    final String clientId;
    final AuthenticationResponse.Type responseType;
    final String redirectUri;
    final String[] scopes;

    AuthenticationRequest(Builder builder) {
        clientId = builder.mClientId;
        responseType = builder.mResponseType;
        redirectUri = builder.mRedirectUri;
        scopes = builder.mScopes;
    }

    public static class Builder {
        private final String mClientId;
        private final AuthenticationResponse.Type mResponseType;
        private final String mRedirectUri;
        private String[] mScopes;

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            mClientId = clientId;
            mResponseType = responseType;
            mRedirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            mScopes = scopes;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
