/*
 * Declares an empty type with no fields or methods; ColorPattern holds one.
 */
package com.velnovex.data.models;

public class ColorScheme {
}
