/*
 * Immutable menu entry holding a drawable resource id, a label string and a control flag; the
 * two-argument constructor always builds a non-control entry.
 */
package com.velnovex.models;

public class ItemMenu {
    private boolean isControl;
    int drawableId;
    String menuStr;

    public ItemMenu(int drawableId, String menuStr) {
        // Delegates with false, so entries built this way report isControl() as false.
        this(false, drawableId, menuStr);
    }

    public ItemMenu(boolean isControl, int drawableId, String menuStr) {
        this.isControl = isControl;
        this.drawableId = drawableId;
        this.menuStr = menuStr;
    }

    public int getDrawableId() {
        return drawableId;
    }
    public String getMenuStr() {
        return menuStr;
    }
    public boolean isControl() {
        return isControl;
    }
}
