/*
 * Generic single-method callback that hands the clicked item, typed T, to the implementer.
 */
package com.velnovex.models;

public interface OnItemClickListener<T> {
    void onItemClick(T item);
}
