/*
 * Pattern itself has no field for its group; the group is known only by the table holding it.
 */
package com.velnovex.experiences.musicsync.model;

/**
 * The tables PatternManager keeps its patterns in: the music sync patterns, the rise-and-shine
 * patterns and the Simon game patterns.
 */
public enum PatternGroup {
    PatternGroupDefault,
    PatternGroupRiseNShine,
    PatternGroupSimon
}
