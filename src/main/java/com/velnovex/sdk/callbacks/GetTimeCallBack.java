/*
 * Callback that receives a success flag and a Date result.
 */
package com.velnovex.sdk.callbacks;

import java.util.Date;

public interface GetTimeCallBack {
    void Run(boolean success, Date date);
}
