/*
 * Holds one entry's values in fields set by the constructor; getters return them unchanged, and
 * only the display name can be replaced later.
 */
package com.velnovex.models.sharedconfigs;

public class SharedConfigImpl implements SharedConfig {

    private int mAccessLevel;
    private String mEmail;
    private String mName;
    private String mDisplayName;
    private int mInvitationStatus;
    private String mPhotoUrl;

    /**
     * Stores each argument as given, with no null or range checks, so getters may return null.
     */
    public SharedConfigImpl(int accessLevel,
                            String email,
                            String name,
                            String displayName,
                            int invitationStatus,
                            String photoUrl) {
        this.mAccessLevel = accessLevel;
        this.mEmail = email;
        this.mName = name;
        this.mDisplayName = displayName;
        this.mInvitationStatus = invitationStatus;
        this.mPhotoUrl = photoUrl;
    }

    @Override
    public int getAccessLevel() {
        return mAccessLevel;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public int getInvitationStatus() {
        return mInvitationStatus;
    }

    @Override
    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    @Override
    public void setDisplayName(CharSequence displayName) {
        // Converts any CharSequence to a String so getDisplayName can return a String; a null
        // input clears the name rather than being ignored.
        this.mDisplayName = (displayName != null ? displayName.toString() : null);
    }
}
