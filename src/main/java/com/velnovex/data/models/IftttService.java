/*
 * Gson data holder for one service of an applet, mapping the snake_case payload keys onto
 * camelCase fields through SerializedName.
 */
package com.velnovex.data.models;

import com.google.gson.annotations.SerializedName;

/**
 * A service taking part in an IFTTT applet, as the IFTTT API describes it; read with Gson. The
 * primary service of an applet is the app's own (Meshtek) service.
 */
public class IftttService {
    @SerializedName("service_name")
    private String serviceName;
    @SerializedName("brand_color")
    private String brandColor;
    @SerializedName("color_icon_url")
    private String colorIconUrl;
    @SerializedName("monochrome_icon_url")
    private String monochromeIconUrl;
    @SerializedName("is_primary")
    private boolean isPrimary;

    public String getServiceName() {
        return serviceName;
    }

    public String getBrandColor() {
        return brandColor;
    }

    public String getColorIconUrl() {
        return colorIconUrl;
    }

    public String getMonochromeIconUrl() {
        return monochromeIconUrl;
    }

    /**
     * Returns the "is_primary" flag; a payload without that key leaves it false, so such a service
     * never counts as the app's own.
     */
    public boolean isMeshtekService() {
        return isPrimary;
    }
}
