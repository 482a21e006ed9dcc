package com.velnovex.models;

/**
 * Adds a typed edit dialog to the start and end editing calls of VelnovexEditor.
 */
public interface EnhancedVelnovexEditor<T> extends VelnovexEditor {
    public void showEditDialogFor(T arrayForDialog);
}
