/*
 * Loads the saved effect swatches into a selectable list and works out which devices the screen
 * targets from the bulb and group extras. On apply, the selected swatch becomes one BulbManager
 * effect command. The device list from getDevices feeds the adapter and tells it whether any strip
 * is present, while apply resolves the target again by itself. Delete and apply both need a
 * selection, and delete writes the remaining list back through SwatchManager.
 */
package com.velnovex.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.EffectSwatchAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.EffectSwatch;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.Swatch;
import com.velnovex.sdk.VelnovexSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the effect swatches saved from the effect details screen and applies the selected one to
 * the bulb ("bulb_id"), the group or virtual group ("group_id"), or, when both are -1, every
 * group; the selected swatch can also be deleted.
 */
public class EffectSwatchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Target ids from the intent; -1 in both means network level.
     */
    private int bulbId;
    private int groupId;
    private ArrayList<EffectSwatch> mSwatches;
    private EffectSwatchAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_swatch_list);
        bulbId = getIntent().getIntExtra("bulb_id", -1);
        groupId = getIntent().getIntExtra("group_id", -1);

        List<Device> devices = getDevices();
        boolean isStripPresent = false;
        for (Device d : devices) {
            // True if at least one target device is a strip; an empty list leaves it false.
            isStripPresent |= d.isStrip();
        }
        mSwatches = SwatchManager.sharedManager().getEffectDetailsSwatches();
        mAdapter = new EffectSwatchAdapter(mSwatches, isStripPresent, devices);
        RecyclerView rv = findViewById(R.id.recyclerview);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter);

        findViewById(R.id.up_button).setOnClickListener(this);
        findViewById(R.id.btn_apply).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.up_button) {
            onBackPressed();
        } else if (mAdapter.getSelectedEffectSwatch() == null) {
            Toast.makeText(this, "Please select an effect swatch", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.btn_delete) {
            mAdapter.deleteSwatch();
            // Writes back mSwatches, the same list object the adapter was built on in onCreate.
            SwatchManager.sharedManager().setEffectDetailsSwatches(mSwatches);
        } else if (v.getId() == R.id.btn_apply) {
            // apply runs only if the Bluetooth and internet check passes, and the screen stays
            // open when either one fails.
            if (checkBluetoothAndInternetConditions(getString(R.string.warning)) && apply(mAdapter.getSelectedEffectSwatch())) {
                finish();
            }
        }
    }

    private boolean isNetworkLevel() {
        return bulbId == -1 && groupId == -1;
    }

    private Group getGroup() {
        Configuration config = ConfigurationManager.sharedInstance().configuration;
        // A regular group is preferred over a virtual group with the same id.
        Group group = config.groupByGroupID(groupId);
        return group != null ? group : config.virtualGroupByGroupID(groupId);
    }

    private List<Device> getDevices() {
        Configuration config = ConfigurationManager.sharedInstance().configuration;
        if (isNetworkLevel()) {
            return config.allNonDeletedDevices();
        }
        // The bulb id is tried before the group id, so a matching bulb makes groupId irrelevant,
        // and an unknown bulb falls through to the group.
        Device device = config.deviceByDeviceID(bulbId);
        if (device != null) {
            return Collections.singletonList(device);
        }
        Group group = getGroup();
        if (group == null) {
            // No matching target gives an empty list, so the adapter gets no devices and no strip
            // is reported.
            return new ArrayList<>();
        }
        // A virtual group contributes the devices of its subgroups.
        return group.getIsVirtual() ? group.getSubGroupDevices() : group.nonDeletedDevices();
    }

    /**
     * Sends the swatch the way the effect details screen applies an effect: strip effects take the
     * colour indexes, other effects the RGB of each colour. The stored speed is the slider
     * position, which maps to a period of 510 - position ms, capped at 500.
     */
    private boolean apply(EffectSwatch es) {
        Effect effect = ServerEffectManager.sharedInstance().getEffectForIndex(es.getEffectId());
        if (effect == null) {
            Toast.makeText(this, "This effect is not available", Toast.LENGTH_SHORT).show();
            return false;
        }
        Device device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(bulbId);
        // Uses the same lookup order as getDevices: a group is looked for only when no bulb
        // matches.
        Group group = device == null ? getGroup() : null;
        // At network level both stay null and the all-group calls below are used.
        if (device == null && group == null && !isNetworkLevel()) {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The same command id the effect details screen sends for this effect.
        int id = effect.isStripEffect() ? effect.getIndex()
                : ServerEffectManager.sharedInstance().getIndexForEffect(effect) + (effect.getIndex() >= 128 ? 0 : 128);
        // The id above adds 128 only for effect indexes below 128: if getIndexForEffect gives 3,
        // index 5 yields 131 and index 130 yields 3. For speed, a stored position of 100 becomes
        // 410 ms, and 0 would become 510, which is capped to 500.
        int speed = Math.min(510 - es.getSpeedMs(), 500);
        int length = es.getSegmentLength();
        // A swatch without an index list sends an empty colour list instead of failing.
        List<Integer> indexes = es.getSwatchIndexList() != null ? es.getSwatchIndexList() : new ArrayList<>();
        boolean custom = es.isCustomColorSwatch();
        BulbManager bm = BulbManager.sharedInstance();
        if (effect.isStripEffect()) {
            // Strip effects pass the colour indexes and the custom flag straight through, while
            // the other branch turns them into colours first.
            if (device != null) bm.startStripEffectwithColors(id, device, length, speed, 0, 0, indexes, custom);
            else if (group != null) bm.startStripEffectwithColors(id, group, length, speed, 0, 0, indexes, custom);
            else bm.startStripEffectWithColorsForAllGroup(id, length, speed, 0, 0, indexes, custom);
        } else {
            // The custom flag chooses which palette the indexes are read from.
            List<Swatch> swatches = custom
                    ? SwatchManager.sharedManager().getStripSwatchListNewCustomColorFromIndexes(indexes)
                    : SwatchManager.sharedManager().getStripSwatchListFromIndexes(indexes);
            List<VelnovexSDK.StripRGBColor> rgb = new ArrayList<>();
            for (Swatch s : swatches) {
                // Each swatch colour is split into its red, green and blue channels.
                rgb.add(new VelnovexSDK.StripRGBColor(Color.red(s.color), Color.green(s.color), Color.blue(s.color)));
            }
            if (device != null) bm.startSpecialEffectWithColors(id, device, length, speed, 0, 0, rgb);
            else if (group != null) bm.startSpecialEffectWithColors(id, group, length, speed, 0, 0, rgb);
            else bm.startSpecialEffectWithColorsForAllGroup(id, length, speed, 0, 0, rgb);
        }
        Toast.makeText(this, "Applying " + es.getName(), Toast.LENGTH_SHORT).show();
        // Returning true tells onClick to close the screen.
        return true;
    }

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
