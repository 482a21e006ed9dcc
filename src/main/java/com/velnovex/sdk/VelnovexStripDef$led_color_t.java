package com.velnovex.sdk;

import javolution.io.Struct;

//a single led colour in green, red, blue order
public class VelnovexStripDef$led_color_t extends VelnovexDef.velnoVex_base {
    /**
     * Struct lays out its members in declaration order, so reordering these fields changes the
     * packed byte order.
     */
    public Struct.Unsigned8 green = new Struct.Unsigned8();
    public Struct.Unsigned8 red = new Struct.Unsigned8();
    public Struct.Unsigned8 blue = new Struct.Unsigned8();
}
