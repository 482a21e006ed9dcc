/*
 * Plain data holder that Gson fills from an applet payload; the unannotated fields take the keys
 * "name", "description" and "services", and the services list holds one IftttService per entry.
 */
package com.velnovex.data.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An IFTTT applet (connection) as the IFTTT API describes it; read with Gson. userStatus is
 * "enabled", "disabled", "never_enabled" or null.
 */
public class IftttApplet {
    private String name;
    private String description;
    private List<IftttService> services;
    @SerializedName("user_status")
    private String userStatus;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<IftttService> getServices() {
        return services;
    }

    public String getUserStatus() {
        return userStatus;
    }
}
