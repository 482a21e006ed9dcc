/*
 * Runs a two-step flow in which a strip-type fragment comes first. When it reports a type, a
 * strip-length fragment is added on top, with a back-stack entry named by the length fragment's
 * tag. Setting a length finishes the activity, while cancelling pops back to the type step. Back
 * presses reach the length fragment only while its entry is the top of the back stack, and
 * otherwise get the default handling.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.Device;
import com.velnovex.fragments.StripLengthFragment;
import com.velnovex.fragments.StripTypeFragment;

public class StripTypeActivity extends BaseActivity implements StripTypeFragment.OnStripTypeSetListener, StripLengthFragment.OnStripLengthSetListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strip_type);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment targetFragment = fragmentManager.findFragmentByTag(StripTypeFragment.TAG);

        // As in the length screen, the type fragment is added only on a fresh start or when the
        // tagged fragment is missing, so a restored one is not duplicated.
        if (savedInstanceState == null || targetFragment == null) {

            int deviceId = getIntent().getIntExtra("device_id", 0);
            int channelId = getIntent().getIntExtra("channel_id",0);

            // A nonzero channel uses the channel factory with the "editing" extra, which defaults
            // to false. A missing channel defaults to 0 and uses the device-only factory with
            // true.
            if(channelId != 0) {
                boolean isEditing = getIntent().getBooleanExtra("editing", false);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.container, StripTypeFragment.newInstance(deviceId, channelId, isEditing),
                                                                                                                            StripTypeFragment.TAG);
                ft.commit();
            }
            else {
                // Begin the transaction
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Add the new fragment to the container
                ft.add(R.id.container, StripTypeFragment.newInstance(deviceId, true), StripTypeFragment.TAG);
                ft.commit();
            }
        }
    }

    @Override
    public void onStripTypeSet(Device device, int stripType,int sectionId) {

        Fragment fragment;
        // A section id of 0 builds a device-only length fragment; any other id also passes the
        // section and the chosen strip type.
        if(sectionId == 0)
            fragment = StripLengthFragment.newInstance(device.getDeviceID(),false);
        else
            fragment = StripLengthFragment.newInstance(device.getDeviceID(),sectionId,stripType,false);

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // add rather than replace keeps the type fragment underneath. The back-stack entry named
        // by the tag is what onBackPressed matches and what a default back press pops.
        ft.add(R.id.container, fragment, StripLengthFragment.TAG);
        ft.addToBackStack(StripLengthFragment.TAG);
        ft.commit();
    }

    @Override
    public void onStripLengthSet(Device device, int stripLength) {
        finish();
    }

    @Override
    public void onCancelStripLength() {
        // This calls the base implementation directly, not this class's override, which would hand
        // the press straight back to the length fragment. The base call pops the length entry and
        // returns to the type step.
        super.onBackPressed();
    }

    @Override
    void onBluetoothEnabled() {

    }

    @Override
    void onBluetoothDisabled() {

    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.getBackStackEntryCount() > 0) {
            // Only the name of the newest entry matters. For example, a count of 1 with that entry
            // named StripLengthFragment.TAG forwards the press to the fragment, while a count of 0
            // skips to the default handling and closes the screen.
            String backStackName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(StripLengthFragment.TAG);

            // Both checks are needed: the top entry must carry the length tag, and the tagged
            // fragment must really be a StripLengthFragment before the cast.
            if(StripLengthFragment.TAG.equals(backStackName) && fragment instanceof StripLengthFragment) {
                    ((StripLengthFragment)fragment).onBackPressed();
                    return;
            }

        }

        super.onBackPressed();

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onConfigurationUpdated() {

    }


}
