/*
 * Pins the exact bytes VelnovexPacking builds for a delayed turn-off, a colour command and an
 * injected advertisement, compared byte for byte so that any change to field order, width or
 * endianness fails here.
 */
package com.velnovex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/**
 * The bytes of the lighting commands: network key (4), sequence number (1), command code (1), then
 * the command's fields, little endian and packed.
 */
public class VelnovexPackingTest {

    @Test
    public void turnOffWithDelayPacksCodeAndTwoLittleEndianShorts() {
        // With the first field 3 and the delay 300 = 0x012C, each little-endian short puts its low
        // byte first: 3,0 then 0x2C,1. The code byte is 5, and the key and sequence bytes are
        // zero.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 5, 3, 0, (byte) 0x2c, 1},
                VelnovexPacking.turnOff(3, 300));
    }

    @Test
    public void colourCommandCarriesEachChannelAndTheDayColourType() {
        VelnovexSDK.VelnovexColor color = new VelnovexSDK.VelnovexColor();
        color.Red = 255;
        color.Green = 128;
        color.Blue = 1;
        color.White = 0;
        color.Brightness = 90;
        byte[] bytes = VelnovexPacking.setColorWithResp(color);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 54, (byte) 255, (byte) 128, 1, 0, 90, 0, 0}, bytes);
    }

    @Test
    public void anAdvertTooLongForOnePacketKeepsTheInjectCommandCode() {
        byte[] shortAdvert = VelnovexPacking.injectAdvertisementPacket(new byte[10]);
        byte[] longAdvert = VelnovexPacking.injectAdvertisementPacket(new byte[40]);
        // Both adverts share the first six bytes (key, sequence, code), and 46 is those six plus
        // all 40 advert bytes.
        assertArrayEquals(Arrays.copyOf(shortAdvert, 6), Arrays.copyOf(longAdvert, 6));
        assertEquals(46, longAdvert.length);
    }
}
