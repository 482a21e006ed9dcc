/*
 * Stand-in for the streaming host's sign-in library (not served by any registry). There is no
 * sign-in host here: openLoginActivity starts LoginActivity for a result with the given request
 * code, and that activity answers at once; getResponse reads its answer back from the result.
 * A result that is not RESULT_OK or carries no answer reads as EMPTY.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class AuthenticationClient {
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_RESPONSE_TYPE = "response_type";
    static final String EXTRA_REDIRECT_URI = "redirect_uri";
    static final String EXTRA_RESULT_TYPE = "result_type";
    static final String EXTRA_ACCESS_TOKEN = "access_token";

    private AuthenticationClient() {}

    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        // The request's scopes are not sent; the library's sign-in asks the user for them.
        Intent intent = new Intent(activity, LoginActivity.class)
                .putExtra(EXTRA_CLIENT_ID, request.clientId)
                .putExtra(EXTRA_RESPONSE_TYPE, request.responseType == null ? null : request.responseType.name())
                .putExtra(EXTRA_REDIRECT_URI, request.redirectUri);
        activity.startActivityForResult(intent, requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent data) {
        String type = data == null ? null : data.getStringExtra(EXTRA_RESULT_TYPE);
        if (resultCode != Activity.RESULT_OK || type == null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.valueOf(type),
                data.getStringExtra(EXTRA_ACCESS_TOKEN));
    }

    /** No browser session is kept, so there is nothing to clear. */
    public static void clearCookies(Context context) {
    }
}
