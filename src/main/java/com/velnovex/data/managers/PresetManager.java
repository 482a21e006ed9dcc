/*
 * Maps a fixed set of preset names to the color lists built in the static block, and looks them up
 * by exact name.
 */
package com.velnovex.data.managers;

import android.text.TextUtils;

import com.velnovex.data.models.ILColor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresetManager {
    /**
     * Filled once at class load and never changed afterwards, so every lookup reads the same
     * entries.
     */
    private static Map<String, List<ILColor>> presetColors = new HashMap<>();

    static {
        // Arrays.asList gives fixed-size lists, and getColors hands back the same list instance on
        // every call, so a caller that changes an element changes it for all callers.
        presetColors.put("Romance", Arrays.asList(new ILColor("FF000000"), new ILColor("#FF000644")));
        presetColors.put("Candy Cane", Arrays.asList(new ILColor(1.0f, 0.0f, 0.0f, 0.0f), new ILColor(0.0f, 0.0f, 0.0f, 1.0f)));
        presetColors.put("Sleep", Arrays.asList(new ILColor(1.0f, 0.74509805f, 0.0f, 0.0f)));
        presetColors.put("Relax", Arrays.asList(new ILColor(1.0f, 0.74509805f, 0.0f, 0.24705882f)));
        presetColors.put("Beauty", Arrays.asList(new ILColor(0.32156864f, 0.0f, 0.0f, 1.0f)));
        presetColors.put("Think", Arrays.asList(new ILColor(0.24313726f, 0.29411766f, 0.0f, 1.0f)));
        presetColors.put("Focus", Arrays.asList(new ILColor(0.101960786f, 0.3019608f, 0.3019608f, 1.0f)));
        presetColors.put("Energize", Arrays.asList(new ILColor(0.0f, 0.0f, 0.6f, 1.0f)));
        presetColors.put("Red, White, & Blue", Arrays.asList(new ILColor(1.0f, 0.0f, 0.0f, 0.0f), new ILColor(1.0f, 1.0f, 1.0f, 1.0f), new ILColor(0.0f, 0.0f, 1.0f, 0.0f)));
        presetColors.put("Jack O\' Lantern", Arrays.asList(new ILColor(0.65882355f, 0.2627451f, 0.0f, 0.0f), new ILColor(0.62352943f, 0.48235294f, 0.0f, 0.0f)));
        presetColors.put("Witches Brew", Arrays.asList(new ILColor(0.14509805f, 1.0f, 0.0f, 0.0f), new ILColor(0.33333334f, 0.0f, 1.0f, 0.0f), new ILColor(0.0f, 1.0f, 0.0f, 0.0f), new ILColor(0.15686275f, 0.0f, 1.0f, 0.0f)));
    }

    /**
     * Returns null for a null or empty name and for any name that is not a key; keys are
     * case-sensitive, so "sleep" does not match "Sleep".
     */
    public static List<ILColor> getColors(String preset) {
        if (TextUtils.isEmpty(preset)) {
            return null;
        }

        return presetColors.get(preset);
    }
}
