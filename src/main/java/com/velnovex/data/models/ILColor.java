/*
 * Holds a light color as four float channels, red, green, blue and white, each normally 0..1, and
 * converts it to and from Android ARGB ints, hex strings and the SDK color struct. Int and string
 * input goes through setColor or setColorPlusWhite. Six-digit hex is split by HSV, with the
 * missing saturation becoming white. Eight-digit hex is read as RRGGBBWW, the same layout
 * getColorString writes, so a stored string reads back into the same channels.
 */
package com.velnovex.data.models;

import android.graphics.Color;

import com.velnovex.sdk.VelnovexSDK;

public class ILColor {
	
	public float red;
	public float green;
	public float blue;
	public float white;
	
	public ILColor(float r, float g, float b) {
		red = r;
		green = g;
		blue = b;
		white = 0.0f;
	}
	
	public ILColor(float r, float g, float b, float w) {
		red = r;
		green = g;
		blue = b;
		white = w;
	}
	
	public ILColor(ILColor newColor) {
		red = newColor.red;
		green = newColor.green;
		blue = newColor.blue;
		white = newColor.white;
	}
	
	public ILColor(int newColor) {
		setColor(newColor);
	}
	
	public ILColor(String newColor) {
		setColorString(newColor);
	}
	
	/**
	 * Undoes the white mix by dividing each channel by (1 - white): red 0.5 with white 0.5 gives
	 * 255. White exactly 1, or all three channels at 1, returns Color.WHITE before that division
	 * can reach zero.
	 */
	public int getColor() {
		if (white == 1.0f || (red == 1.0f && green == 1.0f && blue == 1.0f)) {
			return Color.WHITE;
		}
		return Color.argb(255, (int)((red / (1.0f - white)) * 255.0), (int)((green / (1.0f - white)) * 255.0), (int)((blue / (1.0f - white)) * 255.0));
	}
	
	/**
	 * White is 1 minus the HSV saturation, and the RGB channels are scaled by the saturation. For
	 * 0xFF8080, saturation is about 0.498, so white is about 0.502, red about 0.498, and green and
	 * blue about 0.25.
	 */
	public void setColor(int newColor) {
		float[] hsv = new float[3];
		Color.colorToHSV(newColor, hsv);
		float white = 1.0f - hsv[1];
		int colorAlpha = Color.HSVToColor(255, hsv);
		float r = Color.red(colorAlpha) / 255.0f;
		float g = Color.green(colorAlpha) / 255.0f;
		float b = Color.blue(colorAlpha) / 255.0f;
		// The local white shadows the field, so the stores below need this. to reach the fields.
		float m = 1.0f - white;
		this.red = r * m;
		this.green = g * m;
		this.blue = b * m;
		this.white = white;
	}
	
    /**
     * Forcing saturation to 1 keeps only the hue at its HSV value, and the caller's white then
     * scales it down. Pure red with white 0.25 gives red 0.75.
     */
    public void setColor(int color, float white) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = 1.0f;
        int colorAlpha = Color.HSVToColor(255, hsv);
        float r = Color.red(colorAlpha) / 255.0f;
        float g = Color.green(colorAlpha) / 255.0f;
        float b = Color.blue(colorAlpha) / 255.0f;

        float m = 1.0f - white;
        this.red = r * m;
        this.green = g * m;
        this.blue = b * m;
        this.white = white;
    }
	
	/**
	 * Set the new color from an Alpha + RGB value; the alpha channel is used as the white level.
	 * 
	 * @param newColor
	 */
	public void setColorPlusWhite(int newColor) {
		// No HSV step here: 0x80FF0000 gives red 1.0, green and blue 0, and white about 0.502.
		this.red = Color.red(newColor) / 255.0f;
		this.green = Color.green(newColor) / 255.0f;
		this.blue = Color.blue(newColor) / 255.0f;
		this.white = Color.alpha(newColor) / 255.0f;
	}
	
	public static ILColor whiteColor() {
		return new ILColor(0.0f,0.0f,0.0f,1.0f);
	}
	
	public static ILColor yellowColor() {
		return new ILColor(1.0f,1.0f,0.0f,0.0f);
	}
	
	public static ILColor candlelightColor() {
		return new ILColor(1.0f,0.74509805f,0.0f,0.11372549f);
	}
	
	/**
	 * Each channel is truncated, not rounded, to 0..255, so 0.5 becomes 127.
	 */
	public VelnovexSDK.VelnovexColor getVelnovexColor() {
		VelnovexSDK.VelnovexColor color = new VelnovexSDK.VelnovexColor();
		color.Red = (int)(this.red * 255);
		color.Green = (int)(this.green * 255);
		color.Blue = (int)(this.blue * 255);
		color.White = (int)(this.white * 255);
		color.Brightness = 255;
		return color;
	}
	
	/**
	 * The 0..1 brightness is mapped linearly from the SDK's low limit for this color up to 255.
	 * With a limit of 51 and brightness 0.5 the result is 51 + 102 = 153.
	 */
	public VelnovexSDK.VelnovexColor getVelnovexColorWithBrightness(float brightness) {
		VelnovexSDK.VelnovexColor velnovexColor = getVelnovexColor();
		velnovexColor.Brightness = (int)(brightness * 0xff);
		int brightnessLowLimit = VelnovexSDK.getBrightnessLowLimitOfColor(velnovexColor);
		velnovexColor.Brightness = (int)(brightnessLowLimit + (brightness * (255 - brightnessLowLimit)));
		return velnovexColor;
	}
		
	/**
	 * Accepts 6 or 8 hex digits, with or without a leading '#'. Any other length leaves the fields
	 * as they were. Eight digits RRGGBBWW are reordered to WWRRGGBB so that parseColor puts white
	 * in the alpha byte.
	 */
	public void setColorString(String newColor) {
		if (newColor.length() == 6) {
			setColor(Color.parseColor("#FF"+newColor));
		} else if (newColor.length() == 7 && newColor.charAt(0)=='#') {
			setColor(Color.parseColor("#FF"+newColor.substring(1)));
		} else if (newColor.length() == 8) {
			setColorPlusWhite(Color.parseColor("#"+newColor.substring(6, 8) + newColor.substring(0, 6)));
		} else if (newColor.length() == 9 && newColor.charAt(0)=='#') {
			setColorPlusWhite(Color.parseColor("#"+newColor.substring(7, 9) + newColor.substring(1, 7)));
		}
	}
		
	public String getColorString() { return String.format("%02X%02X%02X%02X", (int)(red * 255.0f), (int)(green * 255.0f), (int)(blue * 255.0f), (int)(white * 255.0f)); }
	
	/**
	 * Equality is Euclidean distance over all four channels, so float drift below 0.00001 still
	 * counts as equal.
	 */
	public boolean isEqualToColor(ILColor otherColor) {
		return distanceFrom(otherColor) < 0.00001;
	}
	
	public static ILColor getOffColor() {
	    return new ILColor(0.0f, 0.0f, 0.0f, 0.0f);
	}

	public static ILColor getFullOffColor() {
	    return new ILColor(0.0f, 0.0f, 0.0f, 0.0f);
	}

	public static ILColor getAstroOnColor() {
	    return new ILColor(0.0f, 0.0f, 0.0f, 0.99607843f);
	}

	public static ILColor getStreetLightOnColor() {
	    return new ILColor(0.0f, 0.0f, 0.0f, 0.99607843f);
	}

	public static ILColor getAcPwmOnColor() {
	    return new ILColor(0.0f, 0.0f, 0.0f, 0.99607843f);
	}

	public static ILColor getSmartPlugOnColor() {
	    return new ILColor(0.0f, 0.0f, 0.0f, 0.99607843f);
	}

	/**
	 * Integer arithmetic with clamping: 60 maps to 100, 33 to 49 + 1 = 50, and anything at or
	 * below 6 to 1. Only an exact 0 returns 0.
	 */
	public static int getActualBrightnessForAcPwm(int reportedBrightness) {
	    if (reportedBrightness == 0) {
	        return 0;
	    }
	    // Map the reported level onto a 1..100 percentage
	    return Math.min(Math.max((reportedBrightness - 6) * 99 / 54 + 1, 1), 100);
	}

	/**
	 * Any nonzero input lands in 15/255..153/255. An input of 1.0 gives 15 + 138 = 153, which is
	 * 0.6. An input of 0.5 rounds to 128, adds 69, and returns 84/255.
	 */
	public static float getCalculatedBrightnessForAcPwm(float inverseBrightness) {
	    if (inverseBrightness == 0.0f) {
	        return 0.0f;
	    }
	    int brightness = Math.round(inverseBrightness * 255.0f);
	    
	    int minBrightness = Math.round(15.299999f);
	    int maxBrightness = Math.round(153.0f);
	    
	    // The float cast makes the step ratio 138/255 fractional instead of integer-dividing to 0.
	    int newBrightness = minBrightness + Math.round((float)(maxBrightness - minBrightness)/255 * brightness);
	    
	    return newBrightness / 255.0f;
	}

	private float distanceFrom(ILColor otherColor) {
		float mR = red - otherColor.red;
		float mG = green - otherColor.green;
		float mB = blue - otherColor.blue;
		float mW = white - otherColor.white;
		return (float)Math.sqrt(mR*mR + mG*mG + mB*mB + mW*mW);
	}
}
