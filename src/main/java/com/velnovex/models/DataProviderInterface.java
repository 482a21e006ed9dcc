/*
 * Contract for reading and writing objects by integer key.
 */
package com.velnovex.models;

public interface DataProviderInterface {
    Object getDataFor(int key);

    void setDataFor(int key, Object value);
}
