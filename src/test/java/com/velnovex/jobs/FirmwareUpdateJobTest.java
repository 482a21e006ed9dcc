package com.velnovex.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnovex.activities.FirmwareUpdateDeviceListActivity;
import com.velnovex.activities.FirmwareUpdatingActivity;
import com.velnovex.activities.MoreActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.utils.DfuService;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Firmware update from the More list: the backend serves the firmware catalogue and the
 * image, the list offers the bulb on older firmware, and the image goes block by block over the
 * bulb's OAD characteristic until the updating screen shows its success. A Nordic bulb restarts
 * into its bootloader instead and takes the server's DFU package over Nordic's legacy DFU.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class, BleBulbs.Gatt.class,
        FirmwareUpdateJobTest.AndroidWorkingDirectory.class})
public class FirmwareUpdateJobTest {

    /** A Gen1 (non-Nordic) bulb model, updated over the mesh link rather than by Nordic DFU. */
    private static final int MODEL = 57;
    /** A Nordic bulb model, updated by Nordic DFU from its bootloader. */
    private static final int NORDIC_MODEL = 65;

    @After
    public void close() {
        Home.closeAll();
    }

    @Test
    public void aBulbOnOldFirmwareTakesTheServersImageAndTheUpdateCompletes() throws Exception {
        // 64 bytes is a whole number of 16-byte blocks, four of them.
        updatesABulbOnOldFirmware(image(64, 400));
    }

    @Test
    public void anImageThatEndsInAPartBlockArrivesWhole() throws Exception {
        // 70 bytes fill four blocks and six bytes of a fifth, so the bulb receives 80 bytes.
        updatesABulbOnOldFirmware(image(70, 400));
    }

    private void updatesABulbOnOldFirmware(byte[] image) throws Exception {
        Home home = new Home();
        // The catalogue entry names the file by location, and the file is put under
        // /files/firmware/ with that same name.
        Home.catalogue("/assets/firmware", firmware(MODEL, 400, "bulb-" + MODEL + "-400.bin"));
        Home.put("/files/firmware/bulb-" + MODEL + "-400.bin", image);
        home.group(3, "Kitchen", MODEL, 5, "C0:FF:EE:00:00:01");
        BulbMeshStandIn.Bulb bulb = home.bulbs.bulb("C0:FF:EE:00:00:01");
        // Both the bulb and the app's record of device 5 start at 300, below the catalogue's 400,
        // so the device list offers the update.
        bulb.firmware = 300;
        home.logIn();
        ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(5).setCurrentFirmwareNumber(300);
        MoreActivity more = Home.more(Home.home());
        Home.connected();
        // The device list is opened only once the app reports 400 as the server's version for this
        // model.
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
        // The last block goes out whole, filled up after the image's end.
        byte[] received = bulb.firmwareImage.toByteArray();
        // Received length is rounded up to a multiple of 16: (70 + 15) / 16 * 16 = 80 and (64 +
        // 15) / 16 * 16 = 64. Fill bytes past the image are not checked.
        assertEquals((image.length + 15) / 16 * 16, received.length);
        assertArrayEquals(image, Arrays.copyOf(received, image.length));
        assertEquals(400, ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(5).getCurrentFirmwareNumber());
    }

    @Test
    public void aNordicBulbRestartsIntoItsBootloaderAndTakesTheServersDfuPackage() throws Exception {
        // 1000 bytes at version 410, wrapped in a DFU package rather than served as a bare image.
        byte[] image = image(1000, 410);
        Home home = new Home();
        Home.catalogue("/assets/firmware", firmware(NORDIC_MODEL, 410, "bulb-" + NORDIC_MODEL + "-410.zip"));
        Home.put("/files/firmware/bulb-" + NORDIC_MODEL + "-410.zip", dfuPackage(image, 410));
        home.group(3, "Kitchen", NORDIC_MODEL, 5, "C0:FF:EE:00:00:02");
        BulbMeshStandIn.Bulb bulb = home.bulbs.bulb("C0:FF:EE:00:00:02");
        bulb.firmware = 300;
        home.logIn();
        ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(5).setCurrentFirmwareNumber(300);
        MoreActivity more = Home.more(Home.home());
        Home.connected();
        Home.waitFor("the catalogue", () -> BulbManager.sharedInstance().getFirmwareVersionOnServerFor(NORDIC_MODEL) == 410);

        Home.row(more, more.getString(R.string.firmware_update)).performClick();
        FirmwareUpdateDeviceListActivity list = Home.next(more, FirmwareUpdateDeviceListActivity.class);
        Home.row(list, "Kitchen 5").findViewById(R.id.tv_update).performClick();
        FirmwareUpdatingActivity updating = Home.next(list, FirmwareUpdatingActivity.class);
        // The bulb restarts into its bootloader; the app starts DfuService for the address it advertises.
        AtomicReference<Intent> dfu = new AtomicReference<>();
        Home.waitFor("DfuService to be started", () -> {
            BleBulbs.idleFor(100);
            // getNextStartedService drains the queue of started services, keeping the last
            // DfuService intent seen. The loop ends when the queue is empty.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (DfuService.class.getName().equals(i.getComponent().getClassName())) dfu.set(i);
            }
            return dfu.get() != null;
        });
        // The intent must address the bulb's bootloader, not its normal address.
        assertEquals(bulb.bootloaderMac(), dfu.get().getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        // As the host would: the IntentService handles the intent on its own worker thread.
        ServiceController<DfuService> service = Robolectric.buildService(DfuService.class, dfu.get()).create().startCommand(0, 1);
        Home.waitFor("the update to complete", () -> {
            BleBulbs.idleFor(100);
            return updating.getString(R.string.upload_completed).equals(((TextView) updating.findViewById(R.id.tv_title)).getText().toString());
        });
        // The service is destroyed only after the screen reports completion.
        service.destroy();
        assertEquals(updating.getString(R.string.status_succ), ((TextView) updating.findViewById(R.id.tv_status)).getText().toString());
        // Unlike the Gen1 path, the received image must equal the package's image byte for byte,
        // with no fill.
        assertArrayEquals(image, bulb.firmwareImage.toByteArray());
        assertFalse(bulb.inBootloader);
        assertEquals(410, bulb.firmware);
        Home.connected();   // back from its bootloader as the bulb
        // After Home.connected the bulb must be connected again at its normal address.
        assertTrue(BleBulbs.current().isConnected("C0:FF:EE:00:00:02"));
        assertEquals(410, ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(5).getCurrentFirmwareNumber());
    }

    private static JsonObject firmware(int model, int version, String location) {
        JsonObject firmware = new JsonObject();
        // uid and version are strings built from the numbers; for example, model 65 at 410 gives
        // uid fw-65-410 and version "410".
        firmware.addProperty("uid", "fw-" + model + "-" + version);
        firmware.addProperty("assetType", "firmware");
        firmware.addProperty("firmwareType", "1");
        firmware.addProperty("targetModel", String.valueOf(model));
        firmware.addProperty("version", String.valueOf(version));
        firmware.addProperty("bucket", "firmware");
        firmware.addProperty("location", location);
        return firmware;
    }

    /**
     * A legacy DFU distribution package as nrfutil 0.5 makes one: manifest, application image and its
     * extended init packet (device type and revision any, application version, SoftDevice any, image CRC-16).
     */
    private static byte[] dfuPackage(byte[] image, int version) throws Exception {
        int crc = BulbMeshStandIn.crc16(image);
        // Two-byte fields go low byte first: version 410 (0x019A) is written as 0x9A, 0x01, and
        // the CRC the same way.
        byte[] init = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) version, (byte) (version >> 8), 0, 0,
                1, 0, (byte) 0xFE, (byte) 0xFF, (byte) crc, (byte) (crc >> 8)};
        String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the ZIP stream, finishing the archive before out's bytes are
        // taken.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("application.bin"));
            zip.write(image);
            zip.putNextEntry(new ZipEntry("application.dat"));
            zip.write(init);
        }
        return out.toByteArray();
    }

    /**
     * Android starts an app's process in "/", and the DFU library names each ZIP entry by its
     * canonical path from there less the leading "/"; this JVM runs in the project folder instead.
     */
    @Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
    public static class AndroidWorkingDirectory {
        @Implementation
        protected String validateFilename(String filename, String intendedDir) throws IOException {
            // Resolves against "/" rather than the JVM's working folder. For intendedDir "tmp" and
            // filename "a.bin", the path is /tmp/a.bin.
            String path = new File(new File("/", intendedDir), filename).getCanonicalPath();
            // A name such as "../a.bin" canonicalises outside the target folder and is refused
            // with IllegalStateException.
            if (!path.startsWith(new File("/", intendedDir).getCanonicalPath())) {
                throw new IllegalStateException("File is outside extraction target directory.");
            }
            // Dropping the leading "/" turns /tmp/a.bin into "tmp/a.bin", a path relative to the
            // working folder.
            return path.substring(1);
        }
    }

    /** A firmware file: image header (CRC, shadow CRC 0xFFFF, size, version) then data, size bytes in all. */
    private static byte[] image(int size, int version) {
        byte[] image = new byte[size];
        // Bytes from 12 on hold i * 7 truncated to a byte (byte 13 is 91, for example), so
        // neighbouring bytes differ. Bytes 5 to 7 and 10 to 11 stay 0.
        for (int i = 12; i < size; i++) image[i] = (byte) (i * 7);
        // The CRC field holds 0x1234 low byte first. Only size's low byte is written, at index 4,
        // and the version goes at 8 and 9, low byte first.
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
