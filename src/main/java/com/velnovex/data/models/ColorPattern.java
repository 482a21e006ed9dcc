/*
 * Holds a list of pattern steps, each with a color, a brightness and timings in seconds, and
 * converts them into the SDK's color_scheme array. Callers add steps directly to the public
 * patternSteps list, which the constructor creates empty, and colorSchemeArray walks it in order.
 * In this class the pattern-level color, brightness and time fields are read only by toString.
 */
package com.velnovex.data.models;

import com.velnovex.sdk.VelnovexSDK;

import java.util.ArrayList;

/**
 * Represents different color pattern schemes that the model should support.
 *
 */
public class ColorPattern {

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Attributes
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private ILColor color;
    /**
     * Public and not null after construction; the order of this list is the order of the SDK
     * array.
     */
    public ArrayList<PatternStep> patternSteps;
    private float brightness;
    private long sustainTime;
    private long transitionTime;
    private ColorScheme colorPattern = new ColorScheme();

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Constructors
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an empty color pattern.
     */
    public ColorPattern() {
        init();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void init() {
        patternSteps = new ArrayList<>();
    }

    /**
     * Returns one entry per step in list order, and an empty array when there are no steps; a step
     * with a null color throws NullPointerException.
     */
    public VelnovexSDK.color_scheme[] colorSchemeArray() {
        VelnovexSDK.color_scheme[] arr = new VelnovexSDK.color_scheme[ patternSteps.size() ];

        for( int i = 0; i < patternSteps.size(); i++ ) {
            // Sustain and transition are doubles in seconds, truncated to whole milliseconds: 1.5
            // s gives 1500 and 0.0004 s gives 0. The last two arguments are always 0.
            PatternStep step = patternSteps.get( i );
            // Times are converted from seconds to milliseconds
            arr[i] = new VelnovexSDK.color_scheme(
                step.color.getVelnovexColorWithBrightness( step.brightness ),
                (int)(step.sustainTime*1000),
                (int)(step.transitionTime*1000),
                0,
                0
            );
        }

        return arr;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Override methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "ColorPattern{" +
                "color=" + ( color == null ? "null" : color.getColorString() ) +
                ", brightness=" + brightness +
                ", sustainTime=" + sustainTime +
                ", transitionTime=" + transitionTime +
                ", patternSteps=" + getPatternStepsString() +
                "colorPattern=" + colorPattern +
                '}';
    }

    /**
     * Appends each step followed by ", ", including after the last one; an empty list gives an
     * empty string.
     */
    private String getPatternStepsString() {
        if( patternSteps == null ) {
            return "null";
        }

        String str = "";

        for( PatternStep step : patternSteps ) {
            str += step.toString() + ", ";
        }

        return str;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Helper classes
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static class PatternStep {

        public ILColor color;
        public float brightness;
        public double sustainTime;
        public double transitionTime;
        /**
         * stepWithILColor does not set these bound fields, and in this class only toString reads
         * them.
         */
        public double minSustainTime;
        public double maxSustainTime;
        public double minTransitTime;
        public double maxTransitTime;

        /**
         * Works as a factory: it builds and returns a new step and leaves the step it is called on
         * unchanged; the min and max time fields of the result stay 0.0.
         */
        public PatternStep stepWithILColor( ILColor i_color, float i_brightness, double i_sustainTime, double i_transitionTime ) {

            PatternStep patternStep = new PatternStep();

            patternStep.color = i_color;
            patternStep.brightness = i_brightness;
            patternStep.sustainTime = i_sustainTime;
            patternStep.transitionTime = i_transitionTime;

            return patternStep;
        }


        @Override
        public String toString() {
            return "PatternStep{" +
                    "color=" + color +
                    ", brightness=" + brightness +
                    ", sustainTime=" + sustainTime +
                    ", transitionTime=" + transitionTime +
                    ", minSustainTime=" + minSustainTime +
                    ", maxSustainTime=" + maxSustainTime +
                    ", minTransitTime=" + minTransitTime +
                    ", maxTransitTime=" + maxTransitTime +
                    '}';
        }
    }
}
