/*
 * Checked exception for an unavailable cache; its message is always the same fixed text.
 */
package com.velnovex.data.utils;

public class CacheNotExistException extends Exception {
    @Override
    public String getMessage() {
        return "Cache is not available currently";
    }

}
