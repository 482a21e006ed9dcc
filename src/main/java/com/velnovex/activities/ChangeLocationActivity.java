/*
 * Shows the location picker for one group and closes once a choice is reported. Before adding the
 * fragment it checks that the loaded configuration still holds the group, so a group deleted
 * meanwhile ends the screen at once. The fragment reports completion through
 * moveToNextFragmentFromLocationFragment, and asks the two boolean callbacks which buttons to show
 * and whether to keep the lights' colour.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.fragments.GroupLocationFragment;

/**
 * Changes the location (and so the icon and colour) of an existing group, given by the
 * "extra_group_id" extra. The location fragment stores the choice on the group, whose change
 * notification queues the update for the server.
 */
public class ChangeLocationActivity extends BaseActivity implements GroupLocationFragment.GroupLocationInteractionListener {

    /**
     * Used both as the log tag and as the fragment tag, so a re-created activity finds the
     * fragment it already added.
     */
    private static final String TAG = "ChangeLocationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the strip-type layout, which provides R.id.container.
        setContentView(R.layout.activity_strip_type);

        // A missing extra gives 0, which is then looked up like any other group ID.
        int groupId = getIntent().getIntExtra("extra_group_id", 0);
        if (ConfigurationManager.sharedInstance().configuration == null
                || ConfigurationManager.sharedInstance().configuration.groupByGroupID(groupId) == null) {
            Log.w(TAG, "Group " + groupId + " is most likely deleted. Dismissing!");
            finish();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under TAG, so
        // adding only when none is found avoids a second copy on top of it.
        if (fm.findFragmentByTag(TAG) == null) {
            fm.beginTransaction().add(R.id.container, GroupLocationFragment.newInstance(groupId), TAG).commit();
        }
    }

    @Override
    public void moveToNextFragmentFromLocationFragment(int groupId) {
        // The screen has one step, so finishing is the whole reaction.
        finish();
    }

    /**
     * False: Save and Cancel instead of Next and the skip text.
     */
    @Override
    public boolean showSkinAndNextButton() {
        return false;
    }

    /**
     * Changing the location of an existing group only changes its icon; the lights keep their
     * colour.
     */
    @Override
    public boolean overrideDefaultColor() {
        return false;
    }

    /**
     * Bluetooth, state and configuration events need no reaction; the group check runs once, in
     * onCreate.
     */
    @Override
    void onBluetoothEnabled() {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onConfigurationUpdated() {

    }
}
