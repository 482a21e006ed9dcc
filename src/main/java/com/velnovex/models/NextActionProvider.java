/*
 * Single-method callback: implementers put their advance logic in onNext(), which is called by
 * whoever holds them.
 */
package com.velnovex.models;

public interface NextActionProvider {
    void onNext();
}
