/*
 * STAND-IN BULBS, not the product's firmware. A plain in-memory model of a few Bluetooth LE bulbs
 * and the mesh between them, so the SDK (VelnovexSDK/VelnovexBLEDevice/VelnovexPacking) and the
 * gateway stand-in have something to talk to. It answers API packets as VelnovexPacking builds
 * them ([network key 4][seq 1][command 1][fields], little endian) with the notification the SDK
 * parses ([command][status][payload size 2][payload]), relays group packets (injected through a
 * connected bulb, advertised by the phone or sent by the gateway) to the bulbs whose group, node
 * id or 0xFFFF matches, and keeps each bulb's state (on/off, colour, brightness, network key, node
 * id, group ids, schedules, clock, firmware image blocks, strip and controller set-up) for tests
 * to read. A Nordic bulb told to enter its bootloader advertises as it (Nordic's company id, its
 * MAC and the key it was given) and answers the legacy Nordic DFU protocol (control point, packet,
 * version 0.5: extended init packet with the image's CRC-16) until it activates the image it
 * received. No radio, no real mesh routing: every bulb hears every group packet. Robolectric's
 * Bluetooth is joined to it by src/test/java/com/velnovex/standin/BleBulbs.java.
 */
package com.velnovex.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BulbMeshStandIn {

    // Command codes (VelnovexApiCmdType) and statuses (VelnovexApiStatus) this stand-in acts on.
    static final int SET_COLOR = 0, SET_DEFAULT_COLOR = 1, BLINK = 2, TURN_ON = 4, TURN_OFF = 5, SET_DAILY_ALARM = 9,
            SET_CALENDAR_EVENT = 10, SET_NTH_DAY_EVENT = 11, SET_DATE_TIME = 12, GET_DATE_TIME = 13, DELETE_ALARM = 14,
            DELETE_ALL_ALARMS = 15, GET_BULB_COLOR = 16, CLEAR_ALL_USER_DATA = 20, SET_NODE_ID = 21, GET_NODE_ID = 22,
            ADD_GROUP_ID = 23, DEL_GROUP_ID = 24, GET_GROUP_IDS = 25, CLEAR_ALL_GROUP_IDS = 26, SET_NETWORK_KEY = 27,
            PROXY_MSG = 28, QUERY_ROUTING = 31, FTOA_PUSH_IMG_INFO = 32, FTOA_SEND_DATA_BLOCK = 33, SET_CANDLE_MODE = 35,
            SET_COLOR_SMOOTH = 37, GET_DEVICE_INFO = 40, TREE_MESH = 41, CONFIG = 65, DATA_CHUNK = 52, INJECT_ADV_PKT = 53,
            SET_COLOR_NEED_RESP = 54, COMMISSION_WITH_ID = 58, SET_BRIGHTNESS = 61, CHECK_REACHABLE = 64,
            NOTIF_RESP_BLOCK = 66, NOTIF_RESP_LAST = 67, GET_HARDWARE_TYPE = 70, GET_ALARM_DATA = 75,
            SET_SCHEDULE = 95, SET_WALA_SCHEDULE = 103, SET_ASTRO_SCHEDULE = 109, SET_CALENDER_ALARM = 111,
            SET_DEFAULT_SCHEDULE = 127, SET_ENABLE_FLAG = 133, LINUX_HOST_MSG = 96, SET_STREET_LIGHT_SCHEDULE = 157, SET_ASTRO_AC_PWM_SCHEDULE = 170;
    // Sub-commands of CONFIG (VelnovexConfigCmdType): [cmd type][parameters].
    static final int CONFIG_ENTER_BOOTLOADER = 2, CONFIG_CHANGE_LC_TYPE = 0x09, CONFIG_SET_STRIP = 0x40;
    static final int OK = 0, PROXY_OK = 1, INVALID_PARAMETER = 10, INCORRECT_NETWORK_KEY = 11, UNREACHABLE = 18,
            FTOA_CRC_OK = 24;
    static final int COMPANY_ID = 0xFACE, AD_MAC_ADDR = 1, AD_GROUP_ID = 0x50;
    // Legacy Nordic DFU: control point op codes, response statuses, the version characteristic's value.
    static final int NORDIC_COMPANY_ID = 0x59, DFU_START = 1, DFU_INIT = 2, DFU_RECEIVE = 3, DFU_VALIDATE = 4,
            DFU_ACTIVATE_AND_RESET = 5, DFU_RESET = 6, DFU_PRN_REQUEST = 8, DFU_RESPONSE = 0x10, DFU_PRN = 0x11;
    static final int DFU_SUCCESS = 1, DFU_INVALID_STATE = 2, DFU_NOT_SUPPORTED = 3, DFU_DATA_SIZE = 4, DFU_CRC_ERROR = 5,
            DFU_FAILED = 6, DFU_APPLICATION = 4;
    public static final int DFU_VERSION = 0x0005;

    /** One bulb. Fields are public so a test can read (and preset) them; the mesh locks itself around changes. */
    public static final class Bulb {
        public final String mac;          // "AA:BB:CC:DD:EE:FF", as BluetoothDevice.getAddress() gives it
        public volatile String name;
        public volatile int model = 65, firmware = 0x160, bootloader = 0x10, bleStack = 0x20, hardwareType = 1, rssi = -50;
        public volatile boolean on, commissioned;
        public volatile int networkKey, nodeId;
        public volatile int red, green, blue, white, brightness = 255;
        public final Set<Integer> groups = new LinkedHashSet<>();
        /** Schedule packets as received, by the index they carry; disabled indexes in disabledSchedules. */
        public final Map<Integer, byte[]> schedules = new LinkedHashMap<>();
        public final Set<Integer> disabledSchedules = new LinkedHashSet<>();
        public volatile long clockSeconds, clockSetAtMillis;   // 0 until SET_DATE_TIME
        public volatile long lastRtcCheck;
        public volatile int blinks;
        /** Strip set-up (CONFIG SET_STRIP): LED count, IC type and direction; controller output type (CONFIG CHANGE_LC_TYPE), -1 until set. */
        public volatile int stripLength, stripType, stripDirection, controllerType = -1;
        /** A multi-channel strip controller's (hardware type 29/30) set-up by 0-based channel: {LED count, IC type, direction}. */
        public final Map<Integer, int[]> stripChannels = new ConcurrentHashMap<>();
        /** Every API packet this bulb executed (direct, proxied or group), in order, and their command codes. */
        public final List<byte[]> packets = new CopyOnWriteArrayList<>();
        public final List<Integer> commands = new CopyOnWriteArrayList<>();
        /** Firmware image bytes written to the OAD characteristic, and the size announced by FTOA_PUSH_IMG_INFO. */
        public final ByteArrayOutputStream firmwareImage = new ByteArrayOutputStream();
        public volatile long firmwareExpected = -1;
        public volatile int oadWrites;
        /** In its DFU bootloader (after CONFIG_ENTER_BOOTLOADER) with the key it advertises; the init packet it took. */
        public volatile boolean inBootloader;
        public volatile int dfuKey;
        public final ByteArrayOutputStream initPacket = new ByteArrayOutputStream();
        private ByteArrayOutputStream chunks;
        private int dfuState, dfuPrn, dfuPackets;
        private boolean dfuValid;

        Bulb(String mac) {
            this.mac = mac.toUpperCase();
            String[] o = this.mac.split(":");
            this.name = "Nrdic" + o[3] + o[4] + o[5];
        }

        /** Presets the bulb as already commissioned into a network. */
        public Bulb commissioned(int networkKey, int nodeId, int... groupIds) {
            this.commissioned = true;
            this.networkKey = networkKey;
            this.nodeId = nodeId;
            for (int g : groupIds) groups.add(g);
            return this;
        }

        /** The bulb's clock in seconds since 1970, running from the last SET_DATE_TIME (system clock before one). */
        public long clock() {
            return clockSetAtMillis == 0 ? System.currentTimeMillis() / 1000
                    : clockSeconds + (System.currentTimeMillis() - clockSetAtMillis) / 1000;
        }

        /** The address the bootloader advertises under: the bulb's, last octet plus one. */
        public String bootloaderMac() {
            return mac.substring(0, 15) + String.format("%02X", (Integer.parseInt(mac.substring(15), 16) + 1) & 0xFF);
        }

        /** Address bytes in the SDK's order (last octet first), as VelnovexSDK keys its peripherals. */
        public byte[] sdkAddress() {
            String[] o = mac.split(":");
            byte[] b = new byte[6];
            for (int i = 0; i < 6; i++) b[5 - i] = (byte) Integer.parseInt(o[i], 16);
            return b;
        }

        @Override
        public String toString() {
            return mac + (on ? " on" : " off") + String.format(" rgbw=%d,%d,%d,%d bri=%d", red, green, blue, white, brightness)
                    + " groups=" + groups + " node=" + nodeId + (commissioned ? " key=" + Integer.toHexString(networkKey) : " new");
        }
    }

    private final List<Bulb> bulbs = new CopyOnWriteArrayList<>();

    public synchronized Bulb add(String mac) {
        Bulb b = bulb(mac);
        if (b != null) return b;
        b = new Bulb(mac);
        bulbs.add(b);
        return b;
    }

    public Bulb bulb(String mac) {
        for (Bulb b : bulbs) if (b.mac.equalsIgnoreCase(mac)) return b;
        return null;
    }

    public Bulb bulb(byte[] sdkAddress) {
        for (Bulb b : bulbs) if (Arrays.equals(b.sdkAddress(), sdkAddress)) return b;
        return null;
    }

    public List<Bulb> bulbs() {
        return bulbs;
    }

    /** Bulbs a group packet to this id reaches: all (0xFFFF), members of the group, or the node with that id. */
    public List<Bulb> reached(int target) {
        List<Bulb> out = new ArrayList<>();
        for (Bulb b : bulbs) if (b.commissioned && (target == 0xFFFF || b.groups.contains(target) || b.nodeId == target)) out.add(b);
        return out;
    }

    /** The scan record a bulb advertises: flags, manufacturer "hello" (0xFACE, MAC type) and 16-bit service data 0xF0C0. */
    public byte[] advertisement(Bulb b) {
        byte[] mac = b.sdkAddress();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(12); out.write(0xFF); le(out, COMPANY_ID, 2); out.write(AD_MAC_ADDR); out.write(b.commissioned ? 1 : 0);
        out.write(mac, 0, 6); out.write(b.model);
        out.write(15); out.write(0x16); le(out, 0xF0C0, 2); out.write(b.model); out.write(b.commissioned ? 1 : 0);
        out.write(mac, 0, 6); le(out, b.firmware, 2); le(out, b.commissioned ? (b.networkKey >>> 24) & 0xFF : 0xCC, 2);
        return out.toByteArray();
    }

    /** The bootloader's scan record: flags, manufacturer data of Nordic's id [app, bootloader, stack, model 2 each][MAC 6][key 4]. */
    public byte[] bootloaderAdvertisement(Bulb b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(21); out.write(0xFF); le(out, NORDIC_COMPANY_ID, 2); le(out, b.firmware, 2); le(out, b.bootloader, 2);
        le(out, b.bleStack, 2); le(out, b.model, 2); out.write(b.sdkAddress(), 0, 6); le(out, b.dfuKey, 4);
        return out.toByteArray();
    }

    /**
     * A write to the bootloader's DFU control point; returns its notifications. ACTIVATE_AND_RESET
     * (once the image validated) and RESET leave the bootloader: the bulb restarts as itself.
     */
    public synchronized List<byte[]> onDfuControl(Bulb b, byte[] p) {
        List<byte[]> out = new ArrayList<>();
        int op = p.length > 0 ? p[0] & 0xFF : 0;
        switch (op) {
            case DFU_START:
                // Only image type 4 (application) is taken here; any other type leaves a negative
                // state, so the size packet that follows is answered NOT_SUPPORTED. The legacy
                // Nordic DFU bootloader also accepts SoftDevice and bootloader images.
                b.dfuState = p.length > 1 && (p[1] & 0xFF) == DFU_APPLICATION ? DFU_START : -DFU_START;
                b.dfuValid = false; b.firmwareExpected = -1; b.firmwareImage.reset(); b.initPacket.reset();
                break;
            case DFU_INIT:
                if (p.length > 1 && p[1] == 0) { b.dfuState = DFU_INIT; b.initPacket.reset(); break; }
                b.dfuState = 0;
                byte[] init = b.initPacket.toByteArray();   // type 2, revision 2, app version 4, SD count 2, SDs 2 each, CRC 2
                boolean ok = b.firmwareExpected > 0 && init.length >= 12 && init.length == 12 + 2 * u16(init, 8);
                out.add(new byte[]{DFU_RESPONSE, DFU_INIT, (byte) (ok ? DFU_SUCCESS : DFU_FAILED)});
                break;
            case DFU_PRN_REQUEST: b.dfuPrn = u16(p, 1); break;
            case DFU_RECEIVE:
                if (b.firmwareExpected <= 0 || b.initPacket.size() == 0) {
                    out.add(new byte[]{DFU_RESPONSE, DFU_RECEIVE, DFU_INVALID_STATE});
                    break;
                }
                b.dfuState = DFU_RECEIVE; b.dfuPackets = 0;
                break;
            case DFU_VALIDATE: {
                byte[] i = b.initPacket.toByteArray(), image = b.firmwareImage.toByteArray();
                int status = image.length != b.firmwareExpected ? DFU_DATA_SIZE
                        : i.length < 2 || crc16(image) != u16(i, i.length - 2) ? DFU_CRC_ERROR : DFU_SUCCESS;
                b.dfuValid = status == DFU_SUCCESS;
                out.add(new byte[]{DFU_RESPONSE, DFU_VALIDATE, (byte) status});
                break;
            }
            case DFU_ACTIVATE_AND_RESET:
                if (!b.dfuValid) { out.add(new byte[]{DFU_RESPONSE, DFU_ACTIVATE_AND_RESET, DFU_INVALID_STATE}); break; }
                b.firmware = u32(b.initPacket.toByteArray(), 4);
                b.inBootloader = false; b.dfuState = 0;
                break;
            case DFU_RESET: b.inBootloader = false; b.dfuState = 0; break;
            default: out.add(new byte[]{DFU_RESPONSE, (byte) op, DFU_NOT_SUPPORTED});
        }
        return out;
    }

    /** A write to the bootloader's DFU packet characteristic: image sizes, init packet or image data, by state. */
    public synchronized List<byte[]> onDfuPacket(Bulb b, byte[] p) {
        List<byte[]> out = new ArrayList<>();
        if (Math.abs(b.dfuState) == DFU_START) {   // [SoftDevice size 4][bootloader size 4][application size 4]
            // The image sizes are accepted only when the SoftDevice and bootloader sizes are zero
            // and the application size is not. The legacy Nordic DFU bootloader also takes
            // non-zero SoftDevice and bootloader sizes.
            boolean app = b.dfuState > 0 && p.length == 12 && u32(p, 0) == 0 && u32(p, 4) == 0 && u32(p, 8) > 0;
            if (app) b.firmwareExpected = u32(p, 8) & 0xFFFFFFFFL;
            b.dfuState = 0;
            out.add(new byte[]{DFU_RESPONSE, DFU_START, (byte) (app ? DFU_SUCCESS : DFU_NOT_SUPPORTED)});
        } else if (b.dfuState == DFU_INIT) {
            b.initPacket.write(p, 0, p.length);
        } else if (b.dfuState == DFU_RECEIVE) {
            b.firmwareImage.write(p, 0, p.length);
            b.dfuPackets++;
            int size = b.firmwareImage.size();
            if (size >= b.firmwareExpected) {
                b.dfuState = 0;
                out.add(new byte[]{DFU_RESPONSE, DFU_RECEIVE, (byte) (size == b.firmwareExpected ? DFU_SUCCESS : DFU_DATA_SIZE)});
            } else if (b.dfuPrn > 0 && b.dfuPackets % b.dfuPrn == 0) {
                byte[] n = new byte[5];
                n[0] = DFU_PRN;
                System.arraycopy(leBytes(size, 4), 0, n, 1, 4);
                out.add(n);
            }
        }
        return out;
    }

    /** CRC-16-CCITT (initial 0xFFFF), as the legacy DFU init packet carries the image's. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte d : data) {
            crc ^= (d & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * An API packet written to a bulb's API characteristic; returns the notifications the bulb sends
     * back on that characteristic (one, or NOTIF_RESP blocks when longer than 20 bytes).
     */
    public synchronized List<byte[]> onApiWrite(Bulb b, byte[] p) {
        if (p.length < 6) return new ArrayList<>();
        int cmd = p[5] & 0xFF;
        if (cmd == DATA_CHUNK) {
            int total = u16(p, 6), offset = u16(p, 8);
            if (offset == 0 || b.chunks == null) b.chunks = new ByteArrayOutputStream();
            b.chunks.write(p, 10, Math.min(10, p.length - 10));
            if (offset + 10 < total) return new ArrayList<>();
            byte[] whole = Arrays.copyOf(b.chunks.toByteArray(), total);
            b.chunks = null;
            return onApiWrite(b, whole);
        }
        if (cmd == PROXY_MSG) return proxy(b, p);
        if (cmd == INJECT_ADV_PKT) {
            hearAdvertisement(Arrays.copyOfRange(p, 6, p.length), true);
            return notification(cmd, OK, new byte[0]);
        }
        byte[][] result = execute(b, p);
        return notification(cmd, result[0][0] & 0xFF, result[1]);
    }

    /** A write to the OAD (firmware) characteristic: [block number 2][data]. Answers CRC OK once the announced size is in. */
    public synchronized List<byte[]> onOadWrite(Bulb b, byte[] p) {
        List<byte[]> out = new ArrayList<>();
        b.oadWrites++;
        if (p.length > 2) b.firmwareImage.write(p, 2, p.length - 2);
        if (b.firmwareExpected >= 0 && b.firmwareImage.size() >= b.firmwareExpected) {
            out.add(new byte[]{(byte) FTOA_SEND_DATA_BLOCK, (byte) FTOA_CRC_OK, 0, 0});
            b.firmwareExpected = -1;
        }
        return out;
    }

    /**
     * A group packet heard over the air: an AD structure [len][0xFF][0xCE 0xFA][type 0x50][ttl][group 2][size][seq, command, fields]
     * when withOption, or the manufacturer data after the company id (the phone's own advertising) when not.
     */
    public synchronized void hearAdvertisement(byte[] ad, boolean withOption) {
        int i = withOption ? 4 : 0;
        if (withOption && (ad.length < 9 || (ad[1] & 0xFF) != 0xFF || u16(ad, 2) != COMPANY_ID)) return;
        if (ad.length < i + 5 || (ad[i] & 0xFF) != AD_GROUP_ID) return;
        int xorGroup = u16(ad, i + 2), size = ad[i + 4] & 0xFF;
        byte[] api = Arrays.copyOfRange(ad, i + 5, Math.min(ad.length, i + 5 + size));
        for (Bulb b : bulbs) {
            int target = xorGroup ^ ((b.networkKey >>> 16) & 0xFFFF);
            if (!reached(target).contains(b)) continue;
            byte[] p = new byte[4 + api.length];
            for (int k = 0; k < 4; k++) p[k] = (byte) (b.networkKey >>> (8 * k));
            System.arraycopy(api, 0, p, 4, api.length);
            execute(b, p);
        }
    }

    /** A raw API packet the gateway passes on (type 2 messages): group injections reach the mesh. */
    public synchronized void fromGateway(byte[] p) {
        if (p.length > 6 && (p[5] & 0xFF) == INJECT_ADV_PKT) hearAdvertisement(Arrays.copyOfRange(p, 6, p.length), true);
    }

    /** Applies a lighting action the gateway was told in JSON to the bulbs reached by id. */
    public synchronized void gatewayAction(String action, int id, String color, int brightness) {
        for (Bulb b : reached(id)) {
            if (action.endsWith("_ON")) b.on = true;
            else if (action.endsWith("_OFF")) b.on = false;
            else if (action.endsWith("SET_DEFAULT") || action.endsWith("SET_COLOR")) {
                int c = color == null || color.length() < 6 ? 0 : (int) Long.parseLong(color.substring(0, 6), 16);
                b.red = (c >> 16) & 0xFF; b.green = (c >> 8) & 0xFF; b.blue = c & 0xFF;
                b.white = color != null && color.length() >= 8 ? Integer.parseInt(color.substring(6, 8), 16) : 0;
                b.brightness = brightness;
                b.on = brightness > 0 && (b.red | b.green | b.blue | b.white) != 0;
            }
            b.commands.add(-1);
        }
    }

    /* ---------------------------------------------------------------- the bulb's command handling */

    /** Runs one API packet on one bulb; returns {{status}, payload}. */
    private byte[][] execute(Bulb b, byte[] p) {
        int cmd = p[5] & 0xFF;
        b.packets.add(p.clone());
        b.commands.add(cmd);
        byte[] none = new byte[0];
        boolean read = cmd == GET_DEVICE_INFO || cmd == GET_HARDWARE_TYPE || cmd == GET_DATE_TIME || cmd == GET_GROUP_IDS
                || cmd == GET_NODE_ID || cmd == GET_BULB_COLOR || cmd == GET_ALARM_DATA;
        if (b.commissioned && !read && cmd != CLEAR_ALL_USER_DATA && u32(p, 0) != b.networkKey) return status(INCORRECT_NETWORK_KEY, none);
        switch (cmd) {
            case SET_COLOR: case SET_DEFAULT_COLOR: case SET_CANDLE_MODE: case SET_COLOR_NEED_RESP: colour(b, p, 6); break;
            case SET_COLOR_SMOOTH: colour(b, p, 9); break;
            case BLINK: b.blinks++; break;
            case CONFIG:
                // ENTER_BOOTLOADER: [key 4], to the bootloader with the key its advert carries;
                // SET_STRIP: [length 2][board][IC type][direction], the board being the channel on a
                // multi-channel controller; CHANGE_LC_TYPE: [type]
                if ((p[6] & 0xFF) == CONFIG_ENTER_BOOTLOADER) {
                    b.dfuKey = u32(p, 7); b.inBootloader = true;
                } else if ((p[6] & 0xFF) == CONFIG_SET_STRIP && p.length > 11 && (b.hardwareType == 29 || b.hardwareType == 30)) {
                    b.stripChannels.put(p[9] & 0xFF, new int[]{u16(p, 7), p[10] & 0xFF, p[11] & 0xFF});
                } else if ((p[6] & 0xFF) == CONFIG_SET_STRIP && p.length > 11) {
                    b.stripLength = u16(p, 7); b.stripType = p[10] & 0xFF; b.stripDirection = p[11] & 0xFF;
                } else if ((p[6] & 0xFF) == CONFIG_CHANGE_LC_TYPE && p.length > 7) {
                    b.controllerType = p[7] & 0xFF;
                }
                break;
            case TURN_ON: b.on = true; break;
            case TURN_OFF: b.on = false; break;
            case SET_BRIGHTNESS: b.brightness = p[6] & 0xFF; b.on = b.brightness > 0; break;
            case SET_DATE_TIME: b.clockSeconds = u32(p, 6) & 0xFFFFFFFFL; b.clockSetAtMillis = System.currentTimeMillis(); break;
            case GET_DATE_TIME: return status(OK, leBytes(b.clock(), 4));
            case 107: b.lastRtcCheck = u32(p, 6) & 0xFFFFFFFFL; break;   // CHECK_RTC
            case COMMISSION_WITH_ID:
                b.commissioned = true; b.networkKey = u32(p, 6); b.nodeId = u16(p, 10);
                if (u16(p, 12) != 0) b.groups.add(u16(p, 12));
                break;
            case SET_NETWORK_KEY: b.commissioned = true; b.networkKey = u32(p, 6); break;
            case SET_NODE_ID: b.nodeId = u16(p, 6); break;
            case GET_NODE_ID: return status(OK, leBytes(b.nodeId, 2));
            case ADD_GROUP_ID: b.groups.add(u16(p, 6)); break;
            case DEL_GROUP_ID: b.groups.remove(u16(p, 6)); break;
            case CLEAR_ALL_GROUP_IDS: b.groups.clear(); break;
            case GET_GROUP_IDS: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int g : b.groups) le(out, g, 2);
                return status(OK, out.toByteArray());
            }
            case GET_DEVICE_INFO: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                le(out, b.firmware, 2); le(out, b.bootloader, 2); out.write(b.commissioned ? 1 : 0); out.write(b.model);
                le(out, 0, 2); le(out, b.bleStack, 2);
                return status(OK, out.toByteArray());
            }
            case GET_HARDWARE_TYPE: return status(OK, leBytes(b.hardwareType, 2));
            case GET_BULB_COLOR: return status(OK, new byte[]{(byte) b.red, (byte) b.green, (byte) b.blue, (byte) b.white, (byte) b.brightness});
            case CLEAR_ALL_USER_DATA:
                b.commissioned = false; b.networkKey = 0; b.nodeId = 0; b.groups.clear(); b.schedules.clear(); b.disabledSchedules.clear();
                break;
            case SET_SCHEDULE: case SET_STREET_LIGHT_SCHEDULE: case SET_ASTRO_AC_PWM_SCHEDULE: b.schedules.put(p[7] & 0xFF, p.clone()); break;
            case SET_DAILY_ALARM: case SET_CALENDAR_EVENT: case SET_NTH_DAY_EVENT: case SET_WALA_SCHEDULE: case SET_ASTRO_SCHEDULE:
            case SET_CALENDER_ALARM: case SET_DEFAULT_SCHEDULE: b.schedules.put(p[6] & 0xFF, p.clone()); break;
            case DELETE_ALARM:
                if (b.schedules.remove(p[6] & 0xFF) == null) return status(6, none);   // DEL_ALARM_FAIL_NOEXIST
                break;
            case DELETE_ALL_ALARMS: b.schedules.clear(); b.disabledSchedules.clear(); break;
            case SET_ENABLE_FLAG:
                if (p[7] != 0) b.disabledSchedules.remove(p[6] & 0xFF); else b.disabledSchedules.add(p[6] & 0xFF);
                break;
            case GET_ALARM_DATA: {
                byte[] s = b.schedules.get(p[6] & 0xFF);
                if (s == null || s.length < 24) return status(OK, new byte[]{(byte) 0xEF, (byte) 0xBE, (byte) 0xAD, (byte) 0xDE});
                // reserved 4, minute, hour, day, month, year (BCD), days of week, enabled
                return status(OK, new byte[]{0, 0, 0, 0, s[22], s[21], 0x01, 0x01, 0x26, s[23],
                        (byte) (b.disabledSchedules.contains(p[6] & 0xFF) ? 0 : 1)});
            }
            case FTOA_PUSH_IMG_INFO:
                b.firmwareExpected = u32(p, 6) & 0xFFFFFFFFL; b.firmwareImage.reset();
                return status(OK, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xCE, (byte) 0xFA, 30, 0, 0, 0});
            case CHECK_REACHABLE: return status(OK, new byte[]{0});
            case LINUX_HOST_MSG: return status(OK, new byte[]{p.length > 7 ? p[7] : 0, 0});   // gateway host: [app command, 0 = done]
            case TREE_MESH: case QUERY_ROUTING: return status(INVALID_PARAMETER, none);   // no tree mesh or routing table here
            default: break;
        }
        return status(OK, none);
    }

    private static void colour(Bulb b, byte[] p, int at) {
        if (p.length < at + 5) return;
        b.red = p[at] & 0xFF; b.green = p[at + 1] & 0xFF; b.blue = p[at + 2] & 0xFF; b.white = p[at + 3] & 0xFF;
        b.brightness = p[at + 4] & 0xFF;
        b.on = b.brightness > 0 && (b.red | b.green | b.blue | b.white) != 0;
    }

    /**
     * PROXY_MSG: [header 6][ttl][address count][data length 2][addresses 6 each][API packet]. Runs the packet on each
     * addressed bulb and answers through the proxy with [28][PROXY_OK][responder 6][size 2][command, status or read data].
     */
    private List<byte[]> proxy(Bulb via, byte[] p) {
        List<byte[]> out = new ArrayList<>();
        int count = p.length > 7 ? p[7] & 0xFF : 0, at = 10 + 6 * count;
        if (at > p.length) return out;
        byte[] api = Arrays.copyOfRange(p, at, p.length);
        for (int k = 0; k < count; k++) {
            byte[] addr = Arrays.copyOfRange(p, 10 + 6 * k, 16 + 6 * k);
            Bulb target = bulb(addr);
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(PROXY_MSG);
            if (target == null || api.length < 6) {
                r.write(UNREACHABLE); r.write(via.sdkAddress(), 0, 6); r.write(addr, 0, 6);
                out.add(r.toByteArray());
                continue;
            }
            byte[][] res = execute(target, api);
            byte[] body = new byte[1 + Math.max(1, res[1].length)];
            body[0] = api[5];
            if (res[1].length > 0) System.arraycopy(res[1], 0, body, 1, res[1].length); else body[1] = res[0][0];
            r.write(PROXY_OK); r.write(addr, 0, 6); le(r, body.length, 2); r.write(body, 0, body.length);
            out.addAll(split(r.toByteArray()));
        }
        return out;
    }

    private static byte[][] status(int status, byte[] payload) {
        return new byte[][]{{(byte) status}, payload};
    }

    private static List<byte[]> notification(int cmd, int status, byte[] payload) {
        byte[] n = new byte[4 + payload.length];
        n[0] = (byte) cmd; n[1] = (byte) status; n[2] = (byte) payload.length; n[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, n, 4, payload.length);
        return split(n);
    }

    /** Notifications longer than 20 bytes go as NOTIF_RESP_BLOCK/LAST chunks of 16, which the SDK joins again. */
    private static List<byte[]> split(byte[] n) {
        List<byte[]> out = new ArrayList<>();
        if (n.length <= 20) { out.add(n); return out; }
        for (int i = 0; i < n.length; i += 16) {
            int len = Math.min(16, n.length - i);
            byte[] c = new byte[4 + len];
            c[0] = (byte) (i + 16 >= n.length ? NOTIF_RESP_LAST : NOTIF_RESP_BLOCK); c[2] = (byte) len;
            System.arraycopy(n, i, c, 4, len);
            out.add(c);
        }
        return out;
    }

    static int u16(byte[] b, int i) {
        return i + 1 < b.length ? (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 : 0;
    }

    static int u32(byte[] b, int i) {
        return i + 3 < b.length ? u16(b, i) | u16(b, i + 2) << 16 : 0;
    }

    private static void le(ByteArrayOutputStream out, long v, int n) {
        for (int i = 0; i < n; i++) out.write((int) (v >>> (8 * i)) & 0xFF);
    }

    private static byte[] leBytes(long v, int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, v, n);
        return out.toByteArray();
    }
}
