/*
 * Shows details for one device in a single fragment chosen by its kind: a daylight harvesting
 * sensor view, a street light view, or a greenhouse light sensor view for every other device.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.fragments.sensor.LightworksGreenhouseLightSensorFragment;
import com.velnovex.fragments.sensor.SensorDetailFragment;
import com.velnovex.fragments.sensor.StreetLightSensorFragment;

public class SensorDetailActivity extends BaseActivity {


    @Override
    void onBluetoothEnabled() {

    }

    @Override
    void onBluetoothDisabled() {

    }

    @Override
    void onConfigurationUpdated() {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_detail);
        ButterKnife.bind(this);
        // The id comes from the "bulb_id" extra and defaults to 0 if it is missing.
        int deviceId = getIntent().getIntExtra("bulb_id", 0);

        Device device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
        FragmentManager fm = getSupportFragmentManager();
        // On restore the fragment manager re-adds the earlier fragment, so adding another one
        // would show two.
        if (savedInstanceState != null) return;
        if (device.isDayLightHarvestingSensor()) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.container, SensorDetailFragment.getInstance(true, false, deviceId), SensorDetailFragment.TAG);
            fragmentTransaction.commit();
        } else if (device.isMeshtekStreetLight()) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.container, StreetLightSensorFragment.getInstance(true, false, deviceId), StreetLightSensorFragment.TAG);
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.container, LightworksGreenhouseLightSensorFragment.getInstance(true, false, deviceId), LightworksGreenhouseLightSensorFragment.TAG);
            fragmentTransaction.commit();
        }


    }
}
