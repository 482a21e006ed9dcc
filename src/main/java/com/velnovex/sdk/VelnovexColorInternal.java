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
   	  // Reordering these allocations moves the byte offsets. All six exist before the first set,
   	  // which sizes the struct's buffer. The short casts do no range check, so each argument
   	  // should be 0..255.
   	  Red = new Unsigned8();
      Green = new Unsigned8();
      Blue = new Unsigned8();
      White = new Unsigned8();
      Brightness = new Unsigned8();
      // Created but never set here; it keeps the struct at six bytes.
      Reserved = new Unsigned8();
      Red.set((short)color_red);
      Green.set((short)color_green);
      Blue.set((short)color_blue);
      White.set((short)color_white);
      Brightness.set((short)brightness);
    }

}
