/*
 * Accessors for an entry's access, identity, invitation and photo data; only the display name is
 * writable.
 */
package com.velnovex.models.sharedconfigs;

public interface SharedConfig {
    int getAccessLevel();

    String getEmail();

    String getName();

    String getDisplayName();

    int getInvitationStatus();

    String getPhotoUrl();

    void setDisplayName(CharSequence displayName);
}
