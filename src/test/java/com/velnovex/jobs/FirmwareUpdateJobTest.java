package com.velnovex.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnovex.activities.FirmwareUpdateDeviceListActivity;
import com.velnovex.activities.FirmwareUpdatingActivity;
import com.velnovex.activities.MoreActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Firmware update (J39) from the More list: the backend serves the firmware catalogue and the
 * image, the list offers the bulb on older firmware, and the image goes block by block over the
 * bulb's OAD characteristic until the updating screen shows its success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class FirmwareUpdateJobTest {

    /** A Gen1 (non-Nordic) bulb model, updated over the mesh link rather than by Nordic DFU. */
    private static final int MODEL = 57;

    @After
    public void close() {
        Home.closeAll();
    }

    @Test
    public void aBulbOnOldFirmwareTakesTheServersImageAndTheUpdateCompletes() throws Exception {
        byte[] image = image(64, 400);
        JsonObject firmware = new JsonObject();
        firmware.addProperty("uid", "fw-" + MODEL + "-400");
        firmware.addProperty("assetType", "firmware");
        firmware.addProperty("firmwareType", "1");
        firmware.addProperty("targetModel", String.valueOf(MODEL));
        firmware.addProperty("version", "400");
        firmware.addProperty("bucket", "firmware");
        firmware.addProperty("location", "bulb-" + MODEL + "-400.bin");
        Home home = new Home();
        Home.catalogue("/assets/firmware", firmware);
        Home.put("/files/firmware/bulb-" + MODEL + "-400.bin", image);
        home.group(3, "Kitchen", MODEL, 5, "C0:FF:EE:00:00:01");
        BulbMeshStandIn.Bulb bulb = home.bulbs.bulb("C0:FF:EE:00:00:01");
        bulb.firmware = 300;
        home.logIn();
        ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(5).setCurrentFirmwareNumber(300);
        MoreActivity more = Home.more(Home.home());
        Home.connected();
        Home.waitFor("the catalogue", () -> BulbManager.sharedInstance().getFirmwareVersionOnServerFor(MODEL) == 400);

        Home.row(more, more.getString(R.string.firmware_update)).performClick();
        FirmwareUpdateDeviceListActivity list = Home.next(more, FirmwareUpdateDeviceListActivity.class);
        Home.row(list, "Kitchen 5").findViewById(R.id.tv_update).performClick();
        FirmwareUpdatingActivity updating = Home.next(list, FirmwareUpdatingActivity.class);
        Home.waitFor("the update to complete", () -> {
            BleBulbs.idleFor(100);
            return updating.getString(R.string.upload_completed).equals(((TextView) updating.findViewById(R.id.tv_title)).getText().toString());
        });
        assertEquals(updating.getString(R.string.status_succ), ((TextView) updating.findViewById(R.id.tv_status)).getText().toString());
        assertArrayEquals(image, bulb.firmwareImage.toByteArray());
        assertEquals(400, ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(5).getCurrentFirmwareNumber());
    }

    /** A firmware file: image header (CRC, shadow CRC 0xFFFF, size, version) then data, size bytes in all. */
    private static byte[] image(int size, int version) {
        byte[] image = new byte[size];
        for (int i = 12; i < size; i++) image[i] = (byte) (i * 7);
        image[0] = 0x34;
        image[1] = 0x12;
        image[2] = (byte) 0xFF;
        image[3] = (byte) 0xFF;
        image[4] = (byte) size;
        image[8] = (byte) version;
        image[9] = (byte) (version >> 8);
        return image;
    }
}
