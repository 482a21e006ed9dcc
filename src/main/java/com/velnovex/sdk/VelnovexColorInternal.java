package com.velnovex.sdk;

import javolution.io.Struct;

/**
 * Six one-byte members laid out in the order the constructor creates them: Red, Green, Blue,
 * White, Brightness, Reserved.
 */
class VelnovexColorInternal extends Struct{

    public Unsigned8 Red; 
    public Unsigned8 Green; 
    public Unsigned8 Blue; 
    public Unsigned8 White; 
    public Unsigned8 Brightness;
    public Unsigned8 Reserved;
    
    public VelnovexColorInternal(int color_red,int color_green,int color_blue,int color_white,int brightness){
   	  // Reordering these allocations moves the byte offsets. The short casts do no range check, so
   	  // each argument should be 0..255.
   	  Red = new Unsigned8();
      Red.set((short)color_red);
      Green = new Unsigned8();
      Green.set((short)color_green);
      Blue = new Unsigned8();
      Blue.set((short)color_blue);
      White = new Unsigned8();
      White.set((short)color_white);
      Brightness = new Unsigned8();
      Brightness.set((short)brightness);
      // Created but never set here; it keeps the struct at six bytes.
      Reserved = new Unsigned8();
    }

}
