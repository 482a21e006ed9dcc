/*
 * Pairs a white-color value string with its ILColor.
 */
package com.velnovex.data.models;

public class WhiteColorItem {
    public String value;
    public ILColor color;

    public WhiteColorItem(String value, ILColor color) {
        this.value = value;
        this.color = color;
    }
}
