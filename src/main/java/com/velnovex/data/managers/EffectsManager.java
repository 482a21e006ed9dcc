/*
 * Supplies a fixed catalogue of strip effects as string maps and adjusts a playback speed for two
 * of them. getStripEffects builds 19 maps on each call; in each, "effect" and "name" match, "desc"
 * is empty, "background" and "icon" hold resource-style names, and "sortingIndex" and "index"
 * carry the same number. getUpdatedSpeedForEffect(Effect, int) turns a strip effect into its
 * server index through ServerEffectManager, then the int overload raises and scales the speed for
 * indexes 160 and 161 and caps the result at 500.
 */
package com.velnovex.data.managers;

import co.velnovex.logger.Log;

import com.velnovex.data.models.Effect;

import java.util.ArrayList;
import java.util.HashMap;

public class EffectsManager {
	/**
	 * Created eagerly when the class loads, so sharedInstance needs no lock.
	 */
	static EffectsManager instance = new EffectsManager();
	
	public static EffectsManager sharedInstance() {
		return instance;
	}
	
	/**
	 * A fresh list of fresh maps is returned each call, so a caller can change its copy without
	 * affecting others. Numbers run 160 to 171 and then 180 to 186.
	 */
	public ArrayList<HashMap<String, String>> getStripEffects() {
		
		ArrayList<HashMap<String, String>> array = new ArrayList<>();
		
		HashMap<String, String> map1 = new HashMap<>();
		map1.put("effect","Christmas");
		map1.put("name","Christmas");
		map1.put("desc","");
		map1.put("background","effect_bg_christmas");
		map1.put("icon","effect_icon_christmas");
		// Both numeric fields are strings and equal for every entry, so readers must parse them to
		// compare numerically.
		map1.put("sortingIndex","160");
		map1.put("index", "160");
		
		array.add(map1);
		
		HashMap<String, String> map2 = new HashMap<>();
		map2.put("effect","Independence");
		map2.put("name","Independence");
		map2.put("desc","");
		map2.put("background","effect_bg_independence");
		map2.put("icon","effect_icon_independence");
		map2.put("sortingIndex","161");
		map2.put("index", "161");
		
		array.add(map2);
		
		HashMap<String, String> map3 = new HashMap<>();
		map3.put("effect","Fuse");
		map3.put("name","Fuse");
		map3.put("desc","");
		map3.put("background","effect_bg_fuse");
		map3.put("icon","effect_icon_fuse");
		map3.put("sortingIndex","162");
		map3.put("index", "162");
		
		array.add(map3);
		
		HashMap<String, String> map4 = new HashMap<>();
		map4.put("effect","Color Explosion");
		map4.put("name","Color Explosion");
		map4.put("desc","");
		map4.put("background","effect_bg_color_explosion");
		map4.put("icon","effect_icon_color_explosion");
		map4.put("sortingIndex","163");
		map4.put("index", "163");
		
		array.add(map4);
		
		HashMap<String, String> map5 = new HashMap<>();
		map5.put("effect","Maui Sunrise");
		map5.put("name","Maui Sunrise");
		map5.put("desc","");
		map5.put("background","effect_bg_maui_sunrise");
		map5.put("icon","effect_icon_maui_sunrise");
		map5.put("sortingIndex","164");
		map5.put("index", "164");
		
		array.add(map5);
		
		HashMap<String, String> map6 = new HashMap<>();
		map6.put("effect","Candle Light");
		map6.put("name","Candle Light");
		map6.put("desc","");
		map6.put("background","effect_bg_candlelight");
		map6.put("icon","effect_icon_candlelight");
		map6.put("sortingIndex","165");
		map6.put("index", "165");
		
		array.add(map6);
		
		HashMap<String, String> map7 = new HashMap<>();
		map7.put("effect","Aurora");
		map7.put("name","Aurora");
		map7.put("desc","");
		map7.put("background","effect_bg_aurora");
		map7.put("icon","effect_icon_aurora");
		map7.put("sortingIndex","166");
		map7.put("index", "166");
		
		array.add(map7);
		
		HashMap<String, String> map8 = new HashMap<>();
		map8.put("effect","Twinkle");
		map8.put("name","Twinkle");
		map8.put("desc","");
		map8.put("background","effect_bg_twinkle");
		map8.put("icon","effect_icon_twinkle");
		map8.put("sortingIndex","167");
		map8.put("index", "167");
		
		array.add(map8);
		
		HashMap<String, String> map9 = new HashMap<>();
		map9.put("effect","Strike");
		map9.put("name","Strike");
		map9.put("desc","");
		map9.put("background","effect_bg_strike");
		map9.put("icon","effect_icon_strike");
		map9.put("sortingIndex","168");
		map9.put("index", "168");
		
		array.add(map9);
		
		HashMap<String, String> map10 = new HashMap<>();
		map10.put("effect","Shooting Stars");
		map10.put("name","Shooting Stars");
		map10.put("desc","");
		map10.put("background","effect_bg_shooting_stars");
		map10.put("icon","effect_icon_shooting_stars");
		map10.put("sortingIndex","169");
		map10.put("index", "169");
		
		array.add(map10);
		
		HashMap<String, String> map11 = new HashMap<>();
		map11.put("effect","Spread");
		map11.put("name","Spread");
		map11.put("desc","");
		map11.put("background","effect_bg_spread");
		map11.put("icon","effect_icon_spread");
		map11.put("sortingIndex","170");
		map11.put("index", "170");
		
		array.add(map11);
		
		HashMap<String, String> map12 = new HashMap<>();
		map12.put("effect","Equalizer");
		map12.put("name","Equalizer");
		map12.put("desc","");
		map12.put("background","effect_bg_equalizer");
		map12.put("icon","effect_icon_equalizer");
		map12.put("sortingIndex","171");
		map12.put("index", "171");
		
		array.add(map12);
		
		HashMap<String, String> map13 = new HashMap<>();
		// Starts the second numbering block at 180; nothing in this catalogue uses 172 to 179.
		map13.put("effect","Static Effect");
		map13.put("name","Static Effect");
		map13.put("desc","");
		map13.put("background","effect_bg_static_effect");
		map13.put("icon","effect_icon_static_effect");
		map13.put("sortingIndex","180");
		map13.put("index", "180");
		
		array.add(map13);
		
		HashMap<String, String> map14 = new HashMap<>();
		map14.put("effect","Spotlight");
		map14.put("name","Spotlight");
		map14.put("desc","");
		map14.put("background","effect_bg_spotlight");
		map14.put("icon","effect_icon_spotlight");
		map14.put("sortingIndex","181");
		map14.put("index", "181");
		
		array.add(map14);
		
		HashMap<String, String> map15 = new HashMap<>();
		map15.put("effect","Flow");
		map15.put("name","Flow");
		map15.put("desc","");
		map15.put("background","effect_bg_flow");
		map15.put("icon","effect_icon_flow");
		map15.put("sortingIndex","182");
		map15.put("index", "182");
		
		array.add(map15);
		
		HashMap<String, String> map16 = new HashMap<>();
		map16.put("effect","Gradient");
		map16.put("name","Gradient");
		map16.put("desc","");
		map16.put("background","effect_bg_gradient");
		map16.put("icon","effect_icon_gradient");
		map16.put("sortingIndex","183");
		map16.put("index", "183");
		
		array.add(map16);
		
		HashMap<String, String> map17 = new HashMap<>();
		map17.put("effect","Pulse");
		map17.put("name","Pulse");
		map17.put("desc","");
		map17.put("background","effect_bg_pulse");
		map17.put("icon","effect_icon_pulse");
		map17.put("sortingIndex","184");
		map17.put("index", "184");
		
		array.add(map17);
		
		HashMap<String, String> map18 = new HashMap<>();
		map18.put("effect","Heartbeat");
		map18.put("name","Heartbeat");
		map18.put("desc","");
		map18.put("background","effect_bg_heartbeat");
		map18.put("icon","effect_icon_heartbeat");
		map18.put("sortingIndex","185");
		map18.put("index", "185");
		
		array.add(map18);
		
		HashMap<String, String> map19 = new HashMap<>();
		map19.put("effect","Stack");
		map19.put("name","Stack");
		map19.put("desc","");
		map19.put("background","effect_bg_stack");
		map19.put("icon","effect_icon_stack");
		map19.put("sortingIndex","186");
		map19.put("index", "186");
		
		array.add(map19);
		
		return array;
	}

    /**
     * A null or non-strip effect returns baseSpeed untouched, without the 500 cap; only strip
     * effects go through the int overload. Example: a non-strip effect at 600 stays 600, while a
     * strip effect with server index 170 at 600 becomes 500.
     */
    public static int getUpdatedSpeedForEffect(Effect effect, int baseSpeed){

        if (effect == null) {

            return baseSpeed;
        }

        if(effect.isStripEffect()){

            int toReturn = baseSpeed;

            int serverEffectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);

            toReturn = getUpdatedSpeedForEffect(serverEffectIndex, baseSpeed);

            return toReturn;

        }

        return baseSpeed;
    }

    /**
     * Index 160 raises the speed to at least 60, then adds 55 percent: 40 becomes 60 and then 93
     * (60 + 33), while 400 becomes 620 and is capped to 500. Index 161 raises it to at least 25,
     * then adds 10 percent: 20 becomes 25, and 27.5 is truncated to 27. Any other number is only
     * capped, and there is no lower bound for those.
     */
    public static int getUpdatedSpeedForEffect(int effectNumber, int baseSpeed){

        if (effectNumber == 160) {

            if (baseSpeed < 60)
                baseSpeed = 60;

            // The int cast truncates toward zero, so any fractional part of the scaled speed is
            // dropped.
            baseSpeed = (int) ((double) baseSpeed + 0.55 * (double) baseSpeed);
        }else if(effectNumber == 161){

            if(baseSpeed < 25)
                baseSpeed = 25;

            baseSpeed = (int)((double)baseSpeed + 0.1 * (double)baseSpeed);
        }

        // This cap applies to every effect number, including those not matched above.
        if(baseSpeed > 500)
            baseSpeed = 500;

        Log.i("EffectManager", "Edited Speed is" + baseSpeed + " For: " + effectNumber);

        return baseSpeed;
    }

}
