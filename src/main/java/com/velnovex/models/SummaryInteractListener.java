/*
 * Callback for schedule summary actions: onEdit passes the summary items plus a multi-device flag,
 * and onRefreshList asks for a reload.
 */
package com.velnovex.models;

import com.velnovex.fragments.curatedschedules.ScheduleSummaryFragment;

import java.util.ArrayList;

public interface SummaryInteractListener {

    void onEdit(ArrayList<ScheduleSummaryFragment.SummaryItem> summaryItems, boolean isMultiDevice);
    void onRefreshList();
}
