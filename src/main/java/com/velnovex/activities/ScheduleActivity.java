package com.velnovex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.fragments.curatedschedules.AddToScheduleFragment;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "add schedule" menu (AddToScheduleFragment) for the group "groupID" or, with
 * "isNetworkSchedule", for the whole network. The menu opens ConfigureScheduleActivity or
 * AstroScheduleActivity itself; a schedule created there (RESULT_OK) closes this screen with
 * RESULT_OK, so the schedule list refreshes.
 */
public class ScheduleActivity extends BaseActivity implements AddToScheduleFragment.OnSelectVelnovexInteractionListener {

    private final Map<Integer, Object> mData = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_steps);
        // The menu brings its own title, back and cancel buttons.
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        findViewById(R.id.next_button).setVisibility(View.GONE);

        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if (configuration == null) {
            finish();
            return;
        }
        int groupId = getIntent().getIntExtra("groupID", -1);
        Group group = configuration.groupByGroupID(groupId);
        if (group == null) group = configuration.virtualGroupByGroupID(groupId);
        boolean isNetworkSchedule = getIntent().getBooleanExtra("isNetworkSchedule", false) || group == null;
        // The menu's wrapper is not saved, so a restored menu gets it again; null stands for the
        // network.
        VelnovexWrapper wrapper = isNetworkSchedule ? null : new VelnovexGroup(group);
        if (savedInstanceState == null) {
            AddToScheduleFragment fragment = AddToScheduleFragment.newInstance(getString(R.string.add_schedule), isNetworkSchedule);
            fragment.setWrapper(wrapper);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, AddToScheduleFragment.TAG)
                    .commit();
        } else {
            ((AddToScheduleFragment) getSupportFragmentManager().findFragmentByTag(AddToScheduleFragment.TAG)).setWrapper(wrapper);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /** The menu passes no lights; each schedule screen selects its own. */
    @Override
    public void onIlumisSelected(List<Device> ilumis) {
        Log.i("ScheduleActivity", "onIlumisSelected: " + ilumis.size());
    }

    /** This screen has no next button of its own. */
    @Override
    public void setNextButtonText(int nextButtonText) {
    }

    @Override
    public Object getDataFor(int key) {
        return mData.get(key);
    }

    @Override
    public void setDataFor(int key, Object value) {
        mData.put(key, value);
    }

    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }
}
