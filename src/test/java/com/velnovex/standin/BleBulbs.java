/*
 * TEST HELPER for the STAND-IN BULBS (stubs/com/velnovex/standin/BulbMeshStandIn.java): puts them
 * into Robolectric's Bluetooth so the app's own SDK finds, connects to and commands them. Each bulb
 * is a BluetoothDevice (LE, named like a bulb) whose scan record is the bulb's advertisement; a
 * connectGatt on it gets the API service F000F0C0-0451-4000-B000-000000000000 with the API
 * characteristic F000F0C1-... (write, notify, CCCD) and the OAD characteristic F000FFC2-... (write
 * without response, notify). Writes are answered by BulbMeshStandIn; GATT callbacks are posted to
 * the main looper as a real stack posts them (so tests idle the looper: BleBulbs.idle()).
 * A bulb in its DFU bootloader advertises from its own address (BulbMeshStandIn.Bulb.bootloaderMac)
 * instead; a connectGatt there gets Nordic's legacy DFU service 00001530-1212-EFDE-1523-785FEABCD123
 * (control point with CCCD, packet, version), answered by BulbMeshStandIn; the version is read
 * through the Gatt shadow, which tests updating a bootloader add to their @Config.
 *
 * Use in a Robolectric test:
 *   @Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})   // optional, see below
 *   BleBulbs bulbs = BleBulbs.install();               // enables the adapter, grants permissions, resets the SDK singletons
 *   BulbMeshStandIn.Bulb b = bulbs.add("C0:FF:EE:00:00:01").commissioned(0x12340000, 5, 3);
 *   ... app code scans / connects / sends ...; BleBulbs.idle();
 *   assertTrue(b.on); assertEquals(Set.of(3), b.groups);
 * With the Scanner shadow every scan the SDK starts hears the bulbs at once; without it call
 * bulbs.advertise() after the SDK has started scanning. The Advertiser shadow lets the bulbs hear
 * the phone's own advertising (the SDK's "BWFb" group commands when no bulb is connected).
 */
package com.velnovex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BleBulbs {

    public static final UUID SERVICE = UUID.fromString("F000F0C0-0451-4000-B000-000000000000");
    public static final UUID API_CHAR = UUID.fromString("F000F0C1-0451-4000-B000-000000000000");
    public static final UUID OAD_CHAR = UUID.fromString("F000FFC2-0451-4000-B000-000000000000");
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, added to each
     * notifying characteristic so the SDK can write it to enable notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    public static final UUID DFU_PACKET = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    public static final UUID DFU_VERSION = UUID.fromString("00001534-1212-EFDE-1523-785FEABCD123");

    /**
     * Static and volatile so the shadow classes, which Robolectric creates on its own, can reach
     * the last installed instance from any thread; each install() replaces it.
     */
    private static volatile BleBulbs current;

    public final BulbMeshStandIn mesh;
    private final BluetoothAdapter adapter;
    /**
     * Every GATT callback and every answer is posted here, so nothing reaches the SDK until the
     * test idles the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One device per address, created once, so each address's name, type and connect interceptor
     * are set only on first use.
     */
    private final Map<String, BluetoothDevice> devices = new ConcurrentHashMap<>();
    /**
     * Keyed by the link's address; isConnected and dropLink upper-case their argument, so they
     * find a link only when the stored address is upper-case too.
     */
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    private BleBulbs(BulbMeshStandIn mesh) {
        this.mesh = mesh;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Installs a new mesh into this test's Bluetooth. */
    public static BleBulbs install() {
        return install(new BulbMeshStandIn());
    }

    /** Installs the given mesh (share it with a GatewayStandIn so both reach the same bulbs). */
    public static BleBulbs install(BulbMeshStandIn mesh) {
        // Grants the Bluetooth and location permissions so the SDK's permission checks pass under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Runs before the new instance is built, so timers left by an earlier test cannot reach
        // this test's Bluetooth.
        resetSdkSingletons();
        BleBulbs bulbs = new BleBulbs(mesh);
        shadowOf(bulbs.adapter).setEnabled(true);
        // Published last, so the shadows only ever see an instance whose adapter is already
        // enabled.
        current = bulbs;
        return bulbs;
    }

    public static BleBulbs current() {
        return current;
    }

    /** Adds a bulb (or returns the one with this address); it is heard by scans from now on. */
    public BulbMeshStandIn.Bulb add(String mac) {
        BulbMeshStandIn.Bulb bulb = mesh.add(mac);
        // Creates or reuses the bulb's normal device so that scans and connectGatt can find it.
        device(bulb);
        return bulb;
    }

    public BulbMeshStandIn.Bulb bulb(String mac) {
        return mesh.bulb(mac);
    }

    /** True while the SDK holds an open GATT link to this bulb. */
    public boolean isConnected(String mac) {
        Link link = links.get(mac.toUpperCase());
        // A link counts only while the shadow reports it connected and not closed; a dropped link
        // is no longer in the map at all.
        return link != null && shadowOf(link.gatt).isConnected() && !shadowOf(link.gatt).isClosed();
    }

    /** The bulb drops its link (power cut, out of range). */
    public void dropLink(String mac) {
        // Removed before the disconnection is reported, so notify() on the old link stops
        // delivering, and that link's own onConnectionStateChange finds nothing left to remove.
        Link link = links.remove(mac.toUpperCase());
        if (link != null) shadowOf(link.gatt).notifyDisconnection(link.address);
    }

    /** Delivers every bulb's current advertisement to the scans running now (ScanCallback and LeScanCallback). */
    public void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can return null, for example when the adapter is off; legacy
        // LeScanCallbacks are still served below.
        if (scanner != null) {
            // Iterates over a copy, because a callback that stops its scan in response would
            // change the shadow's list during the loop.
            for (ScanCallback cb : new ArrayList<>(((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getScanCallbacks())) deliver(cb);
        }
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Legacy callbacks get the raw advertisement bytes, while ScanCallbacks get them
            // parsed into a ScanRecord, each from the device matching the bulb's current mode.
            for (BulbMeshStandIn.Bulb b : mesh.bulbs()) cb.onLeScan(device(b, b.inBootloader), b.rssi, record(b));
        }
    }

    /** Runs what is due on the main looper (GATT callbacks, the SDK's posted connects and retries). */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Advances the main looper's clock, running what falls due (the SDK's delayed work). */
    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void deliver(ScanCallback cb) {
        for (BulbMeshStandIn.Bulb b : mesh.bulbs()) {
            // One result per bulb, from its bootloader device while it is in the bootloader,
            // stamped with the current elapsed time.
            ScanResult result = new ScanResult(device(b, b.inBootloader), ScanRecord.parseFromBytes(record(b)), b.rssi,
                    SystemClock.elapsedRealtimeNanos());
            // Delivered at once on the calling thread; only the Scanner shadow posts its delivery.
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private BluetoothDevice device(BulbMeshStandIn.Bulb bulb) {
        return device(bulb, false);
    }

    /** The bulb's device, or its bootloader's (own address, named "iDfu" and the address's last octets). */
    private BluetoothDevice device(BulbMeshStandIn.Bulb bulb, boolean bootloader) {
        // The key is the bulb's address or its bootloader address, so one bulb can have two
        // devices, each with its own fixed mode.
        return devices.computeIfAbsent(bootloader ? bulb.bootloaderMac() : bulb.mac, mac -> {
            BluetoothDevice d = adapter.getRemoteDevice(mac);
            // The bootloader name drops the colons and keeps everything after the first six hex
            // digits, so "AA:BB:CC:DD:EE:FF" becomes "iDfuDDEEFF". The bulb's name is taken once,
            // when the device is created.
            shadowOf(d).setName(bootloader ? "iDfu" + mac.replace(":", "").substring(6) : bulb.name);
            shadowOf(d).setType(BluetoothDevice.DEVICE_TYPE_LE);
            // Every connectGatt on this device is routed to connect(), with the mode fixed when
            // the device was created.
            shadowOf(d).setGattConnectionInterceptor(gatt -> connect(bulb, gatt, bootloader));
            return d;
        });
    }

    private byte[] record(BulbMeshStandIn.Bulb b) {
        return b.inBootloader ? mesh.bootloaderAdvertisement(b) : mesh.advertisement(b);
    }

    /** connectGatt reached a bulb (or its bootloader): it offers its service and the link comes up, if it runs now. */
    private void connect(BulbMeshStandIn.Bulb bulb, BluetoothGatt gatt, boolean bootloader) {
        // For example, connecting to bulb.mac while the bulb sits in its bootloader gets no
        // service and no connection, and the gatt stays unconnected.
        if (bootloader != bulb.inBootloader) return;   // nothing answers at that address now
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Keeps the SDK's callback inside the Link, then puts the Link in its place, so every
        // shadow event passes through the Link.
        Link link = new Link(bulb, gatt, shadow.getGattCallback(), bootloader);
        shadow.setGattCallback(link);
        shadow.addDiscoverableService(link.service);
        for (BluetoothGattCharacteristic c : link.service.getCharacteristics()) {
            // Lets the shadow accept the SDK's request to enable notifications on the
            // characteristics that notify (API, OAD, DFU control).
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) shadow.allowCharacteristicNotification(c);
        }
        // Registered before the connection is reported, so a later link at the same address
        // replaces this one in the map.
        links.put(link.address, link);
        shadow.notifyConnection(link.address);
    }

    /** Sits between the shadow gatt and the SDK's callback: posts each callback and answers writes. */
    private final class Link extends BluetoothGattCallback {
        final BulbMeshStandIn.Bulb bulb;
        final BluetoothGatt gatt;
        /**
         * The callback the SDK passed to connectGatt; every event ends up here, on the main
         * looper.
         */
        final BluetoothGattCallback sdk;
        final boolean bootloader;
        final String address;
        final BluetoothGattService service;
        /**
         * All five characteristics are built for every link, but the constructor adds only the
         * current mode's to the service.
         */
        final BluetoothGattCharacteristic api = new BluetoothGattCharacteristic(API_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic oad = new BluetoothGattCharacteristic(OAD_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(DFU_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(DFU_PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(DFU_VERSION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

        Link(BulbMeshStandIn.Bulb bulb, BluetoothGatt gatt, BluetoothGattCallback sdk, boolean bootloader) {
            this.bulb = bulb;
            this.gatt = gatt;
            this.sdk = sdk;
            this.bootloader = bootloader;
            this.address = bootloader ? bulb.bootloaderMac() : bulb.mac;
            if (bootloader) {
                service = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                // In the bootloader only the control point gets a CCCD, since the packet and
                // version characteristics do not notify.
                control.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(control);
                service.addCharacteristic(packet);
                service.addCharacteristic(version);
            } else {
                service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                api.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                oad.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(api);
                service.addCharacteristic(oad);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            // The two-argument remove leaves the map alone when a newer link already holds this
            // address.
            if (state == BluetoothProfile.STATE_DISCONNECTED) links.remove(address, this);
            main.post(() -> sdk.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> sdk.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> sdk.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The value is copied now, because the characteristic object is shared and a later
            // write could overwrite it before the posted runnable runs.
            byte[] data = c.getValue() == null ? new byte[0] : c.getValue().clone();
            UUID to = c.getUuid();
            main.post(() -> {
                sdk.onCharacteristicWrite(g, c, status);
                // Dispatches on the characteristic's UUID: OAD, API, DFU control, and any other
                // UUID is treated as a DFU packet.
                List<byte[]> answers = OAD_CHAR.equals(to) ? mesh.onOadWrite(bulb, data) : API_CHAR.equals(to) ? mesh.onApiWrite(bulb, data)
                        : DFU_CONTROL.equals(to) ? mesh.onDfuControl(bulb, data) : mesh.onDfuPacket(bulb, data);
                // Answers come back on the OAD characteristic for OAD writes, on the control point
                // in the bootloader (packet writes included), and on the API characteristic
                // otherwise.
                BluetoothGattCharacteristic on = OAD_CHAR.equals(to) ? oad : bootloader ? control : api;
                // Each answer is posted separately after the write callback, so the SDK sees the
                // write complete before any notification.
                for (byte[] answer : answers) main.post(() -> notify(on, answer));
                // Posted after the answers, so they arrive first; the link then drops because the
                // bulb has left its bootloader.
                if (bootloader && !bulb.inBootloader) main.post(() -> dropLink(address));   // reset: it restarts as the bulb
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The value the SDK reads is whatever the characteristic holds; for the DFU version
            // that comes from the Gatt shadow.
            main.post(() -> sdk.onCharacteristicRead(g, c, status));
        }

        private void notify(BluetoothGattCharacteristic c, byte[] value) {
            // Ignores answers for a link that was dropped or replaced in the meantime.
            if (links.get(address) != this) return;
            c.setValue(value);
            // Called directly because notify() already runs from a posted runnable on the main
            // looper.
            sdk.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            // Reports the bulb's current rssi field instead of the value the shadow passed in.
            main.post(() -> sdk.onReadRemoteRssi(g, bulb.rssi, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> sdk.onMtuChanged(g, mtu, status));
        }
    }

    /**
     * The app's SDK keeps its devices, queues and adapter in statics that outlive one test's
     * Robolectric environment; this forgets them so the next sharedManager() starts afresh.
     */
    public static void resetSdkSingletons() {
        Class<?> ble;
        try {
            // Reflection keeps this test helper independent of whether the SDK classes are
            // compiled in.
            ble = Class.forName("com.velnovex.sdk.VelnovexBLEDevice");
        } catch (ClassNotFoundException notBuilt) {
            return;   // the SDK is not in this build: nothing to forget
        }
        try {
            Class<?> sdk = Class.forName("com.velnovex.sdk.VelnovexSDK");
            // The forgotten SDK's timers (a pending connect's timeout, service discovery, heartbeat,
            // write callback) run on threads of their own and reach the next test's Bluetooth through
            // sharedManager(): an earlier test's connect timeout dropped the next test's link to a
            // bulb at the same address. A phone's one SDK ends with its process, timers and all.
            Object old = get(sdk, "instance");
            if (old != null) {
                Field peripherals = sdk.getDeclaredField("velnoVexPeripheralArray");
                peripherals.setAccessible(true);
                // A copy of the SDK's peripheral list, plus the SDK instance and the BLE manager,
                // so each one's timers are cancelled.
                List<Object> owners = new ArrayList<>((List<?>) peripherals.get(old));
                owners.add(old);
                owners.add(get(ble, "sharedManager"));
                for (Object owner : owners) stopTimers(owner);
            }
            set(ble, "sharedManager", null);
            ((Map<?, ?>) get(ble, "mBLEDevidList")).clear();
            ((Queue<?>) get(ble, "pendingGattDiscoverQueue")).clear();
            ((Queue<?>) get(ble, "pendingConnectQueue")).clear();
            set(ble, "usingGlobalWriteRequestQueue", true);
            set(ble, "last_velnovex", null);
            set(ble, "bleWriteBlockCount", 0);
            set(sdk, "instance", null);
            set(Class.forName("com.velnovex.sdk.VelnovexFTOA"), "sharedManager", null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails loudly instead of letting a test run against stale
            // SDK state.
            throw new IllegalStateException("the SDK's singletons are not where BleBulbs expects them", e);
        }
    }

    /** Cancels each java.util.Timer the object holds in a field of its own. */
    private static void stopTimers(Object owner) throws ReflectiveOperationException {
        // The BLE sharedManager may already be null, so null owners are skipped.
        if (owner == null) return;
        // Looks only at fields declared on the object's own class, not inherited ones; the exact
        // type check also skips Timer subclasses.
        for (Field f : owner.getClass().getDeclaredFields()) {
            if (f.getType() != Timer.class) continue;
            f.setAccessible(true);
            Timer timer = (Timer) f.get(owner);
            if (timer != null) timer.cancel();
        }
    }

    private static Object get(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The receiver is null, so this is for static fields only; set() below works the same way.
        return f.get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Optional shadow: every scan the SDK starts hears the bulbs' advertisements right away (posted). */
    @Implements(value = BluetoothLeScanner.class, minSdk = 21)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Override
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            BleBulbs bulbs = current;
            // The current instance is read once; results are posted so they arrive after startScan
            // returns.
            if (bulbs != null) bulbs.main.post(() -> {
                // Checked when the post runs, so a scan stopped before the looper idles hears
                // nothing.
                if (getScanCallbacks().contains(callback)) bulbs.deliver(callback);
            });
        }
    }

    /** Optional shadow: a read of a bootloader's DFU version characteristic gets its value (the shadow reads only a value already set). */
    @Implements(value = BluetoothGatt.class, minSdk = 18)
    public static class Gatt extends ShadowBluetoothGatt {
        @Override
        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
            // Sets BulbMeshStandIn.DFU_VERSION as two bytes, low byte first, before the shadow
            // reads the value.
            if (DFU_VERSION.equals(c.getUuid())) c.setValue(new byte[]{(byte) BulbMeshStandIn.DFU_VERSION, (byte) (BulbMeshStandIn.DFU_VERSION >> 8)});
            return super.readCharacteristic(c);
        }
    }

    /** Optional shadow: the bulbs hear what the phone advertises under company id 0xFACE (group commands). */
    @Implements(value = BluetoothLeAdvertiser.class, minSdk = 26)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        @Override
        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            BleBulbs bulbs = current;
            // Takes the manufacturer-specific data under BulbMeshStandIn.COMPANY_ID; when the data
            // is null or has none, payload is null.
            byte[] payload = data == null ? null : data.getManufacturerSpecificData().get(BulbMeshStandIn.COMPANY_ID);
            // The base shadow has already recorded the advertising, so it is tracked even when no
            // BleBulbs is installed.
            if (bulbs == null) return;
            if (payload != null) bulbs.mesh.hearAdvertisement(payload, false);
            // Success is posted, so the SDK hears it only when the main looper is idled, as it
            // would be on a device.
            if (callback != null) bulbs.main.post(() -> callback.onStartSuccess(settings));
        }
    }
}
