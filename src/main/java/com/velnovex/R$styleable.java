/*
 * Holds the integer attribute identifiers of the SnackbarLayout styleable in a static array.
 */
package com.velnovex;

public final class R$styleable {
   public static final int[] SnackbarLayout = {16843039, 2130968609, 2130968623, 2130968642, 2130968645, 2130968646, 2130968881, 2130969144};
}
