/*
 * Stand-in for the streaming host's player SDK (not served by any registry): what a player is
 * created with, the user's access token and the app's client id.
 */
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final String oauthToken;
    final String clientId;

    public Config(Context context, String oauthToken, String clientId) {
        this.oauthToken = oauthToken;
        this.clientId = clientId;
    }
}
