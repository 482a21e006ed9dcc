/*
 * Stand-in for the streaming host's sign-in screen (not served by any registry). It shows nothing
 * and finishes at once with RESULT_OK: a TOKEN request with a client id and a redirect URI gets a
 * fresh made-up access token, anything else an ERROR. Needs a manifest entry.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        if (AuthenticationResponse.Type.TOKEN.name().equals(request.getStringExtra(AuthenticationClient.EXTRA_RESPONSE_TYPE))
                && !TextUtils.isEmpty(request.getStringExtra(AuthenticationClient.EXTRA_CLIENT_ID))
                && !TextUtils.isEmpty(request.getStringExtra(AuthenticationClient.EXTRA_REDIRECT_URI))) {
            result.putExtra(AuthenticationClient.EXTRA_RESULT_TYPE, AuthenticationResponse.Type.TOKEN.name());
            // A random token no service issued; the library's sign-in returns one from the account
            // service.
            result.putExtra(AuthenticationClient.EXTRA_ACCESS_TOKEN, "standin-" + UUID.randomUUID());
        } else {
            result.putExtra(AuthenticationClient.EXTRA_RESULT_TYPE, AuthenticationResponse.Type.ERROR.name());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
