/*
 * Animates rows of views as circular coloured lights, using a palette of Swatch colours and a
 * speed value. applyEffect maps a numeric effect code to one apply method. Every method except
 * applyStaticEffect starts a one-hour CountDownTimer. Each timer tick advances that effect's own
 * state, such as positions, phase counters or colour lists, and posts the view changes to the UI
 * thread through the activity. Each frame gives every view a new oval GradientDrawable from
 * generateBackground, so no drawable is shared between views. The timer field keeps only the most
 * recently started timer, and that is the one cancelEffect stops.
 */
package com.velnovex.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.Swatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Holds one activity and at most one tracked timer. Running a second effect without calling
 * cancelEffect first leaves the earlier timer running, but that timer is no longer referenced
 * here.
 */
public class StripEffectUtils {

    /**
     * Provides runOnUiThread for every frame update and the resources for the outline colour. It
     * is final, so the null checks in the ticks only trigger when the object was built with a null
     * activity.
     */
    private final Activity activity;
    /**
     * Replaced by every animated apply method, so cancelEffect reaches only the latest one.
     */
    private CountDownTimer timer;
    /**
     * Total timer length in milliseconds: one hour. Each onFinish is empty, so when the hour ends
     * the strips keep their last frame.
     */
    private long timerTime = 3600000;

    /**
     * The activity must be non-null for any effect to work, because generateBackground and the UI
     * posts dereference it.
     */
    public StripEffectUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns without doing anything for a null or empty strip array or palette, so every apply
     * method can assume at least one strip and one colour. The speedFactor is added to the tick
     * interval in milliseconds by most effects, so larger values give slower animation.
     */
    public void applyEffect(View[] strips, int effectCode, List<Swatch> colors, int speedFactor) {
        if (strips == null || strips.length == 0 || colors == null || colors.size() == 0) {
            return;
        }

        // Unknown effect codes leave the strips untouched
        switch (effectCode) {
            // This effect receives speedFactor as its smoothness, which is a modulo divisor there,
            // so a value of 0 would throw ArithmeticException.
            case 180:
                applyStaticEffect(strips, colors, speedFactor);
                break;

            case 186:
                applyStack(strips, colors, speedFactor);
                break;

            // Several codes share one implementation, so two codes can produce the same visual.
            case 134:
            case 162:
                applyFuse(strips, colors, speedFactor);
                break;

            case 129:
            case 167:
                applyTwinkle(strips, colors, speedFactor);
                break;

            case 132:
            case 168:
                applyStrike(strips, colors, speedFactor);
                break;

            case 165:
                applyCandleLight(strips, colors, speedFactor);
                break;

            case 128:
            case 163:
                applyColorExplosion(strips, colors, speedFactor);
                break;

            case 170:
                applySpread(strips, colors, speedFactor);
                break;

            case 171:
                applyEqualizer(strips, colors, speedFactor);
                break;

            case 184:
                applyPulse(strips, colors, speedFactor);
                break;

            case 185:
                applyHeartbeat(strips, colors, speedFactor);
                break;

            case 130:
            case 131:
            case 166:
                applyAurora(strips, colors, speedFactor);
                break;

            case 182:
                applyFlow(strips, colors, speedFactor);
                break;

            case 161:
                applyIndependence(strips, colors, speedFactor);
                break;

            case 160:
                applyChristmas(strips, colors, speedFactor);
                break;

            case 181:
                applySpotlight(strips, colors, speedFactor);
                break;

            case 183:
                applyGradient(strips, colors, speedFactor);
                break;

            case 169:
                applyShootingStars(strips, colors, speedFactor);
                break;
        }
    }

    /**
     * Paints the palette in repeating order and shifts it by one strip per tick, so the colours
     * appear to march along the row.
     */
    public void applyChristmas(View[] strips, List<Swatch> colors, int speedFactor) {
        // Copying into a new list lets the rotations below change only this copy and not the
        // caller's palette.
        List effectColors = new ArrayList(colors);


        // Strip i gets palette entry (i+1) % size. With three strips and palette [R,G], that gives
        // G,R,G.
        activity.runOnUiThread(() -> {
            for(int i=0; i<strips.length; ){
                i++;
                int index = i % effectColors.size();
                strips[i-1].setBackground(generateBackground(((Swatch) effectColors.get(index)).color, 255));
            }
        });

        // The interval is 100 ms plus speedFactor. For example, a speedFactor of 50 gives a frame
        // every 150 ms.
        timer = new CountDownTimer(timerTime, 100+speedFactor) {
            @Override
            public void onTick(long arg0) {
                if (activity == null) {
                    cancel();
                    return;
                }

                // The tick paints first and rotates afterwards, so the first tick repeats the
                // initial frame and each later tick shows the previous frame shifted by one strip.
                activity.runOnUiThread(()->{
                    for (int i=0; i<strips.length; ){
                        int index = ++i % effectColors.size();
                        strips[i-1].setBackground(generateBackground(((Swatch) effectColors.get(index)).color, 255));
                    }

                    // A rotation distance of 1 moves the last colour to the front. With [R,G,B]
                    // this gives [B,R,G], so each strip takes the colour its left neighbour had.
                    Collections.rotate(effectColors, 1);
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Lights strips one at a time from index 0 in bands of five strips per palette colour. Once
     * every colour's band has been built, the bands rotate along the row.
     */
    private void applyIndependence(View[] strips, List<Swatch> colors, int speedFactor) {
        timer = new CountDownTimer(timerTime, 100 + speedFactor) {
            // The list has its newest colour at index 0 and grows by one entry per tick up to five
            // entries per palette colour.
            final ArrayList<Integer> effectColors = new ArrayList<>();
            // The number of the last lit strip. It rises by one per tick and stops at
            // strips.length + 1, after which every strip is painted.
            int pos = 0;
            @Override
            public void onTick(long arg0) {
                if (activity==null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // Five entries per palette colour. For example, a palette of 3 gives 15
                    // entries.
                    int maxColorIndex = colors.size()*5;

                    // While the list is growing, the current head of the caller's palette is
                    // prepended, so every band is one solid colour.
                    if (effectColors.size() < maxColorIndex) {
                        effectColors.add(0,
                                colors.get(0).color
                        );

                        // After every fifth entry the caller's own list is rotated left, so the
                        // next band uses the next swatch. The passed list must therefore be
                        // modifiable. With 3 colours, 15 entries cause 3 rotations, which returns
                        // the caller's list to its original order.
                        if (effectColors.size() % 5 == 0) {
                            Collections.rotate(colors, -1);
                        }
                    }

                    // Strips above pos stay empty outlines. Strips at or below pos take colours
                    // from the list.
                    for (int i  = 0; i<strips.length; i++) {
                        if (i>pos && pos<=strips.length)
                            strips[i].setBackground(generateBackground(Color.TRANSPARENT, 255));
                        else {
                            // While the list is growing its size equals pos + 1, so index i is
                            // always valid. Once the list is full, i wraps modulo its size. For
                            // example, with 20 strips and 15 entries, strip 17 shows entry 2.
                            int colorIndex = (effectColors.size()<maxColorIndex? i : i%effectColors.size());
                            int colorValue = effectColors.get(colorIndex);
                            strips[i].setBackground(generateBackground(colorValue, 255));
                        }
                    }

                    // Once the list is full, rotating it one step right per tick slides the bands
                    // along the row.
                    if (effectColors.size() >= maxColorIndex) {
                        Collections.rotate(effectColors, 1);
                    }


                     if (pos<=strips.length) {
                        pos++;
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Runs a segment as long as the palette around the row. The first swatch leads at firstPos,
     * the last trails at lastPos, and the segment wraps from the end of the row to the start.
     */
    private void applyFuse(View[] strips, List<Swatch> colors, int speedFactor) {
        // A private copy of the palette; it is only read here.
        ArrayList<Swatch> effectColors = new ArrayList<>();
        for(int i=0;i<colors.size();i++){
            effectColors.add(colors.get(i));
        }

        timer = new CountDownTimer(timerTime,100+speedFactor) {
            // The head index. It starts on strip 0 and is reset to 0 when it passes the last
            // strip.
            private int firstPos=0;
            // The tail starts size-1 strips behind the head, so only the head is visible on the
            // first tick. For example, with 3 colours lastPos starts at -2.
            private int lastPos=1-effectColors.size();

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity == null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // The head and tail wrap on their own. Between the head wrapping and the tail
                    // wrapping, lastPos is greater than firstPos, and the later branches handle
                    // that split case.
                    if (firstPos >= strips.length)
                        firstPos=0;
                    if (lastPos >= strips.length)
                        lastPos=0;
                    // Trace with 3 colours and 5 strips: firstPos 2 and lastPos 0 give strip 2
                    // colour 0, strip 1 colour 1 and strip 0 colour 2. After the head wraps,
                    // firstPos 0 and lastPos 3 give strip 0 colour 0, strip 3 colour 2 and strip 4
                    // colour 1.
                    for (int i=0; i<strips.length; i++){
                        // The head check comes first, so with a one-colour palette, where both
                        // ends share a strip, that strip takes the first colour.
                        if (firstPos == i) {
                            strips[i].setBackground(generateBackground(effectColors.get(0).color, 255));
                        } else if (lastPos == i) {
                            strips[i].setBackground(generateBackground(effectColors.get(effectColors.size()-1).color, 255));
                        } else if ((lastPos + (effectColors.size() -2) >= 0 && firstPos>i && i>lastPos)) {
                            // In the unwrapped case each strip behind the head takes the colour at
                            // its distance from the head.
                            strips[i].setBackground(generateBackground(effectColors.get(firstPos - i).color, 255));
                        } else if (lastPos >firstPos) {
                            // In the split case the part at the end of the row counts back from
                            // the tail, and the part at the start counts back from the head.
                            if (i > lastPos) {
                                strips[i].setBackground(generateBackground(effectColors.get((effectColors.size() - 1) - (i- lastPos)).color, 255));
                            } else if (firstPos>i) {
                                strips[i].setBackground(generateBackground(effectColors.get(firstPos - i).color, 255));
                            } else {
                                strips[i].setBackground(generateBackground(Color.TRANSPARENT, 255));
                            }
                        } else{
                            strips[i].setBackground(generateBackground(Color.TRANSPARENT, 255));
                        }
                    }
                    // Both ends advance together, so the segment keeps its length until one of
                    // them wraps.
                    firstPos++;
                    lastPos++;
                });

            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Sends runs of one palette colour, each fading in saturation, into the row from strip 0.
     * After each run the next palette colour starts with a random run length.
     */
    public void applyColorExplosion(View[] strips, List<Swatch> colors, int speedFactor){
        // Needs at least 14 strips, because the first run length is drawn from strips.length-14 to
        // strips.length-10.
        if (strips.length < 14)
            return;

        // For example, 20 strips give a first run length between 6 and 10. Later runs are 8 to 12
        // long.
        int max = (strips.length-10);
        int min = (strips.length-14);

        timer = new CountDownTimer(timerTime,100+speedFactor) {
            final ArrayList<Integer> effectColors = new ArrayList<>();
            // Math.random() times (max-min+1), truncated and added to min, gives an integer from
            // min to max inclusive.
            int lengthOfColors = (int) (Math.random() * ((max - min) + 1)) + min;
            int pos = 0, colorPos = 0;
            // Multiplies the saturation of the current colour. It restarts at 1 for every run.
            float saturationMultiplier = 1;
            int originColorPos = 0;
            int colorValue = colors.get(0).color;

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity == null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    if (colorPos <=lengthOfColors){
                        float[] hsv = new float[3];
                        Color.colorToHSV(colorValue, hsv);
                        // The colour field is reassigned to the desaturated result, so the fading
                        // compounds over the run instead of starting from the swatch each time.
                        hsv[1] *= saturationMultiplier;
                        colorValue = Color.HSVToColor(hsv);
                        // The step grows as the run nears its end. With a run of 10 the multiplier
                        // goes from 1 to 0.96 and then to about 0.916.
                        saturationMultiplier -= (0.4/(lengthOfColors-colorPos));

                        // Prepending puts the newest colour on strip 0, and older colours move one
                        // strip further each tick.
                        effectColors.add(0, colorValue);

                        // The end of a run moves to the next palette colour, wrapping at the last
                        // one, and restores full saturation.
                        if (colorPos >= (lengthOfColors-1)){
                            // Later runs are 8 to 12 entries long, independent of the strip count.
                            lengthOfColors = (int) (Math.random() * 5) + 8;
                            colorPos = 0;
                            if (originColorPos == (colors.size()-1))
                                originColorPos = 0;
                            else
                                originColorPos++;

                            colorValue = colors.get(originColorPos).color;
                            saturationMultiplier = 1;
                        }
                    }

                    // During the fill phase strips above pos are shown as empty outlines. Once pos
                    // reaches the last strip, the whole row is coloured.
                    for (int i = 0; i < strips.length; i++) {
                        if (i > pos && pos != strips.length - 1)
                            strips[i].setBackground(generateBackground(Color.TRANSPARENT, 255));
                        else {
                            // The local colorValue declared here hides the run's colour field only
                            // inside this loop.
                            int colorIndex = (effectColors.size()>strips.length? i : i%effectColors.size());
                            int colorValue = effectColors.get(colorIndex);
                            strips[i].setBackground(generateBackground(colorValue, 255));
                        }
                    }

                    // Once the row is full, dropping the oldest entry each tick keeps the list at
                    // strips.length entries at drawing time. Strip i then shows the colour added i
                    // ticks ago.
                    if (pos == strips.length - 1) {
                        effectColors.remove(effectColors.size()-1);
                    } else {
                        pos++;
                    }

                    colorPos++;
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Holds the row at the first swatch colour and, every tick, dims 8 to 12 random strips with a
     * 300 ms cross-fade, while the strips dimmed on the previous tick fade back to the base
     * colour.
     */
    public void applyCandleLight(View[] strips, List<Swatch> colors, int speedFactor){

        int colorValue = colors.get(0).color;
        // Integer division sets the step count. A speedFactor of 1 gives 1 and a tick every 400
        // ms. A speedFactor of 100 gives 99*16/500 = 3, plus 1 makes 4, and a tick every 1000 ms.
        int delay = (short)(((speedFactor-1)*16)/500)+1;

        timer = new CountDownTimer(timerTime,200*delay+200) {
            final ArrayList<Integer> colorsUpdateIndex = new ArrayList<>();

            {
                // Runs when the timer object is built. It paints every strip with the base colour
                // before any tick.
                activity.runOnUiThread(()->{
                    for (View strip: strips) {
                        strip.setBackground(generateBackground(colorValue, 255));
                    }
                });

            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity == null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // Entries below this count are the indices dimmed on the previous tick.
                    // Entries added below are this tick's.
                    int oldColorsSize = colorsUpdateIndex.size();
                    // Random integer from 8 to 12.
                    int value = (int) (Math.random() * 5) + 8;

                    for (int i = 0; i < value; i++) {
                        // Indices can repeat within a tick. A repeated strip is simply
                        // transitioned twice.
                        int index = new Random().nextInt(strips.length);
                        colorsUpdateIndex.add(index);
                    }

                    for (int i = 0; i < colorsUpdateIndex.size(); i++) {

                        int updateIndex = colorsUpdateIndex.get(i);
                        // Restoring the older indices first means that a strip picked both times
                        // ends up dimmed, because its dim transition is set last.
                        if (i<oldColorsSize) {
                            // The current background is the first layer, so the change fades from
                            // whatever the strip shows now.
                            Drawable[] layers_1 = new Drawable[2];
                            layers_1[0] = strips[updateIndex].getBackground();
                            layers_1[1] = generateBackground(colorValue, 255);

                            TransitionDrawable background_strip_1 = new TransitionDrawable(layers_1);
                            strips[updateIndex].setBackground(background_strip_1);
                            background_strip_1.startTransition(300);

                        } else {
                            float[] hsv = new float[3];
                            Color.colorToHSV(colorValue, hsv);
                            // White has no saturation to lower, so white strips are darkened to
                            // value 0.6. Other colours keep their hue and brightness with
                            // saturation set to 0.4.
                            if(colorValue == Color.WHITE)
                                hsv[2] = 0.6f;
                            else
                                hsv[1] = 0.4f;

                            int colorNewValue = Color.HSVToColor(hsv);
                            Drawable[] layers_1 = new Drawable[2];
                            layers_1[0] = strips[updateIndex].getBackground();
                            layers_1[1] = generateBackground(colorNewValue, 255);

                            TransitionDrawable background_strip_1 = new TransitionDrawable(layers_1);
                            // With cross-fade enabled the old layer fades out while the new one
                            // fades in, instead of the new layer simply drawing over it.
                            background_strip_1.setCrossFadeEnabled(true);
                            strips[updateIndex].setBackground(background_strip_1);
                            background_strip_1.startTransition(300);
                        }
                    }

                    // Removing only the first oldColorsSize entries leaves this tick's indices to
                    // be restored on the next tick.
                    if (oldColorsSize>0) {
                        colorsUpdateIndex.subList(0, oldColorsSize).clear();
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Starts from an all-white row and grows a coloured run of 8 to 12 strips from a random start
     * in a random direction. Saturation rises with distance from the start. When the run is
     * complete, a new start, direction, length and colour are picked.
     */
    public void applyAurora(View[] strips, List<Swatch> colorsToApply, int speedFactor){
        // Colours from earlier runs are never cleared, so runs layer on top of each other.
        timer = new CountDownTimer(timerTime, 100+speedFactor) {
            final ArrayList<Integer> effectColors = new ArrayList<>();
            final ArrayList<Integer> colors = new ArrayList<>();
            int pos = 0;
            // randomIndex is the start strip. randomIndexVal 0 means the run grows toward lower
            // indices and 1 toward higher. lengthOfColors is the run length. colorValue is the
            // swatch chosen for the run.
            int randomIndex, lengthOfColors, randomIndexVal, randomColorIndex, colorValue;
            // Scales the first strip painted after a reset. The Math.max with 1 below raises it to
            // 1 after that strip, and it stays at 1 until the next reset.
            float initialSaturationMultiplier = 0.2f;

            {
                // Copying the palette lets the shared swatch list be read once.
                for (Swatch color: colorsToApply) {
                    effectColors.add(color.color);
                }

                // This code runs while the timer is being built and sets backgrounds directly
                // rather than through runOnUiThread. The list only mirrors the painted colours,
                // and its size is used for bounds checks.
                for (int i = 0; i < strips.length; i++) {
                    colors.add(Color.WHITE);
                    strips[i].setBackground(generateBackground(Color.WHITE, 255));
                }

                // A random start, a random direction, and a random length from 8 to 12.
                randomIndex = new Random().nextInt(strips.length);
                randomIndexVal = new Random().nextInt(2);
                lengthOfColors = (int) (Math.random() * 5) +8;

                // If the run would leave the row, the start is mirrored to
                // strips.length-1-randomIndex. For example, with 20 strips, start 3, direction 0
                // and length 10, the start becomes 16. With start 15, direction 1 and length 10,
                // it becomes 4.
                if (randomIndexVal==0 && randomIndex-lengthOfColors<0){
                    randomIndex = strips.length-randomIndex-1;
                } else if (randomIndex+lengthOfColors>=strips.length&&randomIndexVal!=0){
                    randomIndex = (strips.length-1)-randomIndex;
                }

                // Picks one random palette colour for the whole run.
                randomColorIndex = new Random().nextInt(effectColors.size());
                colorValue = effectColors.get(randomColorIndex);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity == null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // The channels are re-packed with alpha 255 below, so the run colour is always
                    // opaque.
                    int red = Color.red(colorValue);
                    int blue = Color.blue(colorValue);
                    int green = Color.green(colorValue);

                    // In direction 0 the run paints strips randomIndex, randomIndex-1 and so on.
                    // In the other direction it paints upward.
                    if (randomIndexVal==0){
                        if (randomIndex>=strips.length)
                            return;

                        // pos is 0 on the first tick of a run, so nothing is painted then. Each
                        // later tick repaints one strip more than the previous tick.
                        for (int i = 0; i<pos; i++){
                            int strip_index = randomIndex-i;

                            // A strip index outside the row ends this tick's work, including the
                            // pos update at the end.
                            if (strip_index<0 || strip_index>=colors.size())
                                return;

                            int new_red = Math.min(red, 255);
                            int new_blue = Math.min(blue, 255);
                            int new_green = Math.min(green, 255);


                            int colorsValue = Color.argb(255, new_red, new_green, new_blue);
                            float[] hsv = new float[3];
                            Color.colorToHSV(colorsValue, hsv);

                            // Strip i of the run gets (i+1)/lengthOfColors of the swatch's
                            // saturation. With length 10, the start strip is at 10% and the tenth
                            // strip at full saturation.
                            float currentSaturationMultiplier = initialSaturationMultiplier*((i+1F)/(float)lengthOfColors);
                            hsv[1] *= currentSaturationMultiplier;
                            colorsValue = Color.HSVToColor(hsv);

                            colors.set(strip_index, colorsValue);
                            // Math.max with 1 means that any value below 1 becomes 1. So after the
                            // first strip painted since a reset the multiplier stays exactly 1.
                            initialSaturationMultiplier = Math.max(initialSaturationMultiplier+(1-initialSaturationMultiplier)/(lengthOfColors > 5? lengthOfColors:0.75f*lengthOfColors), 1);

                            strips[strip_index].setBackground(generateBackground(colorsValue, 255));
                        }
                    } else {
                        // Mirrors the branch above, but steps upward from the start strip.
                        if (randomIndex>=strips.length)
                            return;

                        for (int i = 0; i<pos; i++){
                            int strip_index = randomIndex+i;

                            if (strip_index<0 || strip_index>=colors.size())
                                return;

                            int new_red = Math.min(red, 255);
                            int new_blue = Math.min(blue, 255);
                            int new_green = Math.min(green, 255);


                            int colorsValue = Color.argb(255, new_red, new_green, new_blue);
                            float[] hsv = new float[3];
                            Color.colorToHSV(colorsValue, hsv);

                            float currentSaturationMultiplier = initialSaturationMultiplier*((i+1F)/(float)lengthOfColors);
                            hsv[1] *= currentSaturationMultiplier;
                            colorsValue = Color.HSVToColor(hsv);

                            colors.set(strip_index, colorsValue);
                            initialSaturationMultiplier = Math.max(initialSaturationMultiplier+(1-initialSaturationMultiplier)/(lengthOfColors > 5? lengthOfColors:0.75f*lengthOfColors), 1);

                            strips[strip_index].setBackground(generateBackground(colorsValue, 255));
                        }
                    }


                    // When the run reaches its full length, all run state is drawn again as in the
                    // initializer, and the saturation scale is restored to 0.2.
                    if (pos==lengthOfColors){
                        pos = 0;
                        randomIndex = new Random().nextInt(strips.length);
                        randomIndexVal = new Random().nextInt(2);
                        lengthOfColors = (int) (Math.random() * 5) +8;

                        if (randomIndexVal==0 && randomIndex-lengthOfColors<0){
                            randomIndex = strips.length-randomIndex-1;
                        } else if (randomIndex+lengthOfColors>=strips.length&&randomIndexVal!=0){
                            randomIndex = (strips.length-1)-randomIndex;
                        }

                        randomColorIndex = new Random().nextInt(effectColors.size());
                        colorValue = effectColors.get(randomColorIndex);
                        initialSaturationMultiplier = 0.2f;

                    } else {
                        pos++;
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Paints every strip a random palette colour, then repaints 8 to 12 random strips with random
     * palette colours on each tick.
     */
    private void applyTwinkle(View[] strips, List<Swatch> colors, int speedFactor){
        // The interval is 200 ms plus speedFactor.
        timer = new CountDownTimer(timerTime,200+speedFactor) {
            final ArrayList<Integer> effectColors = new ArrayList<>();

            {
                for (Swatch color:colors) {
                    effectColors.add(color.color);
                }

                // Posted when the timer is built, so the first frame appears before the first
                // tick.
                activity.runOnUiThread(()->{
                    for (int i = 0; i<strips.length; i++){
                        int index = new Random().nextInt(effectColors.size());
                        int colorValue = effectColors.get(index);
                        strips[i].setBackground(generateBackground(colorValue, 255));
                    }
                });
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity == null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // Random count from 8 to 12. A strip picked twice in one tick shows the last
                    // colour chosen for it.
                    int value = (int) (Math.random() * 5) +8;
                    for (int i = 0; i<value; i++){
                        // Strips and colours are each picked uniformly and independently.
                        int index = new Random().nextInt(strips.length);
                        int colorValue = effectColors.get(new Random().nextInt(effectColors.size()));
                        strips[index].setBackground(generateBackground(colorValue, 255));
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }


    /**
     * Flashes the whole row in a three-tick cycle: full colour, then a partly transparent version,
     * then full colour again, after which a new random palette colour is chosen.
     */
    private void applyStrike(View[] strips, List<Swatch> colors, int speedFactor) {
        ArrayList<Integer> effectColors = new ArrayList<>();
        for (Swatch color : colors) {
            effectColors.add(color.color);
        }

        // The interval is only 10 ms plus speedFactor, so with small speed values the flicker is
        // rapid.
        timer = new CountDownTimer(timerTime, 10+speedFactor) {
            // The phase number, from 1 to 3.
            int event = 1;
            int color = effectColors.get(new Random().nextInt(effectColors.size()));

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity==null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // Every phase paints all strips the same, so the row always changes as a
                    // whole.
                    if (event==1) {
                        for (View strip : strips) {
                            strip.setBackground(generateBackground(color,255));
                        }

                        event++;
                    }
                    else if (event == 2){
                        // Alpha is 40% to 70% of 255, which is 102 to 178, always above the
                        // outline threshold in generateBackground.
                        float opacity;
                        // Black keeps full opacity in the dim phase.
                        if (color == Color.BLACK)
                            opacity = 1;
                        else
                            opacity = ((int)(Math.random()*31)+40)/100f;

                        for (View strip : strips) {
                            strip.setBackground(generateBackground(color, (int) (255*opacity)));
                        }

                        event++;
                    }
                    else {
                        for (View strip : strips) {
                            strip.setBackground(generateBackground(color,255));
                        }

                        // The colour for the next cycle is drawn with replacement, so the same
                        // colour can repeat.
                        event = 1;
                        color = effectColors.get(new Random().nextInt(effectColors.size()));
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Sends "stars" from strip 0 along the row. Each star is a full-colour head, six paler tail
     * strips and two empty strips, and consecutive stars step through the palette.
     */
    public void applyShootingStars(View[] strips, List<Swatch> colorsToApply, int speedFactor){
        timer = new CountDownTimer(timerTime, 100+speedFactor) {
            final ArrayList<Integer> colors = new ArrayList<>();
            final ArrayList<Integer> effectColors = new ArrayList<>();
            int pos = 0;
            int colorPos = 0;
            // The saturation scale for the tail. It is restored to 0.6 at the start of each star.
            float saturationMultiplier = 0.6f;
            {
                for (Swatch color: colorsToApply) {
                    effectColors.add(color.color);
                }
            }
            @Override
            public void onTick(long millisUntilFinished) {
                if (activity==null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // colorPos is restarted after 8, so every tick adds one entry in a nine-tick
                    // cycle.
                    if (colorPos<=9) {
                        int colorsValue = effectColors.get(0);

                        // Position 0 is the head, in the current palette colour at full
                        // saturation.
                        if (colorPos==0){
                            colors.add(0, effectColors.get(0));
                        }
                        else if (colorPos ==7 || colorPos== 8){
                            // Positions 7 and 8 leave an empty gap before the next star.
                            colors.add(0, Color.TRANSPARENT);
                        }
                        else {
                            // Each tail colour starts from the undimmed swatch, so the scales do
                            // not compound.
                            float[] hsv = new float[3];
                            Color.colorToHSV(colorsValue, hsv);
                            hsv[1] *= saturationMultiplier;
                            colorsValue = Color.HSVToColor(hsv);
                            // The multiplier shrinks by growing steps. Position 1 uses 0.6,
                            // position 2 uses 0.52 and position 3 uses 0.42.
                            saturationMultiplier -= (0.4/(6-colorPos));

                            colors.add(0, colorsValue);
                        }
                    }

                    // Strips above pos stay empty until the first entry reaches the last strip.
                    // After that, every strip shows the entry added that many ticks ago.
                    for (int i = 0; i < strips.length; i++) {
                        if (i > pos && pos!=strips.length-1)
                            strips[i].setBackground(generateBackground(Color.TRANSPARENT, 255));
                        else {
                            int colorIndex = (colors.size()>strips.length? i : i%colors.size());
                            int value = colors.get(colorIndex);
                            strips[i].setBackground(generateBackground(value, 255));
                        }
                    }

                    // With a full row, removing the oldest entry keeps the list at strips.length
                    // entries when it is drawn.
                    if (pos == strips.length - 1) {
                        colors.remove(colors.size()-1);
                    } else {
                        pos++;
                    }

                    // After the nine-tick star, the palette rotates left so that the next star's
                    // head uses the next swatch.
                    if (colorPos==8){
                        colorPos = 0;
                        Collections.rotate(effectColors, -1);
                        saturationMultiplier = 0.6f;
                    } else {
                        colorPos++;
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }


    /**
     * Shows the current palette colour on a centre strip and pushes the previous centre colour
     * outward to both sides, so rings of colour spread from the middle, advancing one palette
     * colour per tick.
     */
    public void applySpread(View[] strips, List<Swatch> colors, int speedFactor){
        timer = new CountDownTimer(timerTime, 100+speedFactor) {
            // colors1 feeds the left side and colors2 the right. Index 0 is the strip next to the
            // centre, and both lists get the same entries.
            final ArrayList<Integer> colors1 = new ArrayList<>();
            final ArrayList<Integer> colors2 = new ArrayList<>();
            final ArrayList<Integer> effectColors = new ArrayList<>();
            int pos=0, colorPos=0, centerPos=0;
            int centerColor = Color.TRANSPARENT;
            // With 10 strips the centre is strip 4, the left side is strips 3 to 0 and the right
            // side is strips 5 to 9, so the right side is one strip longer. With 9 strips the
            // centre is 4 and each side has 4 strips.
            final int leftMaxLength, rightMaxLength;

            {
                for (Swatch color: colors) {
                    effectColors.add(color.color);
                }

                // leftMaxLength-1 equals centerPos-1 in both cases, so the left loop always starts
                // next to the centre.
                if (strips.length%2==0) {
                    centerPos = strips.length/2-1;
                    leftMaxLength = (strips.length-1)/2;
                    rightMaxLength = leftMaxLength +1;
                } else {
                    centerPos = strips.length/2;
                    leftMaxLength = (strips.length-1)/2;
                    rightMaxLength = leftMaxLength;
                }
            }
            @Override
            public void onTick(long millisUntilFinished) {
                if (activity==null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // Reads the palette index before the step at the end of the tick moves it on.
                    int originColor = colorPos;
                    //increase size of inner cycle by 1.
                    if (centerColor!=Color.TRANSPARENT) {
                        colors1.add(0, centerColor);
                        colors2.add(0, centerColor);
                    }

                    // A palette entry equal to Color.TRANSPARENT is shown at the centre, but the
                    // check above stops it from ever spreading outward.
                    centerColor = effectColors.get(originColor);
                    strips[centerPos].setBackground(generateBackground(centerColor, 255));

                    // The loop runs over the longer right side. The left index check skips the
                    // extra step when the left side is shorter.
                    for (int i = 0; i < rightMaxLength; i++) {
                        //From center to left
                        if (leftMaxLength -i-1 >=0){
                            if (i<colors1.size()) {
                                // Side positions with no colour yet are shown as empty outlines.
                                strips[leftMaxLength -i-1].setBackground(generateBackground(colors1.get(i), 255));
                            } else {
                                strips[leftMaxLength -i-1].setBackground(generateBackground(Color.TRANSPARENT, 255));
                            }
                        }

                        //From center to right
                        if (i<colors2.size()) {
                            // Right-side indices run from centerPos+1 up to the last strip.
                            strips[centerPos + 1 + i].setBackground(generateBackground(colors2.get(i), 255));
                        } else {
                            strips[centerPos + 1 + i].setBackground(generateBackground(Color.TRANSPARENT, 255));
                        }
                    }

                    // Once both sides have been full length, each tick drops the outermost colour,
                    // so the sides stay at most rightMaxLength entries long.
                    if (pos==rightMaxLength) {
                        colors1.remove(colors1.size()-1);
                        colors2.remove(colors2.size()-1);
                    } else {
                        pos++;
                    }

                    // The palette index wraps to 0 after the last swatch.
                    if (colorPos == colors.size()-1)
                        colorPos = 0;
                    else
                        colorPos++;
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Works like applySpread, but each palette colour is held on the centre for several ticks, so
     * the outward rings come in bands whose width depends on speedFactor.
     */
    public void applyEqualizer(View[] strips, List<Swatch> colors, int speedFactor){
        timer = new CountDownTimer(timerTime, 100+speedFactor) {
            final ArrayList<Integer> colors1 = new ArrayList<>();
            final ArrayList<Integer> colors2 = new ArrayList<>();
            final ArrayList<Integer> effectColors = new ArrayList<>();
            int pos=0, colorPos=0, colorRepeatPos = 1, centerPos = 0;
            int centerColor = Color.TRANSPARENT;
            // repeatColors is the band width in ticks and is fixed when the timer is built.
            final int leftMaxLength, rightMaxLength, repeatColors;

            {
                for (Swatch color: colors) {
                    effectColors.add(color.color);
                }

                if (strips.length%2==0) {
                    centerPos = strips.length/2-1;
                    leftMaxLength = (strips.length-1)/2;
                    rightMaxLength = leftMaxLength +1;
                } else {
                    centerPos = strips.length/2;
                    leftMaxLength = (strips.length-1)/2;
                    rightMaxLength = leftMaxLength;
                }

                // Faster settings give wider bands. For example, a speedFactor of 50 gives 5 ticks
                // per colour, 250 gives 3, and 400 or more gives 1.
                if (speedFactor<100){
                    repeatColors=5;
                } else if(speedFactor<200) {
                    repeatColors=4;
                } else if(speedFactor<300) {
                    repeatColors=3;
                } else if(speedFactor<400)  {
                    repeatColors=2;
                } else {
                    repeatColors=1;
                }
            }
            @Override
            public void onTick(long millisUntilFinished) {
                if (activity==null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    int originColor = colorPos;
                    //increase size of inner cycle by 1.
                    if (centerColor!=Color.TRANSPARENT) {
                        colors1.add(0, centerColor);
                        colors2.add(0, centerColor);
                    }

                    centerColor = effectColors.get(originColor);
                    strips[centerPos].setBackground(generateBackground(centerColor, 255));

                    for (int i = 0; i < rightMaxLength; i++) {
                        //From center to left
                        if (leftMaxLength -i-1 >=0){
                            if (i<colors1.size()) {
                                strips[leftMaxLength -i-1].setBackground(generateBackground(colors1.get(i), 255));
                            } else {
                                strips[leftMaxLength -i-1].setBackground(generateBackground(Color.TRANSPARENT, 255));
                            }
                        }

                        //From center to right
                        if (i<colors2.size()) {
                            strips[centerPos + 1 + i].setBackground(generateBackground(colors2.get(i), 255));
                        } else {
                            strips[centerPos + 1 + i].setBackground(generateBackground(Color.TRANSPARENT, 255));
                        }
                    }

                    if (pos==rightMaxLength) {
                        colors1.remove(colors1.size()-1);
                        colors2.remove(colors2.size()-1);
                    } else {
                        pos++;
                    }

                    // The palette index moves on only after the colour has been shown repeatColors
                    // times. colorRepeatPos counts from 1 to repeatColors.
                    if (colorRepeatPos == repeatColors) {
                        if (colorPos == colors.size()-1)
                            colorPos = 0;
                        else
                            colorPos++;

                        colorRepeatPos=1;
                    } else {
                        colorRepeatPos++;
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Sets a fixed pattern with no timer. Each palette colour covers smoothness consecutive strips
     * in turn. The row is first cleared to empty outlines and coloured 400 ms later.
     */
    public void applyStaticEffect(View[] strips, List<Swatch> colors, final int smoothness) {
        ArrayList<Integer> effectColors = new ArrayList<>();
        for (Swatch color : colors) {
            effectColors.add(color.color);
        }

        // Filled by the UI-thread loop below and read by the delayed runnable.
        ArrayList<Integer> tempColors = new ArrayList<>();
        // Called from the UI thread, runOnUiThread runs this loop immediately, so tempColors is
        // filled before the delayed post is queued.
        activity.runOnUiThread(() -> {
            for(int i=0; i<strips.length;){
                // Prepending reverses the order. With 4 strips, palette [A,B] and smoothness 2,
                // the list ends as [B,B,A,A], so the strips show B,B,A,A.
                tempColors.add(0, effectColors.get(0));
                ++i;
                // Using the 1-based count means the palette rotates after every smoothness-th
                // strip.
                if (i%smoothness==0) {
                    Collections.rotate(effectColors, -1);
                }
                strips[i-1].setBackground(generateBackground(Color.TRANSPARENT, 255));
            }
        });

        // new Handler() is bound to the calling thread's looper, and the delayed painting runs
        // there. cancelEffect does not stop this post.
        Handler handler = new Handler();
        // Strip i takes tempColors entry i, so the pattern appears 400 ms after the row was
        // cleared.
        handler.postDelayed(()->{
            for (int i = 0; i < strips.length; i++) {
                strips[i].setBackground(generateBackground(tempColors.get(i), 255));
            }
        },400);
    }

    /**
     * Each tick lights a random block of 2 to 8 strips in the next palette colour and clears every
     * other strip. Blocks that run past the last strip continue from strip 0.
     */
    public void applySpotlight(View[] strips, List<Swatch> colors, int speedFactor){
        // An extra 700 ms makes these ticks the slowest of the timer effects: 800 ms plus
        // speedFactor.
        timer = new CountDownTimer(timerTime, 100+speedFactor+700) {
            private int pos=0;
            {
                activity.runOnUiThread(()->{
                    for (int i = 0; i < strips.length; i++) {
                        // Colour 0 equals Color.TRANSPARENT, so cleared strips get the outline
                        // from generateBackground.
                        strips[i].setBackground(generateBackground(0, 255));
                    }
                });
            }
            @Override
            public void onTick(long millisUntilFinished) {
                if (activity==null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // Random length from 2 to 8.
                    int spotLightCount = (int) (Math.random() * 7) + 2;
                    int startAt = new Random().nextInt(strips.length);
                    int startAtColor = colors.get(pos).color;
                    int endsAt = startAt+spotLightCount;
                    // The overflow past the last strip. For example, with 10 strips, start 8 and
                    // length 5, the block ends at 13, the overflow is 3, and strips 8, 9, 0, 1 and
                    // 2 are lit.
                    int secRev = endsAt>=strips.length?  endsAt-strips.length:-1;

                    for (int i = 0; i < strips.length; i++) {
                        // The overflow counts only when it is above 0. An end exactly at
                        // strips.length needs no wrapping.
                        if ((i>= startAt && i<endsAt) || (secRev>0 && i<secRev)) {
                            strips[i].setBackground(generateBackground(startAtColor, 255));
                        } else {
                            strips[i].setBackground(generateBackground(0, 255));
                        }
                    }

                    //Change the color
                    if (pos == colors.size()-1)
                        pos = 0;
                    else
                        pos++;
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Scrolls the palette along the row from strip 0, with each colour followed by a gap of equal
     * total length. For example, [R,G] repeats as R,G,empty,empty.
     */
    public void applyFlow(View[] strips, List<Swatch> colorsToApply, int speedFactor){
        // The interval is 200 ms plus speedFactor.
        timer = new CountDownTimer(timerTime, 100+100+speedFactor) {
            final ArrayList<Integer> effectColors = new ArrayList<>();
            final ArrayList<Integer> colors = new ArrayList<>();
            int pos = 0;

            {
                for (Swatch color: colorsToApply) {
                    effectColors.add(color.color);
                }

                // Adds one transparent entry per swatch after the colours, making the repeating
                // cycle twice the palette length.
                for (Swatch color: colorsToApply) {
                    effectColors.add(Color.TRANSPARENT);
                }
            }
            @Override
            public void onTick(long millisUntilFinished) {
                if (activity==null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // Takes the head of the cycle for strip 0 and then rotates left, so the next
                    // tick takes the following entry.
                    int value = effectColors.get(0);
                    colors.add(0, value);
                    Collections.rotate(effectColors, -1);


                    for (int i = 0; i<strips.length; i++){
                        // Same fill-then-scroll scheme as the other travelling effects. The row
                        // fills one strip per tick, and once full, each tick drops the oldest
                        // colour.
                        if (i>pos && pos!=strips.length-1)
                            strips[i].setBackground(generateBackground(Color.TRANSPARENT, 255));
                        else {

                            int colorIndex = (colors.size()>strips.length? i: i%colors.size());
                            int colorValue = colors.get(colorIndex);
                            strips[i].setBackground(generateBackground(colorValue, 255));
                        }
                    }

                    if (pos == strips.length -1) {
                        colors.remove(colors.size() - 1);
                    } else {
                        pos++;
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Scrolls a smooth blend from each palette colour to the next along the row. It uses ten steps
     * per colour pair, and with a single colour it scrolls that colour alone.
     */
    public void applyGradient(View[] strips, List<Swatch> colors, int speedFactor) {
        ArrayList<Integer> effectColors = new ArrayList<>();
        for (Swatch color : colors) {
            effectColors.add(color.color);
        }
        // The colours shown on the row, newest at index 0. Once the row is full, the list is kept
        // to strips.length entries at drawing time.
        final ArrayList<Integer> stripColors = new ArrayList<>();
        timer = new CountDownTimer(timerTime, 200 + speedFactor) {
            int pos;
            // Number of blend steps between two palette colours, including both ends.
            int maxSegment = 10;
            int currentIndexInSegment = 1;

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity == null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    int startColor = effectColors.get(0);

                    // A single colour has no partner to blend with, so it is repeated unchanged.
                    if (effectColors.size()==1){
                        stripColors.add(0, startColor);
                    } else {
                        int endColor = effectColors.get(1);
                        float startValue = 0;
                        float endValue = 1;

                        // The fraction is (currentIndexInSegment-1)/9. Step 1 gives 0, step 5
                        // gives 4/9 (about 0.44) and step 10 gives 1.
                        float segmentProgressPercentage = startValue + ((endValue - startValue) * (currentIndexInSegment - 1)) / (maxSegment - 1.0f);
                        // Setting the ends exactly makes step 1 the pure start colour and step 10
                        // the pure end colour.
                        if (currentIndexInSegment==1) {
                            segmentProgressPercentage = 0;
                        } else if (currentIndexInSegment==maxSegment) {
                            segmentProgressPercentage = 1;
                        }

                        // ColorUtils.blendARGB mixes each ARGB channel by the fraction. Despite
                        // its name, the result is a colour, not an index.
                        int colorIndex = ColorUtils.blendARGB(startColor, endColor, segmentProgressPercentage);
                        stripColors.add(0, colorIndex);
                    }

                    // After step 10 the palette rotates left, so the next segment starts at this
                    // segment's end colour. That colour therefore appears on two neighbouring
                    // strips.
                    if (currentIndexInSegment == maxSegment) {
                        currentIndexInSegment = 1;
                        Collections.rotate(effectColors, -1);
                    } else {
                        currentIndexInSegment += 1;
                    }

                    for (int i = 0; i<strips.length; i++){
                        if (i>pos && pos!=strips.length-1) {
                            strips[i].setBackground(generateBackground(Color.TRANSPARENT, 255));
                        }
                        else {
                            int colorIndex = (stripColors.size()>strips.length? i: i%stripColors.size());
                            strips[i].setBackground(generateBackground(stripColors.get(colorIndex), 255));
                        }
                    }

                    if (pos == strips.length - 1) {
                        stripColors.remove(stripColors.size() - 1);
                    } else {
                        pos++;
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Pulses the whole row one palette colour at a time in a three-tick cycle: show the colour,
     * fade it out, then move to the next colour.
     */
    public void applyPulse(View[] strips, List<Swatch> colors, int speedFactor) {
        ArrayList<Integer> effectColors = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++) {
            effectColors.add(colors.get(i).color);
        }

        // Used both for the tick interval and for the fade length.
        int interval = 400 + speedFactor;

        timer = new CountDownTimer(timerTime, interval) {
            int event = 1;
            int color = effectColors.get(0);
            int pos = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity == null) {
                    cancel();
                    return;
                }

                // The event value decides the phase: 1 shows, 2 fades, and any other value
                // advances the colour.
                activity.runOnUiThread(()->{
                    if (event == 1) {
                        for (View strip : strips) {
                            // The colour is rebuilt with full alpha and drawn with the outline
                            // enabled.
                            int combinedColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
                            strip.setBackground(generateBackground(combinedColor, 255, true));
                        }

                        event++;
                    } else if(event == 2) {
                        // The fade runs on an animator, not on ticks. Each update repaints every
                        // strip.
                        ValueAnimator colorChange = ValueAnimator.ofInt(255, 0);
                        colorChange.addUpdateListener(animation -> {
                            int alpha = (int) animation.getAnimatedValue();
                            // The fade lowers the fill colour's own alpha while the drawable stays
                            // at 255, so the outline drawn with fill=true keeps its full strength.
                            int combinedColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                            for (View strip : strips) {
                                strip.setBackground(generateBackground(combinedColor, 255, true));
                            }
                        });
                        colorChange.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Moving the phase on only when the animation ends means the cycle
                                // waits for the fade.
                                event++;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        // The fade is 100 ms shorter than the tick interval, so it normally ends,
                        // setting the phase to 3, before the next tick.
                        colorChange.setDuration(interval - 100L);
                        colorChange.start();
                    } else {
                        // The palette index wraps after the last swatch. The new colour is shown
                        // on the next tick.
                        if (pos == effectColors.size() - 1) {
                            pos = 0;
                        } else {
                            pos += 1;
                        }
                        color = effectColors.get(pos);
                        event = 1;
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Beats the row in a six-tick cycle. Two show-and-fade beats are followed by two idle ticks,
     * with the colour pattern shifted by one strip on the second beat and shifted back at the end
     * of the cycle.
     */
    public void applyHeartbeat(View[] strips, List<Swatch> colors, int speedFactor) {
        ArrayList<Integer> effectColors = new ArrayList<>();
        for (Swatch color : colors) {
            effectColors.add(color.color);
        }

        // Built and painted directly on the calling thread before the timer starts, so this method
        // must be called on the UI thread.
        final ArrayList<Integer> stripColors = new ArrayList<>();
        // The loop runs strips.length+1 times, so the list has one more entry than there are
        // strips.
        for(int i=0; i<=strips.length; i++){
            // Prepending and then rotating the palette left makes the list hold successive palette
            // colours in reverse order.
            stripColors.add(0, effectColors.get(0));
            Collections.rotate(effectColors,-1);
            if (i<strips.length) {
                // After i+1 prepends, entry i is always the first colour added, so this first
                // paint shows the first swatch on every strip.
                strips[i].setBackground(generateBackground(stripColors.get(i), 255, true));
            }
        }

        int interval = 400 + speedFactor;
        timer = new CountDownTimer(timerTime, interval) {
            int event = 1;
            int alphaValue = 255;

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity == null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // Events 1 and 3 show the pattern at full strength. Event 3 first rotates it
                    // one step right, so the second beat is shifted by one strip.
                    if (event == 1 || event == 3) {
                        // Rotating right by 1 moves the last entry to the front, so strip i shows
                        // what strip i-1 showed before.
                        if (event == 3)
                            Collections.rotate(stripColors,1);

                        for (int i=0; i<strips.length; i++) {
                            strips[i].setBackground(generateBackground(stripColors.get(i), alphaValue, true));
                        }

                        event++;
                    } else if(event == 2 || event == 4) {
                        // Events 2 and 4 fade every strip's own colour to transparent over
                        // interval-100 ms. The end callback moves the phase on.
                        ValueAnimator colorChange = ValueAnimator.ofInt(255, 0);
                        colorChange.addUpdateListener(animation -> {
                            int fade = (int) animation.getAnimatedValue();
                            for (int i=0; i<strips.length; i++) {
                                int combinedColor = Color.argb(fade, Color.red(stripColors.get(i)), Color.green(stripColors.get(i)), Color.blue(stripColors.get(i)));
                                strips[i].setBackground(generateBackground(combinedColor, 255, true));
                            }
                        });
                        colorChange.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                event++;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        // Shorter than the tick, so the fade normally finishes before the next
                        // tick.
                        colorChange.setDuration(interval-100L);
                        colorChange.start();
                    } else if(event == 6) {
                        // Event 6 restarts the cycle. It is reached through event 5, which only
                        // increments, so events 5 and 6 are rest ticks.
                        event = 1;
                        alphaValue = 255;
                        // Undoes the right rotation from event 3, so every cycle starts from the
                        // same pattern.
                        Collections.rotate(stripColors,-1);
                    }
                    else {
                        event++;
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Slides a block of palette colours from strip 0 toward the end of the row and leaves it
     * stacked there. The next block stops just before the previous one, and once the row is full,
     * everything fades out and the stacking starts again.
     */
    public void applyStack(View[] strips, List<Swatch> colors, int speedFactor){
        timer = new CountDownTimer(timerTime,100+speedFactor) {
            // The last strip the current block may reach. It shrinks by the palette size each time
            // a block settles.
            private int endPos = strips.length-1;
            private int pos=0;
            private int alpha=255;
            ArrayList<Integer> effectColors = new ArrayList<>();
            {
                for (Swatch color : colors) {
                    effectColors.add(color.color);
                }

                activity.runOnUiThread(()->{
                    for (int i = 0; i < strips.length; i++) {
                        // Colour 0 is transparent, so every strip starts as an empty outline.
                        strips[i].setBackground(generateBackground(0, 255));
                    }
                });
            }
            @Override
            public void onTick(long millisUntilFinished) {
                if (activity==null) {
                    cancel();
                    return;
                }

                activity.runOnUiThread(()->{
                    // While there is room left, only strips 0 to endPos are redrawn, so settled
                    // blocks beyond endPos stay as they are.
                    if (endPos>=0) {
                        for (int i = 0; i <= endPos; i++) {
                            // The block's front is at pos, and it covers at most palette-size
                            // strips behind it. For example, with 3 colours and pos 5, strips 3, 4
                            // and 5 are coloured.
                            if(i>pos- effectColors.size() && i<=pos) {
                                // The front strip takes colour 0, and colours further back take
                                // higher indices. In the example, strip 5 shows colour 0 and strip
                                // 3 shows colour 2.
                                int value = effectColors.get(pos - i);
                                strips[i].setBackground(generateBackground(value, 255));
                            } else {
                                strips[i].setBackground(generateBackground(0, 255));
                            }
                        }

                        // When the front reaches endPos, the block stays there. The next block
                        // starts at 0 with a limit lowered by the palette size.
                        if (pos== endPos){
                            pos=0;
                            // endPos can become negative here, which moves the effect into the
                            // fade phase.
                            endPos = endPos - effectColors.size();
                        } else
                            pos++;
                    } else if (alpha<10){
                        // At the end of the fade, all strips are cleared and the block state is
                        // reset to the starting values.
                        for (int i = 0; i < strips.length; i++) {
                            strips[i].setBackground(generateBackground(0, 255));
                        }
                        alpha=255;
                        endPos = strips.length-1;
                        pos = 0;
                    }
                    else {
                        for (int i = 0; i < strips.length; i++) {
                            // Sets alpha on the drawables already on the strips, so the stacked
                            // pattern fades in place.
                            strips[i].getBackground().setAlpha(alpha);
                        }

                        // Alpha goes 255, 235 and so on down to 15, which is 13 faded ticks, then
                        // reaches -5. The next tick then triggers the reset.
                        alpha-=20;
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }


    /**
     * Builds a new oval of the given colour and alpha. Fully transparent colours and alphas below
     * 20 also get a 2-pixel outline in the app's white colour resource, so empty positions still
     * show as rings.
     */
    private GradientDrawable generateBackground(int color, int alpha){
        GradientDrawable shape = new GradientDrawable();

        // Color.TRANSPARENT is 0, so the calls that pass a literal 0 get the outline too.
        if (color==Color.TRANSPARENT || alpha<20)
            shape.setStroke(2, activity.getResources().getColor(R.color.white));

        shape.setColor(color);
        shape.setAlpha(alpha);
        shape.setShape(GradientDrawable.OVAL);
        return shape;
    }

    /**
     * Same oval as the other overload, but the outline depends only on fill. Pulse and Heartbeat
     * use this to keep the outline while they fade the fill colour.
     */
    private GradientDrawable generateBackground(int color, int alpha, boolean fill){
        GradientDrawable shape = new GradientDrawable();

        if (fill)
            shape.setStroke(2, activity.getResources().getColor(R.color.white));

        shape.setColor(color);
        shape.setAlpha(alpha);
        shape.setShape(GradientDrawable.OVAL);
        return shape;
    }

    /**
     * Stops the most recent timer. Views keep their last backgrounds, and delayed Handler posts or
     * running fade animators are not stopped.
     */
    public void cancelEffect() {
        Log.i("TAG", "canceleffect");
        // Null until an animated effect has started. applyStaticEffect never sets it.
        if(timer != null) {
            timer.cancel();
        }
    }
}
