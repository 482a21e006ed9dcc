/*
 * Callback that receives success, a Celsius temperature and a battery voltage.
 */
package com.velnovex.sdk.callbacks;

public interface GetTempVoltageCallBack {
    void Run(boolean success, int temperatureCelsius, float batteryVoltage);
}
