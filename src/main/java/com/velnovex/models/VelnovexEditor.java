/*
 * Marks the start and end of an edit session on an implementer.
 */
package com.velnovex.models;

public interface VelnovexEditor {
    void startEditing();

    void endEditing();
}
