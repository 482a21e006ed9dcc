package com.velnovex.models.themes;

/**
 * Immutable theme. Title and description are accepted only as String, which isStripEffect depends
 * on.
 */
public class ThemeImpl implements Theme {

    private String mPatternId;
    private CharSequence mTitle;
    private CharSequence mDescription;
    private String mIcon;
    private String mBackground;

    public ThemeImpl(String patternId, String title, String description, String icon, String background) {
        this.mPatternId = patternId;
        this.mTitle = title;
        this.mDescription = description;
        this.mIcon = icon;
        this.mBackground = background;
    }

    /**
     * @return The patternId
     */
    @Override
    public String getPatternId() {
        return mPatternId;
    }

    /**
     * @return The theme title
     */
    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    /**
     * @return The theme description
     */
    @Override
    public CharSequence getDescription() {
        return mDescription;
    }

    /**
     * @return The theme background
     */
    @Override
    public String getBackground() {
        return mBackground;
    }

    /**
     * @return The theme icon
     */
    @Override
    public String getIcon() {
        return mIcon;
    }

    /**
     * @return Whether the description marks a strip effect
     */
    @Override
    public Boolean isStripEffect() {
        // Exact, case-sensitive match against "strip", and a null description gives false.
        // String.equals only matches another String, which holds because the constructor stores
        // Strings.
        return ("strip".equals(mDescription) ? true : false);
    }
}
