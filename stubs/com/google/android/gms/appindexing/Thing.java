/*
 * Stand-in for Google Play services App Indexing's Thing (a Google host service, not served by any
 * registry): only the members the app calls. It carries nothing.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Thing {

    private Thing() {
    }

    public static final class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        /**
         * Name and URL are dropped here; Play services' builder keeps them in the Thing.
         */
        public Thing build() {
            return new Thing();
        }
    }
}
