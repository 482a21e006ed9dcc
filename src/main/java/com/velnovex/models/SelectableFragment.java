/*
 * Single-method hook, onSelected(), that implementers run when a caller marks them selected.
 */
package com.velnovex.models;

public interface SelectableFragment {
    void onSelected();
}
