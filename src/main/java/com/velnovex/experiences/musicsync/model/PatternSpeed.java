/*
 * A new Pattern starts at kSpeedSlow; only setSpeed changes it.
 */
package com.velnovex.experiences.musicsync.model;

/**
 * How fast a pattern that is not driven by music steps through its colors.
 */
public enum PatternSpeed {
    kSpeedSlow,
    kSpeedFast
}
