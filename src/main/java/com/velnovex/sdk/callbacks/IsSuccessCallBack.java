/*
 * Callback that receives only whether an operation succeeded, through a lowercase run.
 */
package com.velnovex.sdk.callbacks;

public interface IsSuccessCallBack {
    void run(boolean isSuccess);
}
