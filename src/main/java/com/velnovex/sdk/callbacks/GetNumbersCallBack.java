/*
 * Callback that receives a success flag and two integer results.
 */
package com.velnovex.sdk.callbacks;

public interface GetNumbersCallBack {
    void Run(boolean success, int number1, int number2);
}
