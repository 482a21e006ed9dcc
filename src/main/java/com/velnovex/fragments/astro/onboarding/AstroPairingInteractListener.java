/*
 * Callbacks the hosting screen gives the astro onboarding fragments: whether this is first-time
 * setup, the found device, the selected group, navigation to the next fragment and finishing
 * setup.
 */
package com.velnovex.fragments.astro.onboarding;

import android.os.Bundle;

import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;

public interface AstroPairingInteractListener {
    boolean isFirstTimeSetup();
    void setFoundDevice(Device foundDevice);
    Device getFoundDevice();
    void onAstroFinishSetup(Device device);
    /**
     * The callers shown here always pass a null bundle and false for clearStack.
     */
    void onNext(BaseAstroOnBoardingFragment nextFragment, String tag, Bundle bundleData, Boolean clearStack);
    Group getSelectedGroup();
}
