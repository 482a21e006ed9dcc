/*
 * A plain holder filled through setters. Of its values, only the name, color schemes, effect index
 * and transit time can be read back.
 */
package com.velnovex.experiences.musicsync.model;

import java.util.ArrayList;

/**
 * A named list of color schemes. Music patterns also carry the effect index and the repeat,
 * sustain and transit times sent with each beat; the other patterns carry a speed instead.
 */
public class Pattern {

    private String name;
    /**
     * Never null: starts empty, and initWithSchemes replaces a null argument with an empty list.
     */
    private ArrayList<ColorScheme> colorSchemes = new ArrayList<>();
    /**
     * Stays kSpeedSlow until setSpeed is called.
     */
    private PatternSpeed speed = PatternSpeed.kSpeedSlow;
    private int musicEffectIndex;
    private int musicRepeatTimes;
    private int musicSustainTime;
    private int musicTransitTime;

    public void initWithSchemes(ArrayList<ColorScheme> schemes) {
        // A non-null list is kept as given, not copied, and getColorSchemes returns that same
        // list, so changes through either reference are shared.
        colorSchemes = schemes == null ? new ArrayList<ColorScheme>() : schemes;
    }

    public ArrayList<ColorScheme> getColorSchemes() {
        return colorSchemes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSpeed(PatternSpeed speed) {
        this.speed = speed;
    }

    public int getMusicEffectIndex() {
        return musicEffectIndex;
    }

    public void setMusicEffectIndex(int musicEffectIndex) {
        this.musicEffectIndex = musicEffectIndex;
    }

    public void setMusicRepeatTimes(int musicRepeatTimes) {
        this.musicRepeatTimes = musicRepeatTimes;
    }

    public void setMusicSustainTime(int musicSustainTime) {
        this.musicSustainTime = musicSustainTime;
    }

    public int getMusicTransitTime() {
        return musicTransitTime;
    }

    public void setMusicTransitTime(int musicTransitTime) {
        this.musicTransitTime = musicTransitTime;
    }
}
