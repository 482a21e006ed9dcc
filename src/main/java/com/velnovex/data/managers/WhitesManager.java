/*
 * Holds static lookup tables that turn white-light names and Kelvin labels into ILColor values,
 * and map circadian picker positions to brightness percentages. A static initializer fills a
 * name-to-color map once, at class load. getColorFor searches that map loosely.
 * getWhitesForCircadian, getIndexForColor and getColorFromKelvin work from a separate fixed set of
 * fifteen Kelvin labels plus OFF, and they share one order: the index getIndexForColor gives a
 * label is that label's position in the circadian list. getBrightnessFromIndex uses the same 0 to
 * 15 index range for brightness steps. All members are static, and no method here changes the
 * tables after the initializer runs.
 */
package com.velnovex.data.managers;

import android.text.TextUtils;

import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.WhiteColorItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhitesManager {

    /**
     * Names in the order they were added, kept alongside the map, whose own iteration order is not
     * defined.
     */
    private static List<String> whites = new ArrayList<>();
    /**
     * Name-to-color table read by getColorFor; several Kelvin entries reuse a named entry's value,
     * for example 6500K equals Cool White, and 4000K equals both Sunlight and Sunrise.
     */
    private static Map<String, ILColor> whitesColorMap = new HashMap<>();

    static {
        // Each name goes into both the list and the map, so the two hold the same names; adding an
        // entry to only one of them makes them disagree.
        whites.add( "Cool White" );
        whitesColorMap.put( "Cool White", new ILColor( 0f, 0.26666668f, 0.43529412f, 1f ) );
        whites.add( "Daylight" );
        whitesColorMap.put( "Daylight", new ILColor( 0f, 0.27058825f, 0.3254902f, 1f ) );
        whites.add( "Sunlight" );
        whitesColorMap.put( "Sunlight", new ILColor( 0.41960785f, 0f, 0f, 1f ) );
        whites.add( "Natural White" );
        whitesColorMap.put( "Natural White", new ILColor( 0.08627451f, 0f, 0.06666667f, 1f ) );
        whites.add( "Early Morning" );
        whitesColorMap.put( "Early Morning", new ILColor( 0.3254902f, 0.29411766f, 0f, 1f ) );
        whites.add( "Sunrise" );
        whitesColorMap.put( "Sunrise", new ILColor( 0.41960785f, 0f, 0f, 1f ) );
        whites.add( "Edison Bulb" );
        whitesColorMap.put( "Edison Bulb", new ILColor( 0.6862745f, 0.7058824f, 0f, 0.24705882f ) );
        whites.add( "Candle Light" );
        whitesColorMap.put( "Candle Light", new ILColor( 1f, 0.74509805f, 0f, 0.11372549f ) );

        whites.add( "6500K" );
        whitesColorMap.put( "6500K", new ILColor( 0f, 0.26666668f, 0.43529412f, 1f ) );
        whites.add( "6000K" );
        whitesColorMap.put( "6000K", new ILColor( 0f, 0.27058825f, 0.3254902f, 1f ) );
        whites.add( "5500K" );
        whitesColorMap.put( "5500K", new ILColor( 0f, 0.1254902f, 0.12941177f, 1f ) );
        whites.add( "5000K" );
        whitesColorMap.put( "5000K", new ILColor( 0.08627451f, 0f, 0.06666667f, 1f ) );
        whites.add( "4300K" );
        whitesColorMap.put( "4300K", new ILColor( 0.3254902f, 0.29411766f, 0f, 1f ) );
        whites.add( "4000K" );
        whitesColorMap.put( "4000K", new ILColor( 0.41960785f, 0f, 0f, 1f ) );
        whites.add( "3000K" );
        whitesColorMap.put( "3000K", new ILColor( 0.6862745f, 0.7058824f, 0f, 0.24705882f ) );
        whites.add( "2200K" );
        whitesColorMap.put( "2200K", new ILColor( 1f, 0.74509805f, 0f, 0.11372549f ) );

        whites.add( "Meshtek Nugget - Warm" );
        whitesColorMap.put( "Meshtek Nugget - Warm", new ILColor( 1f, 0.50980395f, 0.078431375f, 0f ) );
        whites.add( "C9 - Pure White" );
        whitesColorMap.put( "C9 - Pure White", new ILColor( 1f, 0.78431374f, 0.78431374f, 0f ) );
        whites.add( "C9 - Warm" );
        whitesColorMap.put( "C9 - Warm", new ILColor( 1f, 0.36862746f, 0.05490196f, 0f ) );
        whites.add( "Nugget - Warm" );
        whitesColorMap.put( "Nugget - Warm", new ILColor( 1f, 0.3764706f, 0.0627451f, 0f ) );
        whites.add( "MR16 - Warm" );
        whitesColorMap.put( "MR16 - Warm", new ILColor( 1f, 0.7058824f, 0.0627451f, 0.6627451f ) );
    }

    /**
     * Returns null for null or empty input and for any name that is not a key of the map.
     */
    public static ILColor getColorFor( String displayText ) {
        if (TextUtils.isEmpty(displayText)) {
            return null;
        }

        // Match ignoring case and whitespace
        for ( String key : whitesColorMap.keySet() ) {
            // Both sides lose all whitespace before a case-insensitive compare, so "cool white",
            // "CoolWhite" and "Cool  White" all reach the Cool White entry; no two keys reduce to
            // the same form, so the unordered HashMap walk never has to choose between two
            // matches.
            if( key.replaceAll("\\s+", "").equalsIgnoreCase( displayText.replaceAll("\\s+", "") ) ) {
                return whitesColorMap.get( key );
            }
        }

        // Kelvin labels known only to getColorFromKelvin, such as 2000K or 2700K, are not keys of
        // the map and end here with null.
        return null;
    }


    /**
     * Builds a new list on each call, so callers may change it freely; its 16 entries run from
     * 2000K up to 6500K with OFF last, and each position equals the index getIndexForColor returns
     * for that label.
     */
    public static List<WhiteColorItem> getWhitesForCircadian() {
        List<WhiteColorItem> whiteColorItems = new ArrayList<>();

        whiteColorItems.add( new WhiteColorItem( "2000K", getColorFromKelvin( "2000K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "2200K", getColorFromKelvin( "2200K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "2500K", getColorFromKelvin( "2500K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "2700K", getColorFromKelvin( "2700K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "3000K", getColorFromKelvin( "3000K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "3500K", getColorFromKelvin( "3500K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "3700K", getColorFromKelvin( "3700K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "4000K", getColorFromKelvin( "4000K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "4300K", getColorFromKelvin( "4300K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "4500K", getColorFromKelvin( "4500K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "5000K", getColorFromKelvin( "5000K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "5500K", getColorFromKelvin( "5500K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "5700K", getColorFromKelvin( "5700K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "6000K", getColorFromKelvin( "6000K" ) ) );
        whiteColorItems.add( new WhiteColorItem( "6500K", getColorFromKelvin( "6500K" ) ) );
        // OFF carries a null color; getColorFromKelvin also returns null for it.
        whiteColorItems.add( new WhiteColorItem( "OFF", null ) );

        return whiteColorItems;
    }


    /**
     * Matching is exact and case-sensitive, unlike getColorFor; an unknown label gives -1, and a
     * null label throws NullPointerException from the string switch. Example: "3500K" gives 5, the
     * sixth item of getWhitesForCircadian.
     */
    public static int getIndexForColor( String colorString ) {
        switch( colorString ) {
            case "2000K":
                return 0;
            case "2200K":
                return 1;
            case "2500K":
                return 2;
            case "2700K":
                return 3;
            case "3000K":
                return 4;
            case "3500K":
                return 5;
            case "3700K":
                return 6;
            case "4000K":
                return 7;
            case "4300K":
                return 8;
            case "4500K":
                return 9;
            case "5000K":
                return 10;
            case "5500K":
                return 11;
            case "5700K":
                return 12;
            case "6000K":
                return 13;
            case "6500K":
                return 14;
            case "OFF":
                return 15;
            default:
                return -1;
        }
    }

    /**
     * Returns a new ILColor on each call, and null for any other label, including OFF; as in
     * getIndexForColor, null input throws NullPointerException. In every case the first and fourth
     * components sum to 1, with the first falling and the fourth rising as the label grows, while
     * the middle two stay 0.
     */
    public static ILColor getColorFromKelvin( String value ) {
        switch( value ) {
            case "2000K":
                // 2000K and 2200K share the same value.
                return new ILColor( 1f, 0f, 0f, 0f );
            case "2200K":
                return new ILColor( 1f, 0f, 0f, 0f );
            case "2500K":
                return new ILColor( 0.92941177f, 0f, 0f, 0.07058824f );
            case "2700K":
                return new ILColor( 0.88235295f, 0f, 0f, 0.11764706f );
            case "3000K":
                return new ILColor( 0.8117647f, 0f, 0f, 0.1882353f );
            case "3500K":
                return new ILColor( 0.69803923f, 0f, 0f, 0.3019608f );
            case "3700K":
                return new ILColor( 0.6509804f, 0f, 0f, 0.34901962f );
            case "4000K":
                return new ILColor( 0.5803922f, 0f, 0f, 0.41960785f );
            case "4300K":
                return new ILColor( 0.50980395f, 0f, 0f, 0.49019608f );
            case "4500K":
                return new ILColor( 0.46666667f, 0f, 0f, 0.53333336f );
            case "5000K":
                return new ILColor( 0.34901962f, 0f, 0f, 0.6509804f );
            case "5500K":
                return new ILColor( 0.23137255f, 0f, 0f, 0.76862746f );
            case "5700K":
                return new ILColor( 0.18431373f, 0f, 0f, 0.8156863f );
            case "6000K":
                return new ILColor( 0.11764706f, 0f, 0f, 0.88235295f );
            case "6500K":
                return new ILColor( 0f, 0f, 0f, 1f );
            default:
                return null;
        }
    }

    /**
     * Maps a brightness step from 0 to 15 to a percentage rising from 5 to 100; for example, index
     * 7 gives 55.
     */
    public static int getBrightnessFromIndex( int index ) {
        if( index == 0 ) {
            return 5;
        }
        else if( index == 1 ) {
            return 10;
        }
        else if( index == 2 ) {
            return 20;
        }
        else if( index == 3 ) {
            return 25;
        }
        else if( index == 4 ) {
            return 30;
        }
        else if( index == 5 ) {
            return 40;
        }
        else if( index == 6 ) {
            return 50;
        }
        else if( index == 7 ) {
            return 55;
        }
        else if( index == 8 ) {
            return 60;
        }
        else if( index == 9 ) {
            return 65;
        }
        else if( index == 10 ) {
            return 70;
        }
        else if( index == 11 ) {
            return 75;
        }
        else if( index == 12 ) {
            return 80;
        }
        else if( index == 13 ) {
            return 90;
        }
        else if( index == 14 ) {
            return 95;
        }
        else if( index == 15 ) {
            return 100;
        }

        // Reached for negative indices and for those above 15; CircadianSlot stores this -1 as its
        // brightness as is.
        return -1;
    }
}
