/*
 * Gson fills both fields from the keys "categoryName" and "imageUrl", since neither field carries
 * a SerializedName, and either stays null when its key is missing.
 */
package com.velnovex.data.models;

/**
 * A category of IFTTT services offered by the cloud ("/ifttt/categories"); read with Gson.
 */
public class IftttCategory {
    private String categoryName;
    private String imageUrl;

    public String getCategoryName() {
        return categoryName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
