/*
 * Declares the struct that VelnovexPacking packs, giving the byte layout of one LED colour for the
 * strip.
 */
package com.velnovex.sdk;

import javolution.io.Struct;

/**
 * LED-strip struct definitions. Only {@link led_color_t} is used in this tree, by
 * VelnovexPacking.
 */
public class VelnovexStripDef {

    //a single led colour in green, red, blue order
    public static class led_color_t extends VelnovexDef.velnoVex_base {
        /**
         * Struct lays out its members in declaration order, so reordering these fields changes the
         * packed byte order.
         */
        public Struct.Unsigned8 green = new Struct.Unsigned8();
        /**
         * Each Unsigned8 takes one byte, so the colour members pack into three bytes in the order
         * green, red, blue.
         */
        public Struct.Unsigned8 red = new Struct.Unsigned8();
        public Struct.Unsigned8 blue = new Struct.Unsigned8();
    }
}
