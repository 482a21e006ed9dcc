/*
 * Builds a fixed catalogue of lighting patterns once and serves them by name within a group.
 * sharedManager creates the single instance on first use and immediately runs init. init
 * constructs each Pattern from an ordered list of ColorScheme entries plus a name and either music
 * settings or a speed, then files the patterns into HashMaps keyed by pattern name.
 * patternDictionaryForGroup picks one of those maps from a PatternGroup value, and
 * patternForPatternName looks a name up in the chosen map, so lookups only see patterns that init
 * has filed.
 */
package com.velnovex.experiences.musicsync;

import android.graphics.Color;

import com.velnovex.experiences.musicsync.model.ColorScheme;
import com.velnovex.experiences.musicsync.model.Pattern;
import com.velnovex.experiences.musicsync.model.PatternGroup;
import com.velnovex.experiences.musicsync.model.PatternSpeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PatternManager {

	/**
	 * Default catalogue keyed by each Pattern's name; patternDictionaryForGroup returns it for any
	 * group other than the rise-and-shine and Simon groups, including null.
	 */
	private HashMap<String, Pattern> patternDictionary;
	/**
	 * Returned for PatternGroupRiseNShine.
	 */
	private HashMap<String, Pattern> riseAndShinePatternDictionary;
	/**
	 * init fills it with the same eight Pattern objects as riseAndShinePatternDictionary rather
	 * than copies, so a change made to one entry shows through both maps.
	 */
	private HashMap<String, Pattern> riseAndShineAltPatternDictionary;
	/**
	 * Returned for PatternGroupSimon.
	 */
	private HashMap<String, Pattern> simonPatternDictionary;

	/**
	 * Stays null until the first sharedManager call.
	 */
	private static PatternManager instance = null;

	/**
	 * Returns the one shared manager, creating and populating it on the first call so callers get
	 * an instance whose maps are already filled.
	 */
	public static PatternManager sharedManager() {
		
		if ( instance == null ) {
			instance = new PatternManager();
			// Without init every dictionary field stays null, so patternDictionaryForGroup would
			// hand back null and patternForPatternName would throw on the get call.
			instance.init();
		}

		return instance;
	}

	/**
	 * Builds every pattern and assigns new HashMaps to all four map fields, so calling it again
	 * discards the previous Pattern objects and references callers kept no longer match what the
	 * maps return. Each map is keyed by getName(), so two patterns with the same name in one map
	 * would leave only the one put last.
	 */
	public void init() {

		Pattern pattern = new Pattern();
		// Each pattern gets its own ArrayList wrapped around Arrays.asList, so the list passed to
		// initWithSchemes is resizable and holds freshly constructed ColorScheme objects, even
		// where the colors repeat another pattern's.
		pattern.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.RED, 0, 60.0 ),
				new ColorScheme( Color.BLUE, 0, 30.0 ),
				new ColorScheme( Color.GREEN, 0, 30.0 ),
				new ColorScheme( Color.YELLOW, 0, 60.0 ),
				new ColorScheme( Color.parseColor( "#ffa500" ), 0, 60.0 ),				
				new ColorScheme( Color.MAGENTA, 0, 30.0 ),
				new ColorScheme( Color.CYAN, 0, 30.0 ),
				new ColorScheme( Color.parseColor( "#FFAA66CC" ), 0, 120.0 )
				)));
		pattern.setName( "Disco" );
		// Patterns in this first group are configured only through the four setMusic values and
		// never through setSpeed, unlike the Simon and rise-and-shine patterns further down.
		pattern.setMusicEffectIndex( 1 );
		pattern.setMusicRepeatTimes( 2 );
		pattern.setMusicSustainTime( 0 );
		pattern.setMusicTransitTime( 5 );

		Pattern pattern1 = new Pattern();
		pattern1.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.RED, 0, 30.0 ),
				new ColorScheme( Color.parseColor( "#ffa500" ), 0, 30.0 ),
				new ColorScheme( Color.YELLOW, 0, 15.0 ),
				new ColorScheme( Color.WHITE, 0, 30.0 )
				)));
		pattern1.setName( "Samba" );
		pattern1.setMusicEffectIndex( 1 );
		pattern1.setMusicRepeatTimes( 0 );
		pattern1.setMusicSustainTime( 0 );
		pattern1.setMusicTransitTime( 10 );

		Pattern pattern2 = new Pattern();
		pattern2.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.RED, 0, 30.0 ),
				new ColorScheme( Color.WHITE, 0, 30.0 )
				)));
		pattern2.setName( "Metal" );
		pattern2.setMusicEffectIndex( 2 );
		pattern2.setMusicRepeatTimes( 2 );
		pattern2.setMusicSustainTime( 3 );
		pattern2.setMusicTransitTime( 0 );

		Pattern pattern3 = new Pattern();
		pattern3.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.BLUE, 0, 60.0 ),
				new ColorScheme( 0x072ED2, 0, 60.0 ),
				new ColorScheme( Color.GREEN, 0, 30.0 ),
				new ColorScheme( 0x117ED2, 0, 60.0 ),
				new ColorScheme( Color.CYAN, 0, 80.0 )
				)));
		pattern3.setName( "Blues" );
		pattern3.setMusicEffectIndex( 1 );
		pattern3.setMusicRepeatTimes( 0 );
		pattern3.setMusicSustainTime( 0 );
		pattern3.setMusicTransitTime( 15 );

		Pattern pattern4 = new Pattern();
		pattern4.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.RED, 0, 60.0 ),
				new ColorScheme( Color.BLUE, 0, 30.0 ),
				new ColorScheme( Color.GREEN, 0, 30.0 ),
				new ColorScheme( Color.YELLOW, 0, 60.0 ),
				new ColorScheme( Color.parseColor("#ffa500"), 0, 60.0 ),
				new ColorScheme( Color.MAGENTA, 0, 30.0 ),
				new ColorScheme( Color.CYAN, 0, 30.0 ),
				new ColorScheme( Color.parseColor( "#FFAA66CC" ), 0, 120.0 )
				)));
		pattern4.setName( "TwoStep" );
		pattern4.setMusicEffectIndex( 1 );
		pattern4.setMusicRepeatTimes( 0 );
		pattern4.setMusicSustainTime( 0 );
		pattern4.setMusicTransitTime( 10 );

		// Rave repeats Disco's eight color schemes exactly and differs only in its music settings.
		Pattern pattern5 = new Pattern();
		pattern5.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.RED, 0, 60.0 ),
				new ColorScheme( Color.BLUE, 0, 30.0 ),
				new ColorScheme( Color.GREEN, 0, 30.0 ),
				new ColorScheme( Color.YELLOW, 0, 60.0 ),
				new ColorScheme( Color.parseColor("#ffa500"), 0, 60.0 ),
				new ColorScheme( Color.MAGENTA, 0, 30.0 ),
				new ColorScheme( Color.CYAN, 0, 30.0 ),
				new ColorScheme( Color.parseColor( "#FFAA66CC" ), 0, 120.0 )
				)));
		pattern5.setName( "Rave" );
		pattern5.setMusicEffectIndex( 2 );
		pattern5.setMusicRepeatTimes( 2 );
		pattern5.setMusicSustainTime( 3 );
		pattern5.setMusicTransitTime( 0 );

		Pattern pattern6 = new Pattern();
		pattern6.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.BLUE, 0, 60.0 ),
				new ColorScheme( 0x072ED2, 0, 60.0 ),
				new ColorScheme( Color.YELLOW, 0, 60.0 ),
				new ColorScheme( Color.GREEN, 0, 30.0 ),
				new ColorScheme( 0x117ED2, 0, 60.0 ),
				new ColorScheme( Color.RED, 0, 80.0 ),
				new ColorScheme( Color.CYAN, 0, 60.0 ),
				new ColorScheme( Color.parseColor( "#FFAA66CC" ), 0, 80.0 )
				)));
		pattern6.setName( "SlowDance" );
		pattern6.setMusicEffectIndex( 1 );
		pattern6.setMusicRepeatTimes( 0 );
		pattern6.setMusicSustainTime( 0 );
		pattern6.setMusicTransitTime( 30 );

		Pattern pattern7 = new Pattern();
		pattern7.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.RED, 0, 60.0 ),
				new ColorScheme( Color.BLUE, 0, 30.0 ),
				new ColorScheme( Color.GREEN, 0, 30.0 ),
				new ColorScheme( Color.YELLOW, 0, 60.0 ),
				new ColorScheme( Color.parseColor("#ffa500"), 0, 60.0 ),
				new ColorScheme( Color.MAGENTA, 0, 30.0 ),
				new ColorScheme( Color.CYAN, 0, 30.0 ),
				new ColorScheme( Color.parseColor( "#FFAA66CC" ), 0, 120.0 )
				)));
		// Calm shares that same scheme list as well and is told apart by repeat times 1 and
		// transit time 5.
		pattern7.setName( "Calm" );
		pattern7.setMusicEffectIndex( 1 );
		pattern7.setMusicRepeatTimes( 1 );
		pattern7.setMusicSustainTime( 0 );
		pattern7.setMusicTransitTime( 5 );

		// Only the patterns put below can be reached through the default group, and the strings
		// set with setName are the lookup keys, e.g. patternForPatternName("Blues", group) returns
		// pattern3 for any group other than PatternGroupRiseNShine or PatternGroupSimon.
		patternDictionary = new HashMap<String, Pattern>();
		patternDictionary.put( pattern.getName(), pattern );
		patternDictionary.put( pattern1.getName(), pattern1 );
		patternDictionary.put( pattern3.getName(), pattern3 );
		patternDictionary.put( pattern5.getName(), pattern5 );
		patternDictionary.put( pattern6.getName(), pattern6 );
		patternDictionary.put( pattern7.getName(), pattern7 );

		// Simon patterns all use 120.0 as the third ColorScheme argument and kSpeedFast, growing
		// from three schemes for Easy to four for Medium and six for Hard.
		Pattern pattern8 = new Pattern();
		pattern8.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.RED, 0, 120.0 ),
				new ColorScheme( Color.GREEN, 0, 120.0 ),
				new ColorScheme( Color.BLUE, 0, 120.0 )
				)));
		pattern8.setName( "Easy" );
		pattern8.setSpeed( PatternSpeed.kSpeedFast );

		Pattern pattern9 = new Pattern();
		pattern9.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.RED, 0, 120.0 ),
				new ColorScheme( Color.GREEN, 0, 120.0 ),
				new ColorScheme( Color.BLUE, 0, 120.0 ),
				new ColorScheme( Color.YELLOW, 0, 120.0 )
				)));
		pattern9.setName( "Medium" );
		pattern9.setSpeed( PatternSpeed.kSpeedFast );

		Pattern pattern10 = new Pattern();
		pattern10.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.RED, 0, 120.0 ),
				new ColorScheme( Color.GREEN, 0, 120.0 ),
				new ColorScheme( Color.BLUE, 0, 120.0 ),
				new ColorScheme( Color.YELLOW, 0, 120.0 ),
				new ColorScheme( Color.rgb( 0x7F, 0, 0x7F ), 0, 120.0 ),
				new ColorScheme( Color.rgb( 0, 0xFF, 0xFF ), 0, 120.0 )
				)));
		pattern10.setName( "Hard" );
		pattern10.setSpeed( PatternSpeed.kSpeedFast );

		// patternForPatternName("Hard", PatternGroupSimon) returns pattern10, while the same name
		// with the default group returns null because this map is the only one holding it.
		simonPatternDictionary = new HashMap<String, Pattern>();
		simonPatternDictionary.put( pattern8.getName(), pattern8 );
		simonPatternDictionary.put( pattern9.getName(), pattern9 );
		simonPatternDictionary.put( pattern10.getName(), pattern10 );

		// Rise and shine patterns
		Pattern pattern11 = new Pattern();
		// Rise-and-shine patterns use the four-argument ColorScheme constructor: across seven
		// entries the float second argument climbs 0, 0.1, 0.2, 0.4, 0.6, 0.8, 1, the third runs
		// 0, 180, 120, 120, 120, 30, 0, the fourth is always 1.0, and the first two entries share
		// one color.
		pattern11.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.parseColor( "#FF4900" ), (float)0, 0.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FF4900" ), (float)0.1, 180.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFDB00" ), (float)0.2, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FF4B61" ), (float)0.4, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#456EFF" ), (float)0.6, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)0.8, 30.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)1, 0.0, 1.0 )
				)));
		pattern11.setName( "Barcelona" );
		// Every rise-and-shine pattern sets kSpeedSlow and no music settings.
		pattern11.setSpeed( PatternSpeed.kSpeedSlow );

		Pattern pattern12 = new Pattern();
		pattern12.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.parseColor( "#0029FF" ), (float)0, 0.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#0029FF" ), (float)0.1, 180.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#47B3FF" ), (float)0.2, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#9DFF38" ), (float)0.4, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#B5FFA0" ), (float)0.6, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)0.8, 30.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)1, 0.0, 1.0 )
				)));
		pattern12.setName( "Denver" );
		pattern12.setSpeed( PatternSpeed.kSpeedSlow );

		Pattern pattern13 = new Pattern();
		pattern13.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.parseColor( "#FF0000" ), (float)0, 0.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FF0000" ), (float)0.1, 180.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FF009E" ), (float)0.2, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FF7F00" ), (float)0.4, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFDEB9" ), (float)0.6, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)0.8, 30.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)1, 0.0, 1.0 )
				)));
		pattern13.setName( "Maui" );
		pattern13.setSpeed( PatternSpeed.kSpeedSlow );

		Pattern pattern14 = new Pattern();
		pattern14.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.parseColor( "#FF7E00" ), (float)0, 0.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FF7E00" ), (float)0.1, 180.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFCE41" ), (float)0.2, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#AD75FF" ), (float)0.4, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFBAF1" ), (float)0.6, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)0.8, 30.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)1, 0.0, 1.0 )
				)));
		pattern14.setName( "Venice" );
		pattern14.setSpeed( PatternSpeed.kSpeedSlow );

		Pattern pattern15 = new Pattern();
		pattern15.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.parseColor( "#FFFF00" ), (float)0, 0.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFF00" ), (float)0.1, 180.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#2EFF8E" ), (float)0.2, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FF5DC1" ), (float)0.4, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#8FFF09" ), (float)0.6, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)0.8, 30.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)1, 0.0, 1.0 )
				)));
		pattern15.setName( "Fiji" );
		pattern15.setSpeed( PatternSpeed.kSpeedSlow );

		Pattern pattern16 = new Pattern();
		pattern16.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.parseColor( "#0000FF" ), (float)0, 0.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#0000FF" ), (float)0.1, 180.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#33FF33" ), (float)0.2, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#32FFF8" ), (float)0.4, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#A3FFFD" ), (float)0.6, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)0.8, 30.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)1, 0.0, 1.0 )
				)));
		pattern16.setName( "Atlantis" );
		pattern16.setSpeed( PatternSpeed.kSpeedSlow );

		Pattern pattern17 = new Pattern();
		pattern17.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.parseColor( "#00FF00" ), (float)0, 0.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#00FF00" ), (float)0.1, 180.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#00FFFB" ), (float)0.2, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FF8E00" ), (float)0.4, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FF7777" ), (float)0.6, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)0.8, 30.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#FFFFFF" ), (float)1, 0.0, 1.0 )
				)));
		pattern17.setName( "Rio" );
		pattern17.setSpeed( PatternSpeed.kSpeedSlow );

		Pattern pattern18 = new Pattern();
		pattern18.initWithSchemes( new ArrayList<ColorScheme>( Arrays.asList(
				new ColorScheme( Color.parseColor( "#00FF0000" ), (float)0, 0.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#00FF0000" ), (float)0.1, 180.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#00FF0000" ), (float)0.2, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#00FF0000" ), (float)0.4, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#000000FF" ), (float)0.6, 120.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#000000FF" ), (float)0.8, 30.0, 1.0 ),
				new ColorScheme( Color.parseColor( "#000000FF" ), (float)1, 0.0, 1.0 )
				)));
		pattern18.setName( "Sunrise" );
		pattern18.setSpeed( PatternSpeed.kSpeedSlow );

		// Holds the eight names Barcelona through Sunrise; this is the map
		// patternDictionaryForGroup returns for PatternGroupRiseNShine.
		riseAndShinePatternDictionary = new HashMap<String, Pattern>();
		riseAndShinePatternDictionary.put( pattern11.getName(), pattern11 );
		riseAndShinePatternDictionary.put( pattern12.getName(), pattern12 );
		riseAndShinePatternDictionary.put( pattern13.getName(), pattern13 );
		riseAndShinePatternDictionary.put( pattern14.getName(), pattern14 );
		riseAndShinePatternDictionary.put( pattern15.getName(), pattern15 );
		riseAndShinePatternDictionary.put( pattern16.getName(), pattern16 );
		riseAndShinePatternDictionary.put( pattern17.getName(), pattern17 );
		riseAndShinePatternDictionary.put( pattern18.getName(), pattern18 );

		// These puts mirror the ones above, so both maps end with identical key sets and the same
		// Pattern instances.
		riseAndShineAltPatternDictionary = new HashMap<String, Pattern>();
		riseAndShineAltPatternDictionary.put( pattern11.getName(), pattern11 );
		riseAndShineAltPatternDictionary.put( pattern12.getName(), pattern12 );
		riseAndShineAltPatternDictionary.put( pattern13.getName(), pattern13 );
		riseAndShineAltPatternDictionary.put( pattern14.getName(), pattern14 );
		riseAndShineAltPatternDictionary.put( pattern15.getName(), pattern15 );
		riseAndShineAltPatternDictionary.put( pattern16.getName(), pattern16 );
		riseAndShineAltPatternDictionary.put( pattern17.getName(), pattern17 );
		riseAndShineAltPatternDictionary.put( pattern18.getName(), pattern18 );
	}

	/**
	 * Compares the group by identity against the two enum constants, letting any other value, null
	 * included, fall through to patternDictionary. The field itself is returned, so a caller's put
	 * or remove changes what later lookups see for every user of the shared manager.
	 */
	public HashMap<String, Pattern> patternDictionaryForGroup( PatternGroup group ) {
		HashMap<String, Pattern> map = patternDictionary;
		if (group == PatternGroup.PatternGroupRiseNShine) {
            map = riseAndShinePatternDictionary;
        }
		if (group == PatternGroup.PatternGroupSimon) {
            map = simonPatternDictionary;
        }
		return map;
	}

	public Pattern patternForPatternName( String patternName, PatternGroup group ) {
		// HashMap.get yields null for a name absent from the chosen map, and keys are
		// case-sensitive, e.g. "disco" misses while "Disco" finds the first pattern.
		return patternDictionaryForGroup( group ).get( patternName );
	}
	
}
