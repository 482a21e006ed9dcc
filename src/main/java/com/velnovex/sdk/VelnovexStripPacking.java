/*
 * Builds byte payloads for strip lighting effects. Both methods fill a
 * gatt_velnovex_strip_effect_w_count structure field by field, narrowing every number to short,
 * then copy its buffer into a byte array and log the result. The first method takes color objects
 * with separate channels. The second takes a flat list of ints packed three to a color slot and
 * chooses the message type from a flag.
 */
package com.velnovex.sdk;

import co.velnovex.logger.Log;

import java.util.Arrays;
import java.util.List;

public class VelnovexStripPacking {

    /**
     * The double speed is cast to short, which drops the fraction, so 12.9 is stored as 12.
     */
    public static byte[] stripDefaultEffectWithLength(int effectId, int patternLength, double speed, int on_delay, int startTime, List<VelnovexSDK.StripRGBColor> colors) {
        VelnovexPacking.gatt_velnovex_strip_effect_w_count data = new VelnovexPacking.gatt_velnovex_strip_effect_w_count();
        data.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP_DEF_EFFECT_W_LEN);
        data.effect_id.set((short) effectId);
        data.speed_ms.set((short) speed);
        // startTime is stored in the beet_frequency field.
        data.beet_frequency.set((short) startTime);
        data.color_segment_length.set((short) patternLength);
        data.led_color_count.set((short) colors.size());

        // Each color fills the slot at the same index in data.colors, so the list can't be longer
        // than that array.
        for (int x = 0; x < colors.size(); x++) {
            VelnovexSDK.StripRGBColor temp = colors.get(x);
            data.colors[x].green.set((short) temp.Green);
            data.colors[x].red.set((short) temp.Red);
            data.colors[x].blue.set((short) temp.Blue);
        }

        byte[] result = VelnovexPacking.extracByteArrayFromByteBuffer(data.getByteBuffer());



        byte command;
        //get the command type first
        command = (byte)(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_STRIP_EFFECT.getValue());

        Log.d("IlumiStripEffect==>>", " speed --> " + speed);
        Log.d("IlumiStripEffect==>>", " speed in bytes --> " + Arrays.toString(String.valueOf(speed).getBytes()));
        Log.d("IlumiStripEffect==>>", " bytes --> " + Arrays.toString(result));
        Log.i("Command Type:", "stripStaticDefaultEffectWithEffectId:"+data.message_type.toString());

        return result;

    }

    public static byte[] newStripDefaultEffect(int patternID,int segmentLength,double milliseconds,int blinkLengthMs,int blinkFrequency,List<Integer> colours,boolean isLoopingColors){
        VelnovexPacking.gatt_velnovex_strip_effect_w_count data = new VelnovexPacking.gatt_velnovex_strip_effect_w_count();

        // The flag chooses only the message type; the packing below is the same either way.
        if (isLoopingColors) {
            data.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_CUSTOM_COLOR_STRIP_EFFECT);
        } else {
            data.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DEFAULT_STRIP_EFFECT);
        }
        data.effect_id.set((short) patternID);
        data.speed_ms.set((short) milliseconds);
        data.beet_frequency.set((short) blinkFrequency);
        data.color_segment_length.set((short) segmentLength);

        int indexCount = 0;
        // Values are packed three to a slot in green, red, blue order; for example, 7 values give
        // ceil(7/3) = 3 slots, and the last slot gets only green = value 6, leaving its red and
        // blue unset.
        int loopCount = (int) Math.ceil((double) colours.size() / 3);
        // This stores the count of raw values, 7 in that example, not the number of slots, unlike
        // the first method, which stores the number of colors.
        data.led_color_count.set((short) colours.size());
        Log.i("IlumiStripEffect==>>", "indexcount" + colours.size() + "loopCount:" + loopCount);
        for (int x = 0; x < loopCount; x++) {
            if (indexCount < colours.size()) {
                // shortValue keeps only the low 16 bits of each int.
                data.colors[x].green.set(colours.get(indexCount).shortValue());
                indexCount++;
            }

            if (indexCount < colours.size()) {
                data.colors[x].red.set(colours.get(indexCount).shortValue());
                indexCount++;
            }

            if (indexCount < colours.size()) {
                data.colors[x].blue.set(colours.get(indexCount).shortValue());
                indexCount++;
            }
        }
        Log.i("IlumiStripEffect==>>", "colors:" + Arrays.toString(colours.toArray()));
        byte[] result = VelnovexPacking.extracByteArrayFromByteBuffer(data.getByteBuffer());


        Log.d("IlumiStripEffect==>>", " speed --> " + milliseconds);
        Log.d("IlumiStripEffect==>>", " speed in bytes --> " + Arrays.toString(String.valueOf(milliseconds).getBytes()));
        Log.d("IlumiStripEffect==>>", " bytes --> " + Arrays.toString(result)+" size:"+result.length);
        Log.i("Command Type:", "stripStaticDefaultEffectWithEffectId:"+data.message_type.toString());
        return result;
    }
}
