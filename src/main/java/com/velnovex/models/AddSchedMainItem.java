/*
 * Holds one row of the schedule picker list: display text, an icon resource, flags, and optionally
 * the rows nested under it.
 */
package com.velnovex.models;

import java.util.ArrayList;

/**
 * A row of the "add to schedule" list: a section with sub items, or (subItems null) a leaf that
 * opens the schedule screen for child_type.
 */
public class AddSchedMainItem {
    public boolean child;
    public int child_type;
    public boolean expanded;
    public int iconId;

    private String title;
    private String subTitle;
    /**
     * A null list marks a leaf row. setSubItems keeps the given list itself, so later changes to
     * that list show up here.
     */
    private ArrayList<AddSchedMainItem> subItems;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public ArrayList<AddSchedMainItem> getSubItems() {
        return subItems;
    }

    public void setSubItems(ArrayList<AddSchedMainItem> subItems) {
        this.subItems = subItems;
    }
}
