/*
 * Read accessors for a theme's pattern id, texts, background, icon and strip flag.
 */
package com.velnovex.models.themes;

public interface Theme {
    String getPatternId();

    CharSequence getTitle();

    CharSequence getDescription();

    String getBackground();

    String getIcon();

    Boolean isStripEffect();
}
