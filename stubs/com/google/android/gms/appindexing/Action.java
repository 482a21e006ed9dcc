/*
 * Stand-in for Google Play services App Indexing's Action (a Google host service, not served by any
 * registry): only the members the app calls. It carries nothing; AppIndex ignores it.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private Action() {
    }

    /**
     * The type, name and both URIs are dropped, whereas the Play services method builds them into
     * the action's object.
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }

    public static final class Builder {
        public Builder(String type) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
