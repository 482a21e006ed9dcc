/*
 * Fixed catalogue of eight rise-and-shine themes, built once as static ThemeImpl objects. Each
 * theme takes an id, a localized name and description from VelnovexApp's string resources, an
 * empty fourth argument and an android.resource URI to a row background drawable.
 * getAllRiseAndShineThemes exposes the whole array, getThemeFor searches it, and two accessors
 * return fixed members directly.
 */
package com.velnovex.models.effects.risenshine;

import com.velnovex.VelnovexApp;
import com.velnovex.blueroots.R;
import com.velnovex.models.themes.Theme;
import com.velnovex.models.themes.ThemeImpl;

public class RiseAndShineThemesFactory {

    /**
     * Static initialisers run when the class is first used, so VelnovexApp.sharedInstance() must
     * already return a usable application by then. The strings are resolved once, in the locale
     * active at that moment, and do not follow later locale changes. Each URI is built from the
     * runtime package name, so it points at this app's own drawables.
     */
    private static final ThemeImpl
            atlantis = new ThemeImpl(
            "ID_ATLANTIS",
            VelnovexApp.sharedInstance().getString(R.string.theme_atlantis),
            VelnovexApp.sharedInstance().getString(R.string.theme_description_atlantis),
            "",
            "android.resource://" + VelnovexApp.sharedInstance().getPackageName() + "/drawable/row_background_riseshine_atlantis"),

            barcelona = new ThemeImpl(
                    "ID_BARCELONA",
                    VelnovexApp.sharedInstance().getString(R.string.theme_barcelona),
                    VelnovexApp.sharedInstance().getString(R.string.theme_description_barcelona),
                    "",
                    "android.resource://" + VelnovexApp.sharedInstance().getPackageName() + "/drawable/row_background_riseshine_barcelona"),

            denver = new ThemeImpl(
                    "ID_DENVER",
                    VelnovexApp.sharedInstance().getString(R.string.theme_denver),
                    VelnovexApp.sharedInstance().getString(R.string.theme_description_denver),
                    "",
                    "android.resource://" + VelnovexApp.sharedInstance().getPackageName() + "/drawable/row_background_riseshine_denver"),

            fiji =new ThemeImpl(
                    "ID_FIJI",
                    VelnovexApp.sharedInstance().getString(R.string.theme_fiji),
                    VelnovexApp.sharedInstance().getString(R.string.theme_description_fiji),
                    "",
                    "android.resource://" + VelnovexApp.sharedInstance().getPackageName() + "/drawable/row_background_riseshine_fiji"),

            venice = new ThemeImpl(
                    "ID_VENICE",
                    VelnovexApp.sharedInstance().getString(R.string.theme_venice),
                    VelnovexApp.sharedInstance().getString(R.string.theme_description_venice),
                    "",
                    "android.resource://" + VelnovexApp.sharedInstance().getPackageName() + "/drawable/row_background_riseshine_venice"),

            rio = new ThemeImpl(
                    "ID_RIO",
                    VelnovexApp.sharedInstance().getString(R.string.theme_rio),
                    VelnovexApp.sharedInstance().getString(R.string.theme_description_rio),
                    "",
                    "android.resource://" + VelnovexApp.sharedInstance().getPackageName() + "/drawable/row_background_riseshine_rio"),

            maui = new ThemeImpl(
                    "ID_MAUI",
                    VelnovexApp.sharedInstance().getString(R.string.theme_maui),
                    VelnovexApp.sharedInstance().getString(R.string.theme_description_maui),
                    "",
                    "android.resource://" + VelnovexApp.sharedInstance().getPackageName() + "/drawable/row_background_riseshine_maui"),

            sunrise = new ThemeImpl(
                    "ID_SUNRISE",
                    VelnovexApp.sharedInstance().getString(R.string.theme_sunrise),
                    VelnovexApp.sharedInstance().getString(R.string.theme_description_sunrise),
                    "",
                    "android.resource://" + VelnovexApp.sharedInstance().getPackageName() + "/drawable/row_background_riseshine_maui");

    /**
     * This order is the order of the returned array and of the getThemeFor search; a new theme
     * must be declared above and added here to be reachable through either.
     */
    private static ThemeImpl allThemes[] = new ThemeImpl[]{atlantis, barcelona, denver, fiji, venice, rio, maui, sunrise};

    /**
     * Returns the backing array itself, not a copy, so a caller that writes into it changes what
     * every later caller and getThemeFor see.
     */
    public static Theme[] getAllRiseAndShineThemes() {
        return allThemes;
    }

    /**
     * Linear scan comparing each theme's getPatternId() with the argument; the first match wins,
     * and null comes back when none matches.
     */
    public static Theme getThemeFor(String patternId) {
        for (Theme theme : allThemes) {
            if (theme.getPatternId().equals(patternId)) {
                return theme;
            }
        }
        return null;
    }

    /**
     * Returns the same object held in the array, with no search.
     */
    public static Theme getBarcelonaTheme() {
        return barcelona;
    }

    public static Theme getSunriseTheme() {
        return sunrise;
    }
}
