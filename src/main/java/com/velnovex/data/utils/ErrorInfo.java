/*
 * Holds an error domain, an integer code and a map of extra details, and renders them as one
 * readable string for logs. Byte-array values in the map are formatted through
 * VelnovexSDK.bytesToString, and every other value is appended as it is.
 */
package com.velnovex.data.utils;

import com.velnovex.sdk.VelnovexSDK;

import java.util.Map;

public class ErrorInfo {

	private String errorDomain;

	/**
	 * The sole constructor always overwrites this default of 1.
	 */
	private int errorCode = 1;
	private Map<String, Object> userInfo;

	public ErrorInfo(final String errorDomain, final int errorCode, final Map<String, Object> userInfo) {
		this.errorDomain = errorDomain;
		this.errorCode = errorCode;
		this.userInfo = userInfo;
	}

	@Override
	public String toString() {
		final StringBuilder bd = new StringBuilder();
		bd.append("Error code: ").append(errorCode).append(", Error domain: ").append(errorDomain).append("\nUserInfo: ");
		// A null map prints "null", while an empty map leaves the text ending right after
		// "UserInfo: ".
		if (userInfo == null) {
			bd.append("null");
		} else {
			for (Map.Entry<String, Object> entry : userInfo.entrySet()) {
				bd.append(entry.getKey()).append(" - ");
				// Byte arrays go through VelnovexSDK.bytesToString, since an array's own toString
				// shows no contents.
				if (entry.getValue() instanceof byte[]) {
					bd.append(VelnovexSDK.bytesToString((byte[]) entry.getValue()));
				} else {
					bd.append(entry.getValue());
				}
				// Every entry ends with a comma, the last one included, so two entries render as
				// "a - 1,b - 2,", in the map's own iteration order.
				bd.append(",");
			}
		}
		return bd.toString();

	}
}
