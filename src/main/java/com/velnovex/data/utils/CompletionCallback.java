/*
 * Callback base that reports a success flag plus an untyped result object.
 */
package com.velnovex.data.utils;

public abstract class CompletionCallback {
    public abstract void onCompletion(boolean success, Object data);
}
