/*
 * Packs color, effect, schedule, configuration and gateway commands into byte arrays: each public
 * builder fills one javolution Struct, whose field order is the byte layout, and copies its buffer
 * out with extracByteArrayFromByteBuffer. Most layouts extend gatt_api_base, so a network key, a
 * sequence number and a command byte come before each body. Schedule builders turn a local hour
 * and minute into GMT with convertToGMTHourMinute, then into BCD with bin2bcd. Gateway builders
 * nest length-prefixed string arguments in a sub message inside a host message and cut trailing
 * zeros with trimArray. convertInterval and convertToGMTHourMinute return shared static holders,
 * so each result must be read before the next call.
 */
package com.velnovex.sdk;

import co.velnovex.logger.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javolution.io.Struct;

/**
 * Holds only nested layouts, static builders and two static result holders; no code here creates a
 * VelnovexPacking instance.
 */
public class VelnovexPacking {

    /**
     * Shared prefix of most request layouts. Javolution places fields in declaration order, so
     * each subclass's own fields come after these three. The byte-array constructor passes
     * existing bytes to velnoVex_base instead of starting from an empty struct, and
     * gatt_velnovex_general_t offers the same constructor.
     */
    protected static class gatt_api_base extends VelnovexDef.velnoVex_base {
        /**
         * No builder in this class sets this field, so it is sent as zero; removeAPINetworkKey
         * strips a prefix of the same four-byte width.
         */
        public Struct.Unsigned32 network_key = new Struct.Unsigned32();
        /**
         * Among layouts built on this class, only the two VelnovexStripSetColorLength overloads
         * write it; every other builder sends zero here.
         */
        public Struct.Unsigned8 seq_num = new Struct.Unsigned8();
        /**
         * Javolution's Enum8 stores the chosen constant as its position in
         * VelnovexApiCmdType.values(), in one byte, so the order of that enum decides the byte on
         * the wire.
         */
        public Struct.Enum8<VelnovexApiCmdType> message_type = new Struct.Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());

        public gatt_api_base() { super(); }

        public gatt_api_base(byte[] bytearray) { super(bytearray); }
    }

    /**
     * Layout with no body beyond the header. Builders whose command needs no parameters use it,
     * such as getDateTime, getDeviceInfo, deleteAllAlarm and manufacturerReset.
     */
    protected static class gatt_velnovex_general_t extends gatt_api_base {

        public gatt_velnovex_general_t() { super(); }

        public gatt_velnovex_general_t(byte[] bytearray) { super(bytearray); }
    }

    /**
     * Body for checkRtc: one 32-bit count of seconds since 1970, read from the system clock.
     */
    protected static class gatt_velnovex_check_rtc_t extends gatt_api_base {
        public Struct.Unsigned32 unix_time = new Struct.Unsigned32();
    }

    /**
     * Body for checkSchedule: an alarm index byte followed by an action index byte.
     */
    private static class gatt_velnovex_check_schedule_t extends gatt_api_base {
        public Struct.Unsigned8 alarmIdx = new Struct.Unsigned8();
        public Struct.Unsigned8 actionIdx = new Struct.Unsigned8();
    }

    /**
     * Circadian schedule layout filled by setWalaCircadianScheduleWithType. It holds a packed
     * 16-bit index word, a BCD start time already shifted to GMT, a days byte, and five 3-byte
     * groups that each carry two 12-bit time slots.
     */
    public static class gatt_velnovex_set_circadian_schedule_t extends gatt_api_base {

        /**
         * Bit 15 is the start-or-stop flag, bits 10-14 the new alarm index, bits 5-9 the alarm
         * index and bits 0-4 the slot count.
         */
        Struct.Unsigned16 indexes_and_segments = new Struct.Unsigned16();
        /**
         * Hour and minute hold BCD values that bin2bcd produces after the GMT shift, not plain
         * binary.
         */
        Struct.Unsigned8 start_time_hrs = new Struct.Unsigned8();
        Struct.Unsigned8 start_time_mis = new Struct.Unsigned8();
        Struct.Unsigned8 days_of_week = new Struct.Unsigned8();

        /**
         * Each 3-byte group holds six nibbles: color, brightness and time of the first slot, then
         * color, brightness and time of the second.
         */
        Struct.Unsigned8[] color_schdule_seg_1_2 = array(new Struct.Unsigned8[3]);
        Struct.Unsigned8[] color_schdule_seg_3_4 = array(new Struct.Unsigned8[3]);
        Struct.Unsigned8[] color_schdule_seg_5_6 = array(new Struct.Unsigned8[3]);
        Struct.Unsigned8[] color_schdule_seg_7_8 = array(new Struct.Unsigned8[3]);
        Struct.Unsigned8[]color_schdule_seg_9_10 = array(new Struct.Unsigned8[3]);

    }


    /**
     * Body shared by setDefaultColor, setCandleModeWithColor and setColorWithResp; the three build
     * identical bodies and differ only in message_type.
     */
    protected static class gatt_velnovex_set_color_t extends gatt_api_base {
        /**
         * inner() places this struct inline, so its bytes sit between the header and color_type;
         * the builders always clear its Reserved byte.
         */
        public VelnovexColorInternal new_color = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));
        /**
         * Every builder in this class sets DEFAULT_COLOR_DAY here; as with the other Enum8 fields,
         * the byte is the constant's position in values().
         */
        public Struct.Enum8<VelnovexDefaultColorType> color_type = new Struct.Enum8<VelnovexDefaultColorType>(VelnovexDefaultColorType.values());

        public gatt_velnovex_set_color_t() {}
    }

    /**
     * Single brightness byte after the header, used by setBrightness.
     */
    protected static class gatt_velnovex_set_brigtness_t extends gatt_api_base {
        public Struct.Unsigned8 brigtness = new Struct.Unsigned8();

        public gatt_velnovex_set_brigtness_t() {}
    }

    /**
     * Single color index byte after the header, used by setPredefineColor.
     */
    protected static class gatt_velnovex_set_color_index_t extends gatt_api_base {
        public Struct.Unsigned8 color_index = new Struct.Unsigned8();

        public gatt_velnovex_set_color_index_t() {}
    }

    /**
     * The 4-bit fields are javolution bit fields. color_index shares a byte with effect_index, and
     * sustain_time_in_100ms shares one with transit_time_in_100ms; repeat_times keeps a full byte
     * between them.
     */
    protected static class gatt_velnovex_set_color_index_with_effect_t extends gatt_api_base {
        /**
         * Holds 0 to 15. setPredefineColorWithEffect masks its input with 0x0F so a larger index
         * cannot spill into effect_index.
         */
        public Struct.Unsigned8 color_index = new Struct.Unsigned8(4);
        public Struct.Unsigned8 effect_index = new Struct.Unsigned8(4);
        public Struct.Unsigned8 repeat_times = new Struct.Unsigned8();
        /**
         * Also holds 0 to 15, in the units its name gives; the builder masks the input down to the
         * low nibble.
         */
        public Struct.Unsigned8 sustain_time_in_100ms = new Struct.Unsigned8(4);
        public Struct.Unsigned8 transit_time_in_100ms = new Struct.Unsigned8(4);

        public gatt_velnovex_set_color_index_with_effect_t() {}
    }

    /**
     * Smooth color change. time and unit come from convertInterval, so time counts the chosen unit
     * rather than always milliseconds. The action delay follows the color as one byte.
     */
    protected static class gatt_velnovex_set_color_smooth_t extends gatt_api_base {
        public Struct.Unsigned16 time = new Struct.Unsigned16();
        /**
         * The unit byte is a TimeUnit position, running from 0 for milliseconds to 5 for weeks as
         * convertInterval uses them.
         */
        public Struct.Enum8<TimeUnit> unit = new Struct.Enum8<TimeUnit>(TimeUnit.values());
        public VelnovexColorInternal new_color = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));
        public Struct.Unsigned8 action_delay_in_second = new Struct.Unsigned8();

        public gatt_velnovex_set_color_smooth_t() {}
    }

    /**
     * Strip effect layout: an effect id, a 16-bit speed, beat and segment bytes, a color count and
     * four inline RGB colors.
     */
    protected static class gatt_velnovex_strip_effect_w_count extends gatt_api_base {
        public Struct.Unsigned8 effect_id = new Struct.Unsigned8();
        public Struct.Unsigned16 speed_ms = new Struct.Unsigned16();
        public Struct.Unsigned8 beet_frequency = new Struct.Unsigned8();
        public Struct.Unsigned8 color_segment_length = new Struct.Unsigned8();
        public Struct.Unsigned8 led_color_count = new Struct.Unsigned8();
        /**
         * Always four led_color_t entries whatever led_color_count says, so the struct size does
         * not change with the count.
         */
        VelnovexStripDef.led_color_t[] colors = array(new VelnovexStripDef.led_color_t[4]);

        public gatt_velnovex_strip_effect_w_count() {}
    }

    /**
     * Blink body. Unlike gatt_velnovex_set_color_smooth_t, the time, the unit and the repeat count
     * all come before the color.
     */
    protected static class gatt_velnovex_blink_t extends gatt_api_base {
        public Struct.Unsigned16 time = new Struct.Unsigned16();
        public Struct.Enum8<TimeUnit> unit = new Struct.Enum8<TimeUnit>(TimeUnit.values());
        /**
         * One byte, so blinkWithColor's repeat_time keeps only its low 8 bits after the short cast
         * and 8-bit store.
         */
        public Struct.Unsigned8 repeat_times = new Struct.Unsigned8();
        public VelnovexColorInternal new_color = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));

        public gatt_velnovex_blink_t() {}
    }

    /**
     * Body for setDateTimeSameAsiOS: one 32-bit seconds count, which that method may move back by
     * an hour.
     */
    protected static class gatt_velnovex_set_data_time_t extends gatt_api_base {
        public Struct.Unsigned32 unix_time = new Struct.Unsigned32();

        public gatt_velnovex_set_data_time_t() {}
    }

    /**
     * Header of a color pattern. setColorPattern writes array_size internal_color_scheme records
     * right after it in the returned array, outside the struct itself.
     */
    protected static class gatt_velnovex_set_scene_t extends gatt_api_base {
        /**
         * Set to this header's size plus all record bytes, so it equals the length of the whole
         * returned array, network key included.
         */
        public Struct.Unsigned16 payload_size = new Struct.Unsigned16();
        public Struct.Unsigned8 scene_idx = new Struct.Unsigned8();
        /**
         * Number of scheme records appended after the header.
         */
        public Struct.Unsigned8 array_size = new Struct.Unsigned8();
        public Struct.Unsigned8 repeatable = new Struct.Unsigned8();
        public Struct.Unsigned8 next_idx = new Struct.Unsigned8();
        /**
         * 1 when the caller passes startNow as true, otherwise 0.
         */
        public Struct.Unsigned8 start_now = new Struct.Unsigned8();

        public gatt_velnovex_set_scene_t() {}
    }

    /**
     * Schedule layout built on velnoVex_base that declares gatt_api_base's three header fields
     * itself. After them come start and end actions, a scene index, a color, alarm fields, a
     * duration and a BCD GMT time. setScheduleWithType and both strip effect builders fill it.
     */
    protected static class gatt_velnovex_set_schedule_t extends VelnovexDef.velnoVex_base {
        // Header space ahead of seq_num, left unset by the packing functions
        Struct.Unsigned32 network_key = new Struct.Unsigned32();
        /**
         * Set to 0xFF by each of the three builders that use this layout.
         */
        public Struct.Unsigned8 seq_num = new Struct.Unsigned8();
        public Struct.Enum8<VelnovexApiCmdType> message_type = new Struct.Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());
        /**
         * Stored as the constant's position in ScheduleBroadcastActionType, so the order of that
         * enum decides the byte.
         */
        public Struct.Enum8<ScheduleBroadcastActionType> start_action_type = new Struct.Enum8<ScheduleBroadcastActionType>(ScheduleBroadcastActionType.values());
        public Struct.Unsigned8 start_action_idx = new Struct.Unsigned8();
        public Struct.Enum8<ScheduleBroadcastActionType> end_action_type = new Struct.Enum8<ScheduleBroadcastActionType>(ScheduleBroadcastActionType.values());
        public Struct.Unsigned8 scene_idx = new Struct.Unsigned8();
        /**
         * Holds an RGBW color for plain schedules. The strip effect builders write packed speed,
         * effect and color codes into its six fields instead.
         */
        public VelnovexColorInternal pattern_color = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));
        /**
         * Every builder of this layout writes alarm_type: setScheduleWithType writes zero, the
         * strip builders the caller's trigger type.
         */
        public Struct.Unsigned8 alarm_type = new Struct.Unsigned8();
        public Struct.Unsigned8 alarm_idx = new Struct.Unsigned8();
        public Struct.Enum8<TimeUnit> time_unit = new Struct.Enum8<TimeUnit>(TimeUnit.values());
        /**
         * 16-bit duration in the unit given by time_unit. The builders always choose seconds, and
         * a duration of zero makes them send no end action.
         */
        public Struct.Unsigned16 duration = new Struct.Unsigned16();
        /**
         * hour and minute carry the BCD of the GMT time, for example 0x05 and 0x45 for 05:45.
         */
        public Struct.Unsigned8 hour = new Struct.Unsigned8();
        public Struct.Unsigned8 minute = new Struct.Unsigned8();
        /**
         * Copied unchanged from the caller; this class applies no bit layout to it.
         */
        public Struct.Unsigned8 days_in_week = new Struct.Unsigned8();

        public gatt_velnovex_set_schedule_t() {}
    }

    /**
     * Single scene index byte after the header, used by startColorPattern.
     */
    protected static class gatt_velnovex_start_scene_t extends gatt_api_base {
        public Struct.Unsigned8 scene_idx = new Struct.Unsigned8();

        public gatt_velnovex_start_scene_t() {}
    }

    /**
     * Alarm index byte after the header, used by deleteAlarm.
     */
    protected static class gatt_velnovex_del_alarm_t extends gatt_api_base {
        public Struct.Unsigned8 alarmIdx = new Struct.Unsigned8();

        public gatt_velnovex_del_alarm_t() {}
    }

    /**
     * One 16-bit group id, shared by setGroupID and delGroupID.
     */
    protected static class gatt_velnovex_assign_group_id_t extends gatt_api_base {
        public Struct.Unsigned16 new_group_id = new Struct.Unsigned16();

        public gatt_velnovex_assign_group_id_t() {}
    }

    protected static class gatt_velnovex_ftoa_img_info_t extends gatt_api_base {
        public VelnovexSDK.img_hdr_short_t img_info = inner(new VelnovexSDK.img_hdr_short_t());

        public gatt_velnovex_ftoa_img_info_t() {}
    }

    /**
     * Commissioning body: a new 32-bit network key, then the node id, then the group id.
     */
    protected static class gatt_velnovex_commission_with_id_t extends gatt_api_base {
        public Struct.Unsigned32 new_network_key = new Struct.Unsigned32();
        public Struct.Unsigned16 node_id = new Struct.Unsigned16();
        public Struct.Unsigned16 group_id = new Struct.Unsigned16();

        public gatt_velnovex_commission_with_id_t() {}
    }

    /**
     * Single hop count byte; heartBeat always sends 1.
     */
    protected static class gatt_velnovex_heart_beat_t extends gatt_api_base {
        public Struct.Unsigned8 hops_from_controller = new Struct.Unsigned8();

        public gatt_velnovex_heart_beat_t() {}
    }

    /**
     * Fixed header of a proxy message. apiProxyByMAC appends six bytes per address and then the
     * payload right after it, outside the struct.
     */
    protected static class gatt_velnovex_proxy_msg_t extends gatt_api_base {
        /**
         * apiProxyByMAC writes 0x2F for payloads of at most 17 bytes and 0x0F for longer ones; the
         * low nibble is 0x0F in both cases.
         */
        public Struct.Unsigned8 service_type_ttl = new Struct.Unsigned8();
        /**
         * Number of six-byte address slots that follow the header.
         */
        public Struct.Unsigned8 addr_amount = new Struct.Unsigned8();
        /**
         * Address bytes plus payload bytes, that is, everything after the header.
         */
        public Struct.Unsigned16 proxy_data_len = new Struct.Unsigned16();

        public gatt_velnovex_proxy_msg_t() {}
    }

    /**
     * Fixed six address bytes and eight payload bytes; shorter inputs leave zeros at the end of
     * each.
     */
    protected static class gatt_velnovex_tree_mesh_proxy_msg_t extends gatt_api_base {
        public Struct.Unsigned8[] dst_mac_address = array(new Struct.Unsigned8[6]);
        public Struct.Unsigned8[] payload = array(new Struct.Unsigned8[8]);

        public gatt_velnovex_tree_mesh_proxy_msg_t() {}
    }

    /**
     * Two 16-bit seconds values after the header; turnOn and the no-argument turnOff send both as
     * zero.
     */
    protected static class gatt_velnovex_turnonoff_t extends gatt_api_base {
        public Struct.Unsigned16 turn_onoff_after_delay_in_second = new Struct.Unsigned16();
        public Struct.Unsigned16 turn_onoff_transit_period_in_second = new Struct.Unsigned16();

        public gatt_velnovex_turnonoff_t() {}
    }

    /**
     * Generic config layout. cmd_type picks a VelnovexConfigCmdType, and parameter carries up to
     * five bytes whose meaning depends on that choice.
     */
    protected static class gatt_velnovex_config_t extends gatt_api_base {
        public Struct.Unsigned8 cmd_type = new Struct.Unsigned8();
        /**
         * Always five bytes on the wire; builders that need fewer leave the rest at zero.
         */
        public Struct.Unsigned8[] parameter = array(new Struct.Unsigned8[5]);

        public gatt_velnovex_config_t() {}
    }

    /**
     * Multi-channel strip config. parameter holds two bytes per channel, so at most eight channels
     * fit.
     */
    protected static class gatt_velnovex_strip_multichannel_config_t extends gatt_api_base {
        Struct.Unsigned8 config_cmd = new Struct.Unsigned8();
        Struct.Unsigned8[] parameter = array(new Struct.Unsigned8[16]);

        gatt_velnovex_strip_multichannel_config_t() {}
    }

    /**
     * Strip length body: interface index, an end-inversion flag and a 16-bit length. Both
     * VelnovexStripSetColorLength overloads set the flag to 1.
     */
    protected static class gatt_velnovex_strip_color_len_t extends gatt_api_base {

        public Struct.Unsigned8 interface_idx = new Struct.Unsigned8();
        public Struct.Unsigned8 invert_color_at_ends = new Struct.Unsigned8();
        public Struct.Unsigned16 length = new Struct.Unsigned16();

        public gatt_velnovex_strip_color_len_t() {}
    }

    /**
     * Envelope for gateway host messages: msg carries a serialized
     * gatt_velnovex_linux_host_sub_msg_t, and msg_len holds its used length. The no-argument
     * constructor reserves 201 msg bytes. The int constructor sizes msg exactly, which is how
     * checkInternetOnGateway and setGatewayPairingInfo use it.
     */
    protected static class gatt_velnovex_linux_host_msg_t extends VelnovexDef.velnoVex_base {
        // Header space ahead of message_type, left unset by the packing functions
        Struct.Unsigned32 network_key = new Struct.Unsigned32();
        Struct.Unsigned8 seq_num = new Struct.Unsigned8();
        public Struct.Enum8<VelnovexApiCmdType> message_type = new Struct.Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());
        /**
         * One byte holding the body length that each gateway builder computes.
         */
        public Struct.Unsigned8 msg_len = new Struct.Unsigned8();
        /**
         * Declared without an initializer. array() inside a constructor still runs after the field
         * initializers, so msg is laid out after msg_len.
         */
        public Struct.Unsigned8[] msg;

        gatt_velnovex_linux_host_msg_t() {
            msg = array(new Struct.Unsigned8[200 + 1]);
        }

        gatt_velnovex_linux_host_msg_t(int size) {
            msg = array(new Struct.Unsigned8[size]);
        }
    }

    /**
     * Sub message carried inside msg: a command byte, an argument count, then the arguments back
     * to back, each a length byte followed by that many bytes.
     */
    protected static class gatt_velnovex_linux_host_sub_msg_t extends VelnovexDef.velnoVex_base {
        public Struct.Unsigned8 app_cmd_type = new Struct.Unsigned8();
        /**
         * Count of argument blocks in args, set to match how many each builder writes.
         */
        public Struct.Unsigned8 no_agrs = new Struct.Unsigned8();
        /**
         * Default capacity is 156 bytes. The gateway builders copy every argument block into it,
         * so all the blocks together must fit, or indexing goes past the array.
         */
        public Struct.Unsigned8[] args;

        gatt_velnovex_linux_host_sub_msg_t() {
            args = array(new Struct.Unsigned8[155+1]);
        }

        gatt_velnovex_linux_host_sub_msg_t(int size) {
            args = array(new Struct.Unsigned8[size]);
        }
    }

    /**
     * One length-prefixed argument. Builders copy arg_len + 1 bytes of its buffer, which are the
     * length byte and exactly the filled characters. The default constructor reserves 71
     * characters; the int constructor reserves exactly the string length.
     */
    protected static class gatt_velnovex_linux_host_sub_msg_arg_t extends VelnovexDef.velnoVex_base {
        public Struct.Unsigned8 arg_len = new Struct.Unsigned8();
        public Struct.Unsigned8[] arg;

        gatt_velnovex_linux_host_sub_msg_arg_t() {
            arg = array(new Struct.Unsigned8[70+1]);
        }

        gatt_velnovex_linux_host_sub_msg_arg_t(int size) {
            arg = array(new Struct.Unsigned8[size]);
        }
    }

    /**
     * Reads a gateway reply from received bytes as a command type byte followed by a result byte.
     */
    protected static class gatt_velnovex_linux_host_response_t extends VelnovexDef.velnoVex_base {

        public gatt_velnovex_linux_host_response_t(byte[] bytearray) {
            super(bytearray);
        }
        public Struct.Unsigned8 APP_CMD_TYPE = new Struct.Unsigned8();
        public Struct.Unsigned8 api_response = new Struct.Unsigned8();
    }

    /**
     * Data chunk body: the total size, this chunk's 16-bit offset within it, and ten payload
     * bytes.
     */
    protected static class gatt_velnovex_data_chunk_t extends gatt_api_base {
        public Struct.Unsigned16 total_byte_size = new Struct.Unsigned16();
        public Struct.Unsigned16 byte_offset = new Struct.Unsigned16();
        public Struct.Unsigned8[] payload = array(new Struct.Unsigned8[10]);

        public gatt_velnovex_data_chunk_t() {}
    }

    /**
     * Alarm index byte for getAlarmData.
     */
    protected static class gatt_velnovex_read_alarm_t extends gatt_api_base {
        public Struct.Unsigned8 alarm_idx = new Struct.Unsigned8();
    }

    /**
     * Raw advertisement bytes; injectAdvertisementPacket stores a packet here only when it fits
     * these 31 slots.
     */
    protected static class gatt_velnovex_inject_adv_t extends gatt_api_base {
        public Struct.Unsigned8[] payload = array(new Struct.Unsigned8[31]);

        public gatt_velnovex_inject_adv_t() {}
    }

    /**
     * Color preview body: an effect id byte, a preview time byte and a color. checkColorPreview
     * sends it with effect_id 0 under the same EFFECT_PREVIEW command that
     * gatt_velnovex_effect_preview uses.
     */
    protected static class gatt_velnovex_color_preview extends gatt_api_base{

        Struct.Unsigned8 effect_id = new Struct.Unsigned8();
        Struct.Unsigned8 preview_time = new Struct.Unsigned8();
        VelnovexColorInternal new_color = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));
    }

    /**
     * Effect preview body. After the effect id and preview time it matches
     * gatt_velnovex_strip_effect_w_count field for field, including the four inline colors.
     */
    protected static class gatt_velnovex_effect_preview extends gatt_api_base {

        Struct.Unsigned8 effect_id = new Struct.Unsigned8();
        Struct.Unsigned8 preview_time = new Struct.Unsigned8();
        Struct.Unsigned16 speed_ms = new Struct.Unsigned16();
        Struct.Unsigned8 beet_frequency = new Struct.Unsigned8();
        Struct.Unsigned8 color_segment_length = new Struct.Unsigned8();
        Struct.Unsigned8 led_color_count = new Struct.Unsigned8();
        VelnovexStripDef.led_color_t[] colors = array(new VelnovexStripDef.led_color_t[4]);
    }

    /**
     * Sensor calibration body from sendCaliSensorDetails: two setting bytes, two 16-bit PPFD
     * values and a dimming mode byte.
     */
    protected static class gatt_velnovex_set_sensor_enable_t extends gatt_api_base {

        Struct.Unsigned8 sensor_enable = new Struct.Unsigned8();
        Struct.Unsigned8 sample_rate = new Struct.Unsigned8();
        Struct.Unsigned16 threshold_ppfd = new Struct.Unsigned16();
        Struct.Unsigned16 supplied_ppfd = new Struct.Unsigned16();
        Struct.Unsigned8 dimming_mode = new Struct.Unsigned8();

    }

    /**
     * Daylight sensor body from setWalaSensorConfig: two setting bytes, three 16-bit values and a
     * percentage byte.
     */
    protected static class gatt_velnovex_daylight_sensor_config_t extends gatt_api_base {

        Struct.Unsigned8 is_sensor_active = new Struct.Unsigned8();
        Struct.Unsigned8 operation_mode = new Struct.Unsigned8();
        Struct.Unsigned16 threshold_lux = new Struct.Unsigned16();
        Struct.Unsigned16 hold_time = new Struct.Unsigned16();
        Struct.Unsigned16 update_rate = new Struct.Unsigned16();
        Struct.Unsigned8 percentage_change = new Struct.Unsigned8();

    }

    /**
     * Index byte followed by six inline RGB colors; addCustomColorForEffect fills as many as its
     * list holds.
     */
    protected static class gatt_velnovex_effect_custom_color_t extends gatt_api_base{

        Struct.Unsigned8 index = new Struct.Unsigned8();
        VelnovexStripDef.led_color_t[] colors = array(new VelnovexStripDef.led_color_t[6]);
    }

    /**
     * Astro schedule layout with the same header and action fields as
     * gatt_velnovex_set_schedule_t. In place of scene_idx and pattern_color it has schedule_type,
     * a signed offset and four pad bytes. setNewAstroSchedule fills it.
     */
    protected static class gatt_velnovex_set_new_astro_schedule_t extends VelnovexDef.velnoVex_base {
        // Header space ahead of message_type, left unset by the packing functions
        Struct.Unsigned32 network_key = new Struct.Unsigned32();
        Struct.Unsigned8 seq_num = new Struct.Unsigned8();
        public Struct.Enum8<VelnovexApiCmdType> message_type = new  Struct.Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());
        public Struct.Enum8<ScheduleBroadcastActionType> start_action_type =  new  Struct.Enum8<ScheduleBroadcastActionType>(ScheduleBroadcastActionType.values()); //Astro Action type like astro on/ astro off
        public Struct.Unsigned8 start_action_idx = new Struct.Unsigned8();
        public Struct.Enum8<ScheduleBroadcastActionType> end_action_type =  new Struct.Enum8<ScheduleBroadcastActionType>(ScheduleBroadcastActionType.values());
        /**
         * Copied from setNewAstroSchedule's schedule_type argument as one byte.
         */
        Struct.Unsigned8 schedule_type = new Struct.Unsigned8();
        /**
         * Signed 16-bit second offset, so values from -32768 to 32767 seconds fit.
         */
        Struct.Signed16 delta_sec = new Struct.Signed16();


        /**
         * No builder writes these bytes, so they are always sent as zero.
         */
        Struct.Unsigned8[] reserved_bpad = array(new Struct.Unsigned8[4]);
        public Struct.Unsigned8 alarm_type = new Struct.Unsigned8();
        public Struct.Unsigned8 alarm_idx = new Struct.Unsigned8();
        public Struct.Enum8<TimeUnit> time_unit = new Struct.Enum8<TimeUnit>(TimeUnit.values());
        public Struct.Unsigned16 duration = new Struct.Unsigned16();
        public Struct.Unsigned8 hour = new Struct.Unsigned8();
        public Struct.Unsigned8 minute = new Struct.Unsigned8();
        public Struct.Unsigned8 days_in_week = new Struct.Unsigned8();

        public gatt_velnovex_set_new_astro_schedule_t() {}
    }

    /**
     * Astro metadata filled by setAstroLatLng. Latitude and longitude are each split into an
     * integer part and a fraction, followed by the year, a signed 16-bit timezone and a DST flag.
     */
    public static class gatt_velnovex_astro_time_w_lat_long_t extends gatt_api_base {
        Struct.Signed16 latitude1 = new Struct.Signed16();   //this and component below forms full latitude and longitude with resolution 4 digits
        /**
         * Absolute fraction times 10000, unsigned; the coordinate's sign is carried only by
         * latitude1.
         */
        Struct.Unsigned16 latitude2 = new Struct.Unsigned16();
        Struct.Signed16 longitude1 = new Struct.Signed16();
        /**
         * Same split as latitude2, applied to longitude.
         */
        Struct.Unsigned16 longitude2 = new Struct.Unsigned16();
        Struct.Unsigned16 year = new Struct.Unsigned16();
        Struct.Signed16 timezone = new Struct.Signed16();
        Struct.Unsigned8 DST = new Struct.Unsigned8();


    }

    /**
     * Astro schedule body filled by setAstroSchedule: explicit start and end epoch values, a
     * signed offset and a BCD GMT time.
     */
    protected static class gatt_velnovex_astro_schedule_t extends gatt_api_base {
        Struct.Unsigned8 action_id = new Struct.Unsigned8();
        Struct.Unsigned8 action_type = new Struct.Unsigned8();
        Struct.Unsigned8 schedule_type = new Struct.Unsigned8();
        Struct.Unsigned8 daysofweek = new Struct.Unsigned8();
        Struct.Unsigned32 start_day_u_time = new Struct.Unsigned32();
        Struct.Unsigned32 end_day_u_time = new Struct.Unsigned32();
        /**
         * Signed 16-bit offset placed after the two 32-bit times.
         */
        Struct.Signed16 delta_sec = new Struct.Signed16();
        Struct.Unsigned8 hour = new Struct.Unsigned8();
        Struct.Unsigned8 minute = new Struct.Unsigned8();
    }

    /**
     * Calendar alarm body: action id, start and end epoch values, a max year byte, and a flag that
     * is 1 when the default timezone offset is positive.
     */
    protected static class gatt_velnovex_calender_alarm_t extends gatt_api_base {
        Struct.Unsigned8 action_id = new Struct.Unsigned8();
        Struct.Unsigned32 start_day_u_time = new Struct.Unsigned32();
        Struct.Unsigned32 end_day_u_time = new Struct.Unsigned32();
        Struct.Unsigned8 max_year = new Struct.Unsigned8();
        Struct.Unsigned8 is_tzone_g_gmt = new Struct.Unsigned8();
    }

    /**
     * Special effect body with five inline colors. The fields are declared after the constructor
     * but are still laid out in declaration order, because their initializers run before the
     * constructor body.
     */
    public static class gatt_velnovex_special_effect_para_t extends gatt_api_base {

        public gatt_velnovex_special_effect_para_t(){
            super();
        }
        Struct.Unsigned8 effect_id = new Struct.Unsigned8();
        Struct.Unsigned16 speed = new Struct.Unsigned16();
        Struct.Unsigned8 color_count = new Struct.Unsigned8();
        VelnovexStripDef.led_color_t[] colors = array(new VelnovexStripDef.led_color_t[5]);
    }

    /**
     * Enable flag for one action index, used by enableDisableSchedule.
     */
    public static class gatt_velnovex_enable_cfg_t extends gatt_api_base {
        Struct.Unsigned8 action_idx = new Struct.Unsigned8();
        Struct.Unsigned8 enable = new Struct.Unsigned8();
    }


    /**
     * Like gatt_velnovex_set_new_astro_schedule_t, except that its first pad byte carries
     * street_light_brightness, leaving three pad bytes. setStreetLightSchedule and
     * setAcPwmSchedule both fill it.
     */
    protected static class gatt_velnovex_set_street_light_schedule_t extends VelnovexDef.velnoVex_base {
        // Header space ahead of message_type, left unset by the packing functions
        Struct.Unsigned32 network_key = new Struct.Unsigned32();
        Struct.Unsigned8 seq_num = new Struct.Unsigned8();
        public Struct.Enum8<VelnovexApiCmdType> message_type = new Struct.Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());
        public Struct.Enum8<ScheduleBroadcastActionType> start_action_type = new Struct.Enum8<ScheduleBroadcastActionType>(ScheduleBroadcastActionType.values()); //Astro Action type like astro on/ astro off
        public Struct.Unsigned8 start_action_idx = new Struct.Unsigned8();
        public Struct.Enum8<ScheduleBroadcastActionType> end_action_type = new Struct.Enum8<ScheduleBroadcastActionType>(ScheduleBroadcastActionType.values());
        Struct.Unsigned8 schedule_type = new Struct.Unsigned8();
        Struct.Signed16 delta_sec = new Struct.Signed16();
        /**
         * Written only for the brightness action; for astro on and astro off it stays zero.
         */
        Struct.Unsigned8 street_light_brightness = new Struct.Unsigned8();
        Struct.Unsigned8[] reserved_bpad = array(new Struct.Unsigned8[3]);
        public Struct.Unsigned8 alarm_type = new Struct.Unsigned8();
        public Struct.Unsigned8 alarm_idx = new Struct.Unsigned8();
        public Struct.Enum8<TimeUnit> time_unit = new Struct.Enum8<TimeUnit>(TimeUnit.values());
        public Struct.Unsigned16 duration = new Struct.Unsigned16();
        public Struct.Unsigned8 hour = new Struct.Unsigned8();
        public Struct.Unsigned8 minute = new Struct.Unsigned8();
        public Struct.Unsigned8 days_in_week = new Struct.Unsigned8();

        public gatt_velnovex_set_street_light_schedule_t() {}
    }

    /**
     * One disable flag byte, 1 to disable, from enableDisableStreetLightDevice.
     */
    protected static class gatt_velnovex_set_slc_device_sts_t extends gatt_api_base {
        Struct.Unsigned8 is_slc_dev_disable = new Struct.Unsigned8();

        gatt_velnovex_set_slc_device_sts_t() {}
    }

    /**
     * One threshold byte from setStreetLightSensorThreshold.
     */
    protected static class gatt_velnovex_set_als_threshold_t extends gatt_api_base {
        Struct.Unsigned8 set_threshold = new Struct.Unsigned8();

        gatt_velnovex_set_als_threshold_t() {}
    }

    ///Helper Functions
    static byte bin2bcd(byte value) {
        // Turns 0-99 into two BCD digits, adding 6 more for every ten: 23 becomes 23 + 2 * 6 = 35,
        // which is 0x23. Every hour and minute in the schedule builders passes through here after
        // the GMT conversion. Values above 99 do not give valid BCD.
        return (byte)(value + (value / 10 * 6));
    }

    /**
     * Reads a power status reply from received bytes: a status byte, a count byte and a 32-bit
     * time.
     */
    protected static class pwr_status_t extends VelnovexDef.velnoVex_base {

        public pwr_status_t(byte[] bytearray) {
            super(bytearray);
        }

        Struct.Unsigned8 pwr_status = new Struct.Unsigned8();
        Struct.Unsigned8 count = new Struct.Unsigned8();
        Struct.Unsigned32 status_time = new Struct.Unsigned32();
    }

    /**
     * Two-byte hour and minute holder. convertToGMTHourMinute refills the single shared gmtResult
     * instead of creating a new one.
     */
    protected static class GMT_TIME extends VelnovexDef.velnoVex_base {
         public Struct.Unsigned8 gmt_hour = new Struct.Unsigned8();
         public Struct.Unsigned8 gmt_minute = new Struct.Unsigned8();

         public GMT_TIME() {}
    }

    /**
     * Copies capacity bytes from the start of the buffer, ignoring position and limit; the
     * struct's buffer may be direct, with no backing array. The result is a separate array, so later
     * changes to the struct do not reach it.
     */
    public static byte[] extracByteArrayFromByteBuffer(ByteBuffer buffer) {

        // Working on a duplicate leaves the struct's own position and limit untouched, because
        // clear() resets only the copy.
        byte[] tmp = new byte[buffer.capacity()];

        ((ByteBuffer) buffer.duplicate().clear()).get(tmp);

        return tmp;
    }


    /**
     * Returns a new array without the first five bytes. An input of five bytes or fewer gives
     * null, not an empty array, so callers must check for null.
     */
    public static byte[] removeAPICommonHeader(byte[] bytes) {

        byte[] buff = null;
        int fullMsgLen = 5;

        int blen = bytes.length;

        if (blen > fullMsgLen) {
            buff = new byte[blen - fullMsgLen];
            System.arraycopy(bytes, fullMsgLen, buff, 0, blen - fullMsgLen);
        }

        return buff;
    }

    /**
     * Same as removeAPICommonHeader with a four-byte prefix: a 10-byte input gives its last six
     * bytes, and an input of four bytes or fewer gives null.
     */
    public static byte[] removeAPINetworkKey(byte[] bytes) {

        byte[] buff = null;

        int fullMsgLen = 4;
        int blen = bytes.length;

        if (blen > fullMsgLen) {
            buff = new byte[blen - fullMsgLen];
            System.arraycopy(bytes, fullMsgLen, buff, 0, blen - fullMsgLen);
        }

        return buff;
    }

    /** Build Message PACKET */
    public static byte[] buildAdvGroupPackMulti(byte[] advMultiPack, int packed_cmd_size, int todo_seq_num){

        // Wraps already packed commands in a multi-group advertisement and returns only the header
        // plus the bytes actually used. advMultiPack must fit the struct's payload array, because
        // the copy loop indexes it directly.
        VelnovexDef.velnoVex_adv_api_multi_group_t adv_multi_pack = new VelnovexDef.velnoVex_adv_api_multi_group_t();

        adv_multi_pack.velnovex_id.set(0xFACE);  // Company ID
        adv_multi_pack.msg_type.set((short)VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_PROXY_API_GROUP_PACKMULTI.getValue()); //Message Type
        // Count supplied by the caller, written as given and not checked against advMultiPack.
        adv_multi_pack.packed_cmd_size.set((short)packed_cmd_size); //Packet Size

        for(int i = 0; i < advMultiPack.length ; i++){
            adv_multi_pack.payload[i].set((short)advMultiPack[i]);
        }

        todo_seq_num &= 0x0F; // Limit to lower 4 bits only
        adv_multi_pack.ttl_seq_num.set((short)(todo_seq_num + 0x40));


        //Feed the Generated Packet Data into  Byte Array
        int packetLen = adv_multi_pack.getNonPayLoadSize() + advMultiPack.length;

        // getNonPayLoadSize() plus the real payload length drops the unused tail of the fixed
        // payload array.
        byte[] packet = new byte[packetLen];

        // The struct is serialized only after every field is set, so the copy already holds the
        // sequence byte.
        final byte[] byteBufAdvMultiGroup = extracByteArrayFromByteBuffer(adv_multi_pack.getByteBuffer());
        System.arraycopy(byteBufAdvMultiGroup, 0, packet, 0, packetLen);

        return packet;
    }

    /**
     * This function prepares a packet to be sent as manufacturer specific data
     */
    public static byte[] buildBLEAdvManufacturerOption(byte[] payload){
        // Returns a full 31-byte advertisement element: a length byte, the 0xFF type byte and up
        // to 29 payload bytes, zero-filled after them. A 10-byte payload gives [11, 0xFF, ten
        // bytes, nineteen zeros]. Bytes past the 29th are dropped, and the length byte then reads
        // 30.
        byte[] resultPayload = new byte[31];
        byte payloadLenToSend = (payload.length > 29) ? 29 : (byte) payload.length; //+1 for Data type, +1 for packet length
        resultPayload[0] = (byte) (payloadLenToSend + 1); //+1 for the Mfg specific data type
        resultPayload[1] = (byte) 0xFF; //Mfg specific data type
        // Copies only payloadLenToSend bytes, so the result stays at 31 bytes whatever the input
        // length.
        for(int i = 0; i < payloadLenToSend; i++) resultPayload[i + 2] = payload[i];
        return resultPayload;
    }

    /**
     * Prefixes a raw packet with a gatt_api_base header carrying INJECT_ADV_PKT; the result is
     * always the header size plus the packet length. Packets longer than the 31-slot payload field
     * skip that field and are appended from a DynamicPayload instead, so nothing is cut off.
     */
    static  public byte[] injectAdvertisementPacket(byte[] packet){
        gatt_velnovex_inject_adv_t msg = new gatt_velnovex_inject_adv_t();

        if(packet.length > msg.payload.length){
            msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_INJECT_ADV_PKT);
            // A fresh gatt_api_base gives the header length, so only msg's header bytes are copied
            // here, not its unused payload area.
            int msgLen = new gatt_api_base().size();
            byte[] temparray = new byte[packet.length + msgLen];
            byte[] byteBufMsg = extracByteArrayFromByteBuffer(msg.getByteBuffer());
            System.arraycopy(byteBufMsg, 0, temparray, 0, msgLen);
            // Sized to the packet, so its buffer holds exactly the packet bytes in order, ready to
            // append at msgLen.
            VelnovexDef.DynamicPayload dMsg = new VelnovexDef.DynamicPayload(packet.length);
            for(int i = 0; i < packet.length; i++){
                dMsg.payload[i].set(packet[i]);
            }
            byte[] byteBufdMsg = extracByteArrayFromByteBuffer(dMsg.getByteBuffer());
            System.arraycopy(byteBufdMsg, 0, temparray, msgLen, packet.length);
            return temparray;
        }else{
            msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_INJECT_ADV_PKT);
            // A packet of at most 31 bytes fits the struct's payload slots directly.
            for(int i = 0; i < packet.length; i++){
                msg.payload[i].set(packet[i]);
            }
            int msgLen = new gatt_api_base().size();
            byte[] temparray = new byte[packet.length + msgLen];
            byte[] byteBufMsg = extracByteArrayFromByteBuffer(msg.getByteBuffer());
            // One copy takes the header and the filled payload prefix together; a 10-byte packet
            // gives the header plus 10 bytes.
            System.arraycopy(byteBufMsg, 0, temparray, 0, msgLen + packet.length);
            return temparray;
        }

    }

    /**
     * Carries up to ten bytes of a larger transfer. Data longer than ten indexes past payload,
     * shorter data leaves zeros in the remaining slots, and the returned array always holds the
     * whole struct.
     */
    public static byte[] buildDataChunkPacket(byte[] data, int total_byte_size, int byte_offset){
        gatt_velnovex_data_chunk_t rawData = new gatt_velnovex_data_chunk_t();
        rawData.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_DATA_CHUNK);
        rawData.total_byte_size.set(total_byte_size);
        rawData.byte_offset.set(byte_offset);
        for(int i = 0; i < data.length; i++)rawData.payload[i].set(data[i]);
        return extracByteArrayFromByteBuffer(rawData.getByteBuffer());
    }

    /**
     * Builds a GET_ALARM_DATA request for one alarm index, stored in a single byte.
     */
    public static byte[] getAlarmData(short alaram_idx){
        gatt_velnovex_read_alarm_t msg = new gatt_velnovex_read_alarm_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_ALARM_DATA);
        msg.alarm_idx.set(alaram_idx);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Copies the five color channels into the nested color, clears Reserved, and always tags the
     * color DEFAULT_COLOR_DAY.
     */
    public static byte[] setDefaultColor(VelnovexSDK.VelnovexColor color){
        gatt_velnovex_set_color_t msg = new gatt_velnovex_set_color_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DEAULT_COLOR);
        msg.new_color.Red.set((short)color.Red);
        msg.new_color.Green.set((short)color.Green);
        msg.new_color.Blue.set((short)color.Blue);
        msg.new_color.White.set((short)color.White);
        msg.new_color.Brightness.set((short)color.Brightness);
        msg.new_color.Reserved.set((short)0);
        msg.color_type.set(VelnovexDefaultColorType.DEFAULT_COLOR_DAY);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Same body as setDefaultColor, including the DEFAULT_COLOR_DAY tag; only the command,
     * SET_CANDL_MODE, differs.
     */
    public static byte[] setCandleModeWithColor(VelnovexSDK.VelnovexColor color){
        gatt_velnovex_set_color_t msg = new gatt_velnovex_set_color_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_CANDL_MODE);
        msg.new_color.Red.set((short)color.Red);
        msg.new_color.Green.set((short)color.Green);
        msg.new_color.Blue.set((short)color.Blue);
        msg.new_color.White.set((short)color.White);
        msg.new_color.Brightness.set((short)color.Brightness);
        msg.new_color.Reserved.set((short)0);
        msg.color_type.set(VelnovexDefaultColorType.DEFAULT_COLOR_DAY);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Converts the blink time in seconds through convertInterval. 0.5 s is sent as 500
     * milliseconds, while 120 s becomes 120 seconds because 120000 ms would reach 0xFFFF.
     */
    public static byte[] blinkWithColor(VelnovexSDK.VelnovexColor color, float time, int repeat_time){
        gatt_velnovex_blink_t msg = new gatt_velnovex_blink_t();
        // convertInterval returns the shared convertResult, so interval and unit are read right
        // away, before any other conversion.
        TIME_VAL tv = convertInterval(time);
        msg.time.set(tv.interval);
        msg.unit.set(tv.unit);
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_BLINK_WITH_COLOR);
        msg.new_color.Red.set((short)color.Red);
        msg.new_color.Green.set((short)color.Green);
        msg.new_color.Blue.set((short)color.Blue);
        msg.new_color.White.set((short)color.White);
        msg.new_color.Brightness.set((short)color.Brightness);
        msg.new_color.Reserved.set((short)0);
        // One byte of repeat count after the unit.
        msg.repeat_times.set((short)repeat_time);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }



    /**
     * Immediate on: both the delay and the transition period are zero.
     */
    public static byte[] turnOn(){
        gatt_velnovex_turnonoff_t msg = new gatt_velnovex_turnonoff_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TURN_ON);
        msg.turn_onoff_after_delay_in_second.set(0);
        msg.turn_onoff_transit_period_in_second.set(0);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Immediate off with zero delay and zero transition; the overload below takes both values from
     * the caller.
     */
    public static byte[] turnOff(){
        gatt_velnovex_turnonoff_t msg = new gatt_velnovex_turnonoff_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TURN_OFF);
        msg.turn_onoff_after_delay_in_second.set(0);
        msg.turn_onoff_transit_period_in_second.set(0);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Turns off after delay_in_second, over period_in_second; both go into 16-bit fields.
     */
    public static byte[] turnOff(int delay_in_second, int period_in_second){
        gatt_velnovex_turnonoff_t msg = new gatt_velnovex_turnonoff_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TURN_OFF);
        msg.turn_onoff_after_delay_in_second.set(delay_in_second);
        msg.turn_onoff_transit_period_in_second.set(period_in_second);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Fades to the color over time seconds, which convertInterval encodes as an interval and unit,
     * after actionDelay seconds held in one byte.
     */
    public static byte[] setSmoothColor(VelnovexSDK.VelnovexColor color, float time, int actionDelay){
        gatt_velnovex_set_color_smooth_t msg = new gatt_velnovex_set_color_smooth_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_SMOOTH);
        msg.new_color.Red.set((short)color.Red);
        msg.new_color.Green.set((short)color.Green);
        msg.new_color.Blue.set((short)color.Blue);
        msg.new_color.White.set((short)color.White);
        msg.new_color.Brightness.set((short)color.Brightness);
        msg.new_color.Reserved.set((short)0);
        TIME_VAL tv = convertInterval(time);
        msg.time.set(tv.interval);
        msg.unit.set(tv.unit);
        msg.action_delay_in_second.set((short)actionDelay);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Selects a stored color by index, held in one byte.
     */
    public static byte[] setPredefineColor(int color_index){
        gatt_velnovex_set_color_index_t msg = new gatt_velnovex_set_color_index_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_INDEX);
        msg.color_index.set((short) color_index);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Masking with 0x0F keeps only the low nibble of each 4-bit field, so a color_index of 18 is
     * sent as 2; repeat_times keeps a full byte.
     */
    public static byte[] setPredefineColorWithEffect(int color_index, int effect_index, int repeat_times, int sustain_time_in_100ms, int transit_time_in_100ms){
        gatt_velnovex_set_color_index_with_effect_t msg =  new gatt_velnovex_set_color_index_with_effect_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_INDEX_WITH_EFFECT);
        msg.color_index.set((short) (color_index & 0x0F));
        msg.effect_index.set((short) (effect_index & 0x0F));
        msg.repeat_times.set((short) repeat_times);
        msg.sustain_time_in_100ms.set((short) (sustain_time_in_100ms & 0x0F));
        msg.transit_time_in_100ms.set((short) (transit_time_in_100ms & 0x0F));
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Same body as setDefaultColor, sent as SET_COLOR_NEED_RESP.
     */
    public static byte[] setColorWithResp(VelnovexSDK.VelnovexColor color){
        gatt_velnovex_set_color_t msg = new gatt_velnovex_set_color_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_NEED_RESP);
        msg.new_color.Red.set((short)color.Red);
        msg.new_color.Green.set((short)color.Green);
        msg.new_color.Blue.set((short)color.Blue);
        msg.new_color.White.set((short)color.White);
        msg.new_color.Brightness.set((short)color.Brightness);
        msg.new_color.Reserved.set((short)0);
        msg.color_type.set(VelnovexDefaultColorType.DEFAULT_COLOR_DAY);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Single brightness byte sent under SET_BRIGHTNESS.
     */
    public static byte[] setBrightness(int brightness){
        gatt_velnovex_set_brigtness_t msg = new gatt_velnovex_set_brigtness_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_BRIGHTNESS);
        msg.brigtness.set((short) brightness);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Starts the pattern stored under scene_idx, held in one byte.
     */
    public static byte[] startColorPattern(int scene_idx){
        gatt_velnovex_start_scene_t msg = new gatt_velnovex_start_scene_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_START_COLOR_PATTERN);
        msg.scene_idx.set((short) scene_idx);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Sends the current system time in whole seconds since 1970 with CHECK_RTC; unlike
     * setDateTimeSameAsiOS, it never shifts the time for DST.
     */
    public static byte[] checkRtc() {
        gatt_velnovex_check_rtc_t msg = new gatt_velnovex_check_rtc_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CHECK_RTC);
        // Integer division drops the milliseconds: 12345678999 ms becomes 12345678 s.
        long time = System.currentTimeMillis() / 1000;
        msg.unix_time.set(time);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Packs an alarm index and an action index, one byte each, under CHECK_SCHEDULE.
     */
    public static byte[] checkSchedule(int alarm_idx, int action_idx) {
        gatt_velnovex_check_schedule_t msg = new gatt_velnovex_check_schedule_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CHECK_SCHEDULE);
        msg.alarmIdx.set((short) alarm_idx);
        msg.actionIdx.set((short) action_idx);

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Builds an effect preview packet.
     * @param speed  this is in ms
     */
    public static byte[] checkEffectPreview(int effectId, double speed, int color_segment_length, int previewTime, int numbeat, List<VelnovexSDK.StripRGBColor> color){

        // Fills an effect preview: effect id, beat count, speed, segment length, preview time and
        // one RGB entry per list element. The list may hold at most four colors, since colors has
        // four slots. led_color_count takes color.size() as given.
        gatt_velnovex_effect_preview effect_preview = new gatt_velnovex_effect_preview();
        effect_preview.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_EFFECT_PREVIEW);
        effect_preview.effect_id.set((short)effectId);

        effect_preview.beet_frequency.set((short)numbeat);

        // The speed is truncated, not rounded: 12.9 ms is sent as 12.
        effect_preview.speed_ms.set((int) speed);

        effect_preview.color_segment_length.set((short)color_segment_length);
        effect_preview.preview_time.set((short)previewTime);

        effect_preview.led_color_count.set((short)color.size());

        for (int i=0; i< color.size(); i++) {
            VelnovexSDK.StripRGBColor recvdColor = color.get(i);
            effect_preview.colors[i].red.set((short)recvdColor.Red);
            effect_preview.colors[i].green.set((short)recvdColor.Green);
            effect_preview.colors[i].blue.set((short)recvdColor.Blue);
        }

        byte[] byteBufMsg = extracByteArrayFromByteBuffer(effect_preview.getByteBuffer());

        return byteBufMsg;
    }


    /**
     * Like checkEffectPreview, but the colors arrive as a flat list of channel values, read three
     * at a time in green, red, blue order. led_color_count is the number of values, not the number
     * of colors.
     */
    public static byte[] checkEffectPreviewForStripEffect(int effectId, double speed, int color_segment_length, int previewTime, int numbeat, List<Integer> color){

        gatt_velnovex_effect_preview effect_preview = new gatt_velnovex_effect_preview();
        effect_preview.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_EFFECT_PREVIEW);
        effect_preview.effect_id.set((short)effectId);

        effect_preview.beet_frequency.set((short)numbeat);

        effect_preview.speed_ms.set((int) speed);

        effect_preview.color_segment_length.set((short)color_segment_length);
        effect_preview.preview_time.set((short)previewTime);

        effect_preview.led_color_count.set((short)color.size());


        // ceil(size / 3.0) gives one slot per started triple: seven values fill slots 0 and 1 and
        // only the green of slot 2. More than twelve values go past the four slots.
        for (int i=0,j =0; i< (int)Math.ceil(color.size() / 3.0); i++) {

            // Checking j before each read lets the final triple be partial without reading past
            // the end of the list.
            if (j < color.size()) {
                effect_preview.colors[i].green.set(color.get(j++).shortValue());
            }
            if (j < color.size()) {
                effect_preview.colors[i].red.set(color.get(j++).shortValue());
            }
            if (j < color.size()) {
                effect_preview.colors[i].blue.set(color.get(j++).shortValue());
            }

        }

        byte[] byteBufMsg = extracByteArrayFromByteBuffer(effect_preview.getByteBuffer());

        return byteBufMsg;
    }



    /**
     * Previews a plain color under EFFECT_PREVIEW with effect_id 0. The color sits where
     * gatt_velnovex_effect_preview has its speed and effect fields.
     */
    public static byte[] checkColorPreview(VelnovexSDK.VelnovexColor color, int previewtime){

        gatt_velnovex_color_preview color_preview = new gatt_velnovex_color_preview();
        color_preview.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_EFFECT_PREVIEW);
        color_preview.effect_id.set((short)0);
        color_preview.preview_time.set((short)previewtime);

        color_preview.new_color.Red.set((short)color.Red);
        color_preview.new_color.Green.set((short)color.Green);
        color_preview.new_color.Blue.set((short)color.Blue);
        color_preview.new_color.White.set((short)color.White);
        color_preview.new_color.Brightness.set((short)color.Brightness);
        color_preview.new_color.Reserved.set((short)0);

        return extracByteArrayFromByteBuffer(color_preview.getByteBuffer());

    }

    /**
     * Stores up to six RGB colors under index; the list must not hold more entries than the six
     * color slots.
     */
    public static byte[] addCustomColorForEffect(int index, List<VelnovexSDK.StripRGBColor> color){
            gatt_velnovex_effect_custom_color_t custom_color = new gatt_velnovex_effect_custom_color_t();
            custom_color.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_EFFECT_CUSTOM_COLOR);
            custom_color.index.set((short)index);

        for (int i=0; i< color.size(); i++) {
            custom_color.colors[i].red.set((short)color.get(i).Red);
            custom_color.colors[i].green.set((short)color.get(i).Green);
            custom_color.colors[i].blue.set((short)color.get(i).Blue);
        }
        return extracByteArrayFromByteBuffer(custom_color.getByteBuffer());
    }

    /**
     * Converts each color_scheme to an internal_color_scheme and returns the scene header followed
     * by the records back to back. An empty scheme array fails at internal_scheme[0], because the
     * record size is read from the first record.
     */
    public static byte[] setColorPattern(int sceen_idx,
                                         int repeated,
                                         int next_idx,
                                         VelnovexSDK.color_scheme[] scheme,
                                         boolean startNow) {
        VelnovexDef.internal_color_scheme[] internal_scheme = new VelnovexDef.internal_color_scheme[scheme.length];
        for (int i = 0; i < scheme.length; i++) {
            internal_scheme[i] = new VelnovexDef.internal_color_scheme(
                    scheme[i].newColor,
                    scheme[i].sustain_time_msed,
                    scheme[i].transit_time_msed,
                    scheme[i].loopback_index,
                    scheme[i].loopback_times
            );
        }

        // Every record is taken to be as long as the first: three records of S bytes make the body
        // after the header 3 * S bytes long.
        int schemeSize = internal_scheme[0].size();
        int schemeTotalSize = scheme.length * schemeSize;

        gatt_velnovex_set_scene_t msg = new gatt_velnovex_set_scene_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_PATTERN);
        msg.array_size.set((short) scheme.length);
        msg.repeatable.set((short) repeated);
        msg.scene_idx.set((short) sceen_idx);
        // payload_size counts the header too, so it equals the length of the returned array.
        msg.payload_size.set(msg.size() + schemeTotalSize);
        msg.next_idx.set((short) next_idx);
        msg.start_now.set((short) (startNow ? 1 : 0));


        // The header fills the first msg.size() bytes, and loc then places the first record right
        // after it.
        byte[] byteBufMsg = new byte[msg.size() + schemeTotalSize];
        System.arraycopy(extracByteArrayFromByteBuffer(msg.getByteBuffer()), 0, byteBufMsg, 0, msg.size());

        int loc = msg.size();

        for (int i = 0; i < scheme.length; i++) {
            byte[] byteBufScheme = extracByteArrayFromByteBuffer(internal_scheme[i].getByteBuffer());
            System.arraycopy(byteBufScheme, 0, byteBufMsg, loc, schemeSize);
            // Each record moves loc forward by the common record size.
            loc+=schemeSize;
        }

        return byteBufMsg;
    }

    /**
     * Builds the gateway SSID / password message.
     */

    public static byte[] setGatewaySsid(String Name, String Password) {

        // Builds a SET_SSID_PWD sub message with two length-prefixed arguments, SSID then
        // password, places it in a host message and trims trailing zeros. With name "ab" and
        // password "xyz" the argument bytes read 2, 'a', 'b', 3, 'x', 'y', 'z'.
        gatt_velnovex_linux_host_msg_t velnovexGatewayMsg = new gatt_velnovex_linux_host_msg_t();
        velnovexGatewayMsg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_LINUX_HOST_MSG);

        //Sub message argument
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgArgNsid = new gatt_velnovex_linux_host_sub_msg_arg_t();
        //Determine the Arguments to Pass
        gatewaySubMsgArgNsid.arg_len.set((short)Math.min(70+7, Name.length()));
        // Each char is stored into an 8-bit slot, so only characters whose code fits in one byte
        // arrive unchanged.
        for(int i=0; i< Math.min(Name.length(), 70+7); i++){
            gatewaySubMsgArgNsid.arg[i].set((short)Name.charAt(i));
        }

        //Sub message argument Password
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgArgPass = new gatt_velnovex_linux_host_sub_msg_arg_t();
        //Determine the Arguments to Pass
        gatewaySubMsgArgPass.arg_len.set((short)Math.min(70+7, Password.length()));
        for(int i=0; i< Math.min(Password.length(), 70+7); i++){
            gatewaySubMsgArgPass.arg[i].set((short)Password.charAt(i));
        }

        // Sub Message

        gatt_velnovex_linux_host_sub_msg_t velnovexGatewaySubMsg = new gatt_velnovex_linux_host_sub_msg_t();
        // no_agrs is 2 because exactly two argument blocks follow.
        velnovexGatewaySubMsg.app_cmd_type.set((short)velnoVex_APP_CMD_TYPE.VELNOVEX_APP_CMD_TYPE_SET_SSID_PWD.getValue());
        velnovexGatewaySubMsg.no_agrs.set((short)2);

        //Store Name ByteArray
        byte[] bytesSubMsgArg = new byte[gatewaySubMsgArgNsid.arg_len.get() + 1];
        // The arg_len + 1 bytes of the argument struct are its length byte plus its characters;
        // the rest of its array is not copied.
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgArgNsid.getByteBuffer()), 0, bytesSubMsgArg, 0, gatewaySubMsgArgNsid.arg_len.get() + 1);

        //Insert Name byte array in the velnovexGatewaySubMsg
        for(int i=0; i< bytesSubMsgArg.length; i++){
            // The SSID block starts at offset 0 of args.
            velnovexGatewaySubMsg.args[i].set((short)bytesSubMsgArg[i]);
        }

        byte[] bytesSubMsgPassArg = new byte[gatewaySubMsgArgPass.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgArgPass.getByteBuffer()), 0, bytesSubMsgPassArg, 0, gatewaySubMsgArgPass.arg_len.get() + 1);

        //Insert Password byte array in the velnovexGatewaySubMsg
        for(int i=0; i< bytesSubMsgPassArg.length; i++){
            // The password block starts right after the SSID block, at SSID length + 1.
            velnovexGatewaySubMsg.args[gatewaySubMsgArgNsid.arg_len.get() + i + 1].set((short)bytesSubMsgPassArg[i]);
        }

        //Set The Length of the Sub Func Msg
        velnovexGatewayMsg.msg_len.set((short)(gatewaySubMsgArgNsid.arg_len.get() + 1 + gatewaySubMsgArgPass.arg_len.get() + 1 + 2 + 1));

        //Store the Sub Message in MSG buffer
        byte[] bytesSubMsg = new byte[velnovexGatewayMsg.msg_len.get()];
        // msg_len counts both argument blocks plus three more bytes. The first msg_len bytes of
        // the sub message, starting with app_cmd_type and no_agrs, become the host body, and the
        // last of them is an untouched zero args slot.
        System.arraycopy(extracByteArrayFromByteBuffer(velnovexGatewaySubMsg.getByteBuffer()), 0, bytesSubMsg, 0, velnovexGatewayMsg.msg_len.get());

        //Insert Sub Msg in to MSG
        for(int i=0; i< bytesSubMsg.length; i++){
            velnovexGatewayMsg.msg[i].set((short)bytesSubMsg[i]);
        }

        // The target array is longer than the struct, and the whole struct is copied into it, so
        // its tail stays zero; trimArray then cuts that tail.
        byte[] byteBufMsg = new byte[velnovexGatewayMsg.size() + velnovexGatewayMsg.msg_len.get() + 1];
        int loc = 0;
        System.arraycopy(extracByteArrayFromByteBuffer(velnovexGatewayMsg.getByteBuffer()), 0, byteBufMsg, loc, velnovexGatewayMsg.size());

        // The returned length depends on content: it ends one byte past the last non-zero byte,
        // which here is one zero after the password's last character.
        byte[] byteBufMsgTrim = trimArray(byteBufMsg, velnovexGatewayMsg.msg_len.get());

        Log.d("GatewayWifiConnection", "-->> final msg payload after trimming, length -->" + byteBufMsgTrim.length);

        return byteBufMsgTrim;

    }



    /**
     * Packs eight length-prefixed arguments into a GTW_CONFIG_SETUP sub message: name, password,
     * user, access point, thread count, gateway name, a fixed two-byte argument and a DST flag.
     * Each block follows the one before it, so block k, counting from 0, starts at the sum of the
     * earlier lengths plus k. All blocks together must fit the 156-byte args array.
     */
    public static byte[] setGatewayConfig(String name,String password,String user,String vaccessPoint,String noThreads,String gatewayName){

        gatt_velnovex_linux_host_msg_t velnovexGatewayMsg = new gatt_velnovex_linux_host_msg_t();
        velnovexGatewayMsg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_LINUX_HOST_MSG);


        //Sub message
        gatt_velnovex_linux_host_sub_msg_t velnovexGatewaySubMsg = new gatt_velnovex_linux_host_sub_msg_t();

        velnovexGatewaySubMsg.app_cmd_type.set((short)velnoVex_APP_CMD_TYPE.APP_CMD_TYPE_GTW_CONFIG_SETUP.getValue());
        // no_agrs is 8, matching the eight blocks written below.
        velnovexGatewaySubMsg.no_agrs.set((short)8);  //Store the No of arguments


        //Sub message Name
        int nameLen = name.length();
        // Sized to the string, so copying arg_len + 1 bytes takes this whole struct.
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag1 = new gatt_velnovex_linux_host_sub_msg_arg_t(nameLen);
        gatewaySubMsgTag1.arg_len.set((short)nameLen);
        //Determine the Arguments to Pass
        for(int i=0; i< nameLen; i++){
            gatewaySubMsgTag1.arg[i].set((short)name.charAt(i));
        }
        //Store Name ByteArray
        byte[] bytesSubMsgNameArg = new byte[gatewaySubMsgTag1.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag1.getByteBuffer()), 0, bytesSubMsgNameArg, 0, gatewaySubMsgTag1.arg_len.get() + 1);


        //Sub message argument
        int passwordLen = password.length();
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag2 = new gatt_velnovex_linux_host_sub_msg_arg_t(passwordLen);
        gatewaySubMsgTag2.arg_len.set((short)passwordLen);
        //Determine the Arguments to Pass
        for(int i=0; i<passwordLen; i++){
            gatewaySubMsgTag2.arg[i].set((short)password.charAt(i));
        }

        //Store Password ByteArray
        byte[] bytesSubMsgPassArg = new byte[gatewaySubMsgTag2.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag2.getByteBuffer()), 0, bytesSubMsgPassArg, 0, gatewaySubMsgTag2.arg_len.get() + 1);

        //Sub message argument
        int userLen = user.length();
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag3 = new gatt_velnovex_linux_host_sub_msg_arg_t(userLen);
        gatewaySubMsgTag3.arg_len.set((short)userLen);
        //Determine the Arguments to Pass
        for(int i=0; i<userLen; i++){
            gatewaySubMsgTag3.arg[i].set((short)user.charAt(i));
        }
        //Store User ByteArray
        byte[] bytesSubMsgUserArg = new byte[gatewaySubMsgTag3.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag3.getByteBuffer()), 0, bytesSubMsgUserArg, 0, gatewaySubMsgTag3.arg_len.get() + 1);


        //Sub message argument
        int vaccessPointLen = vaccessPoint.length();
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag4 = new gatt_velnovex_linux_host_sub_msg_arg_t(vaccessPointLen);
        gatewaySubMsgTag4.arg_len.set((short)vaccessPointLen);
        //Determine the Arguments to Pass
        for(int i=0; i<vaccessPointLen; i++){
            gatewaySubMsgTag4.arg[i].set((short)vaccessPoint.charAt(i));
        }
        //Store vaccessPoint ByteArray
        byte[] bytesSubMsgVaccessPointLenArg = new byte[gatewaySubMsgTag4.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag4.getByteBuffer()), 0, bytesSubMsgVaccessPointLenArg, 0, gatewaySubMsgTag4.arg_len.get() + 1);

        //Sub message argument
        int noThreadsLen = noThreads.length();
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag5 = new gatt_velnovex_linux_host_sub_msg_arg_t(noThreadsLen);
        gatewaySubMsgTag5.arg_len.set((short)noThreadsLen);
        //Determine the Arguments to Pass
        for(int i=0; i<noThreadsLen; i++){
            gatewaySubMsgTag5.arg[i].set((short)noThreads.charAt(i));
        }
        //Store NoThreads ByteArray
        byte[] bytesSubMsgNoThreadLenArg = new byte[gatewaySubMsgTag5.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag5.getByteBuffer()), 0, bytesSubMsgNoThreadLenArg, 0, gatewaySubMsgTag5.arg_len.get() + 1);

        //Sub message argument
        int gatewayNameLen = gatewayName.length();
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag6 = new gatt_velnovex_linux_host_sub_msg_arg_t(gatewayNameLen);
        gatewaySubMsgTag6.arg_len.set((short)gatewayNameLen);
        //Determine the Arguments to Pass
        for(int i=0; i<gatewayNameLen; i++){
            gatewaySubMsgTag6.arg[i].set((short)gatewayName.charAt(i));
        }
        //Store GatewayName ByteArray
        byte[] bytesSubMsggatewaySubMsgTag6Arg = new byte[gatewaySubMsgTag6.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag6.getByteBuffer()), 0, bytesSubMsggatewaySubMsgTag6Arg, 0, gatewaySubMsgTag6.arg_len.get() + 1);


        // A fixed two-byte argument whose bytes come from the constants below, not from any
        // parameter.
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag7 = new gatt_velnovex_linux_host_sub_msg_arg_t(2);
        gatewaySubMsgTag7.arg_len.set((short)2);
        //Determine the Arguments to Pass
        gatewaySubMsgTag7.arg[0].set((short)0xFACE);
        gatewaySubMsgTag7.arg[1].set((short) 250);

        byte[] bytesSubMsgArgTag7 = new byte[gatewaySubMsgTag7.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag7.getByteBuffer()), 0, bytesSubMsgArgTag7, 0, gatewaySubMsgTag7.arg_len.get() + 1);

        Date now = new Date();
        TimeZone tz = TimeZone.getDefault();



        // 1 when the default timezone is in daylight time at this moment, otherwise 0.
        int argar8 = tz.inDaylightTime(now) ? 1 : 0;


        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag8 = new gatt_velnovex_linux_host_sub_msg_arg_t(1);
        gatewaySubMsgTag8.arg_len.set((short)1);
        //Determine the Arguments to Pass

        gatewaySubMsgTag8.arg[0].set((short)argar8);

        byte[] bytesArgar8 = new byte[gatewaySubMsgTag8.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag8.getByteBuffer()), 0, bytesArgar8, 0, gatewaySubMsgTag8.arg_len.get() + 1);


        //Insert Name byte array in the velnovexGatewaySubMsg
        for(int i=0; i< bytesSubMsgNameArg.length; i++){
            // With name "ab" and password "xyz", the name occupies args 0 to 2, the password 3 to
            // 6, and the user starts at 2 + 3 + 2 = 7.
            velnovexGatewaySubMsg.args[i].set((short)bytesSubMsgNameArg[i]);
        }

        //Insert Password byte array in the velnovexGatewaySubMsg
        for(int i=0; i< bytesSubMsgPassArg.length; i++){
            velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + i + 1].set((short)bytesSubMsgPassArg[i]);
        }
        //Insert User byte array in the velnovexGatewaySubMsg
        for(int i=0; i< bytesSubMsgUserArg.length; i++){
            // Two blocks come before this one, hence two + 1 terms beside their lengths.
            velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + gatewaySubMsgTag2.arg_len.get() + i + 1 + 1].set((short)bytesSubMsgUserArg[i]);
        }
        //Insert vaccessPoint byte array in the velnovexGatewaySubMsg
        for(int i=0; i< bytesSubMsgVaccessPointLenArg.length; i++){
            velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + gatewaySubMsgTag2.arg_len.get() + gatewaySubMsgTag3.arg_len.get() + i + 1 + 1 + 1].set((short)bytesSubMsgVaccessPointLenArg[i]);
        }
        //Insert NoThreads byte array in the velnovexGatewaySubMsg
        for(int i=0; i< bytesSubMsgNoThreadLenArg.length; i++){
            velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + gatewaySubMsgTag2.arg_len.get() + gatewaySubMsgTag3.arg_len.get() + gatewaySubMsgTag4.arg_len.get() + i + 1 +1 + 1 + 1].set((short)bytesSubMsgNoThreadLenArg[i]);
        }

        //Insert GatewayName byte array in the velnovexGatewaySubMsg
        for(int i=0; i< bytesSubMsggatewaySubMsgTag6Arg.length; i++){
            velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + gatewaySubMsgTag2.arg_len.get() + gatewaySubMsgTag3.arg_len.get() + gatewaySubMsgTag4.arg_len.get() + gatewaySubMsgTag5.arg_len.get() + i + 1 + 1 + 1 + 1 + 1].set((short)bytesSubMsggatewaySubMsgTag6Arg[i]);
        }

        for(int i=0; i< bytesSubMsgArgTag7.length; i++){
            // Six blocks come before the fixed argument, hence six lengths and six + 1 terms, the
            // last of them written beside i.
            velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + gatewaySubMsgTag2.arg_len.get() + gatewaySubMsgTag3.arg_len.get() + gatewaySubMsgTag4.arg_len.get() + gatewaySubMsgTag5.arg_len.get() + gatewaySubMsgTag6.arg_len.get() + 1 + 1 + 1 + 1 + 1 + i + 1].set((short)bytesSubMsgArgTag7[i]);
        }



        for(int i=0; i< bytesArgar8.length; i++){
            // Seven earlier blocks give seven + 1 terms. With DST off this block ends in [1, 0].
            // trimArray keeps exactly one zero after the last non-zero byte, so that trailing 0
            // survives.
            velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + gatewaySubMsgTag2.arg_len.get() + gatewaySubMsgTag3.arg_len.get() + gatewaySubMsgTag4.arg_len.get() + gatewaySubMsgTag5.arg_len.get() + gatewaySubMsgTag6.arg_len.get() + gatewaySubMsgTag7.arg_len.get() + i + 1 + 1 + 1 + 1 + 1 + 1 + 1].set((short)bytesArgar8[i]);
        }

        //Set The Length of the Sub Func Msg
        velnovexGatewayMsg.msg_len.set((short)(gatewaySubMsgTag1.arg_len.get() + 1+ gatewaySubMsgTag2.arg_len.get() + 1 + gatewaySubMsgTag3.arg_len.get() + 1 + gatewaySubMsgTag4.arg_len.get() + 1 + gatewaySubMsgTag5.arg_len.get() + 1 + gatewaySubMsgTag6.arg_len.get() + 1 + gatewaySubMsgTag7.arg_len.get() + 1 + gatewaySubMsgTag8.arg_len.get() +  1 + 2 + 1));

        //Store the Sub Message in MSG buffer
        byte[] bytesSubMsg = new byte[velnovexGatewayMsg.msg_len.get()];
        // msg_len counts the eight blocks, the command and count bytes, and one untouched zero
        // args slot.
        System.arraycopy(extracByteArrayFromByteBuffer(velnovexGatewaySubMsg.getByteBuffer()), 0, bytesSubMsg, 0, velnovexGatewayMsg.msg_len.get());

        //Insert Sub Msg in to MSG
        for(int i=0; i< bytesSubMsg.length; i++){
            velnovexGatewayMsg.msg[i].set((short)bytesSubMsg[i]);
        }

        // As in setGatewaySsid, the whole struct lands in a longer, zero-tailed array that
        // trimArray cuts down.
        byte[] byteBufMsg = new byte[velnovexGatewayMsg.size() + velnovexGatewayMsg.msg_len.get() + 1];
        int loc = 0;
        System.arraycopy(extracByteArrayFromByteBuffer(velnovexGatewayMsg.getByteBuffer()), 0, byteBufMsg, loc, velnovexGatewayMsg.size());

        byte[] byteBufMsgTrim = trimArray(byteBufMsg, velnovexGatewayMsg.msg_len.get());

        Log.d("GatewayWifiConnection", "-->> final msg payload after trimming, length -->" + byteBufMsgTrim.length);

        return byteBufMsgTrim;
    }


    /**
     * Builds a SET_IP sub message whose first argument is the mode string. Only the exact,
     * case-sensitive string "static" adds the ip address, netmask and gateway as three more
     * arguments. Any other mode sends one argument and never reads the other three strings.
     */
    public static byte[] setIpOnGateway(String static_or_dhcp, String ipaddress,String netmask,String gateawayip){

        gatt_velnovex_linux_host_msg_t velnovexGatewayMsg = new gatt_velnovex_linux_host_msg_t();
        velnovexGatewayMsg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_LINUX_HOST_MSG);

        //Sub message
        gatt_velnovex_linux_host_sub_msg_t velnovexGatewaySubMsg = new gatt_velnovex_linux_host_sub_msg_t();

        velnovexGatewaySubMsg.app_cmd_type.set((short)velnoVex_APP_CMD_TYPE.APP_CMD_TYPE_SET_IP.getValue());


        //Sub message Name
        int nameLen = static_or_dhcp.length();
        gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag1 = new gatt_velnovex_linux_host_sub_msg_arg_t(nameLen);
        gatewaySubMsgTag1.arg_len.set((short)nameLen);
        //Determine the Arguments to Pass
        for(int i=0; i< nameLen; i++){
            gatewaySubMsgTag1.arg[i].set((short)static_or_dhcp.charAt(i));
        }
        //Store Name ByteArray
        byte[] bytesSubMsgNameArg = new byte[gatewaySubMsgTag1.arg_len.get() + 1];
        System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag1.getByteBuffer()), 0, bytesSubMsgNameArg, 0, gatewaySubMsgTag1.arg_len.get() + 1);

        //Insert Name byte array in the velnovexGatewaySubMsg
        for(int i=0; i< bytesSubMsgNameArg.length; i++){
            velnovexGatewaySubMsg.args[i].set((short)bytesSubMsgNameArg[i]);
        }

        // Starts at one for the mode argument and becomes four in the static branch.
        int no_agrs=1;
        if(static_or_dhcp.equals("static")) {
            no_agrs = 4;
            //Sub message argument
            int ipaddressLen = ipaddress.length();
            gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag2 = new gatt_velnovex_linux_host_sub_msg_arg_t(ipaddressLen);
            gatewaySubMsgTag2.arg_len.set((short) ipaddressLen);
            //Determine the Arguments to Pass
            for (int i = 0; i < ipaddressLen; i++) {
                gatewaySubMsgTag2.arg[i].set((short) ipaddress.charAt(i));
            }

            //Store ip address ByteArray
            byte[] bytesSubMsgipAddressArg = new byte[gatewaySubMsgTag2.arg_len.get() + 1];
            System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag2.getByteBuffer()), 0, bytesSubMsgipAddressArg, 0, gatewaySubMsgTag2.arg_len.get() + 1);

            //Sub message argument
            int netmaskLen = netmask.length();
            gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag3 = new gatt_velnovex_linux_host_sub_msg_arg_t(netmaskLen);
            gatewaySubMsgTag3.arg_len.set((short) netmaskLen);
            //Determine the Arguments to Pass
            for (int i = 0; i < netmaskLen; i++) {
                gatewaySubMsgTag3.arg[i].set((short) netmask.charAt(i));
            }
            //Store netmask ByteArray
            byte[] bytesSubMsgnetmaskArg = new byte[gatewaySubMsgTag3.arg_len.get() + 1];
            System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag3.getByteBuffer()), 0, bytesSubMsgnetmaskArg, 0, gatewaySubMsgTag3.arg_len.get() + 1);

            //Sub message argument
            int gateawayipLen = gateawayip.length();
            gatt_velnovex_linux_host_sub_msg_arg_t gatewaySubMsgTag4 = new gatt_velnovex_linux_host_sub_msg_arg_t(gateawayipLen);
            gatewaySubMsgTag4.arg_len.set((short) gateawayipLen);
            //Determine the Arguments to Pass
            for (int i = 0; i < gateawayipLen; i++) {
                gatewaySubMsgTag4.arg[i].set((short) gateawayip.charAt(i));
            }
            //Store gateway ip ByteArray
            byte[] bytesSubMsggateawayipLenArg = new byte[gatewaySubMsgTag4.arg_len.get() + 1];
            System.arraycopy(extracByteArrayFromByteBuffer(gatewaySubMsgTag4.getByteBuffer()), 0, bytesSubMsggateawayipLenArg, 0, gatewaySubMsgTag4.arg_len.get() + 1);


            //Insert addrress byte array in the velnovexGatewaySubMsg
            for (int i = 0; i < bytesSubMsgipAddressArg.length; i++) {
                // The blocks follow the mode block in the order ip, netmask, gateway; each is
                // offset by the earlier lengths plus one per earlier block.
                velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + i + 1].set((short) bytesSubMsgipAddressArg[i]);
            }
            //Insert netmask byte array in the velnovexGatewaySubMsg
            for (int i = 0; i < bytesSubMsgnetmaskArg.length; i++) {
                velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + gatewaySubMsgTag2.arg_len.get() + i + 1 + 1].set((short) bytesSubMsgnetmaskArg[i]);
            }
            //Insert gateawayip byte array in the velnovexGatewaySubMsg
            for (int i = 0; i < bytesSubMsggateawayipLenArg.length; i++) {
                velnovexGatewaySubMsg.args[gatewaySubMsgTag1.arg_len.get() + gatewaySubMsgTag2.arg_len.get() + gatewaySubMsgTag3.arg_len.get() + i + 1 + 1 + 1].set((short) bytesSubMsggateawayipLenArg[i]);
            }



            //Set The Length of the Sub Func Msg
            velnovexGatewayMsg.msg_len.set((short) (gatewaySubMsgTag1.arg_len.get() + 1 + gatewaySubMsgTag2.arg_len.get() + 1 + gatewaySubMsgTag3.arg_len.get() + 1 + gatewaySubMsgTag4.arg_len.get() + 1 + 2 + 1));
        }

        else
        {
            // The mode block plus the same three extra bytes the static branch adds.
            velnovexGatewayMsg.msg_len.set((short) (gatewaySubMsgTag1.arg_len.get() + 1  + 2 + 1));

        }

        // Written after the branch because the count depends on which branch ran.
        velnovexGatewaySubMsg.no_agrs.set((short)no_agrs);  //Store the No of arguments

        //Store the Sub Message in MSG buffer
        byte[] bytesSubMsg = new byte[velnovexGatewayMsg.msg_len.get()];
        // Copies msg_len bytes of the sub message, ending in an untouched zero args slot as in the
        // other gateway builders.
        System.arraycopy(extracByteArrayFromByteBuffer(velnovexGatewaySubMsg.getByteBuffer()), 0, bytesSubMsg, 0, velnovexGatewayMsg.msg_len.get());

        //Insert Sub Msg in to MSG
        for(int i=0; i< bytesSubMsg.length; i++){
            velnovexGatewayMsg.msg[i].set((short)bytesSubMsg[i]);
        }


        byte[] byteBufMsg = new byte[velnovexGatewayMsg.size() + velnovexGatewayMsg.msg_len.get() + 1];
        int loc = 0;
        System.arraycopy(extracByteArrayFromByteBuffer(velnovexGatewayMsg.getByteBuffer()), 0, byteBufMsg, loc, velnovexGatewayMsg.size());

        byte[] byteBufMsgTrim = trimArray(byteBufMsg, velnovexGatewayMsg.msg_len.get());

        Log.d("setting ip", "-->> final msg payload after trimming -->" + Arrays.toString(byteBufMsgTrim));

        return byteBufMsgTrim;

    }
    /**
     * Smallest host message: a GTW_CHECK_NWK sub message with no arguments. Its two bytes go into
     * a three-byte msg array, whose third byte stays zero. The result is returned untrimmed, so
     * its length is the fixed struct size.
     */
    public static byte[] checkInternetOnGateway(){

        gatt_velnovex_linux_host_sub_msg_t velnovexGatewaySubMsg = new gatt_velnovex_linux_host_sub_msg_t(0);
        velnovexGatewaySubMsg.app_cmd_type.set((short)velnoVex_APP_CMD_TYPE.APP_CMD_TYPE_GTW_CHECK_NWK.getValue());
        velnovexGatewaySubMsg.no_agrs.set((short)0);


        gatt_velnovex_linux_host_msg_t velnovexGatewayMsg = new gatt_velnovex_linux_host_msg_t(3);
        velnovexGatewayMsg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_LINUX_HOST_MSG);
        // msg_len covers all three msg bytes, including the zero one.
        velnovexGatewayMsg.msg_len.set((short)3);

        //Store the Sub Message in MSG buffer
        byte[] bytesSubMsg = extracByteArrayFromByteBuffer(velnovexGatewaySubMsg.getByteBuffer());


        for(int i=0; i< bytesSubMsg.length; i++){
            velnovexGatewayMsg.msg[i].set((short)bytesSubMsg[i]);
        }
        Log.d("==>","check internet");

        return extracByteArrayFromByteBuffer(velnovexGatewayMsg.getByteBuffer());
    }

    /**
     * Builds the set-date-time packet; when handleDST is set and DST is currently
     * not in effect, the time is sent one hour earlier.
     */

    public static byte[] setDateTimeSameAsiOS(boolean handleDST) {

        gatt_velnovex_set_data_time_t msg_req = new gatt_velnovex_set_data_time_t();
        msg_req.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DATE_TIME);
        long timeMilis = System.currentTimeMillis();

        TimeZone timeZone = TimeZone.getDefault();

        // useDaylightTime() excludes zones without DST, and inDaylightTime(new Date()) checks the
        // current instant, so the same call can give different results on either side of a
        // transition.
        if (handleDST && timeZone.useDaylightTime() && !timeZone.inDaylightTime(new Date())) {
            // One hour in milliseconds is subtracted before dividing down, so the packet carries
            // 3600 fewer seconds.
            long timeMilisMinusOne = timeMilis - 60 * 60 * 1000;
            msg_req.unix_time.set(timeMilisMinusOne / 1000);
            // The log turns the stored seconds back into milliseconds to print a Date.
            Log.d("Handling Dst::", "" + new Date(msg_req.unix_time.get()*1000L));
        } else {
            // Whole seconds since 1970, with the fraction dropped.
            msg_req.unix_time.set(timeMilis / 1000);
        }

        return extracByteArrayFromByteBuffer(msg_req.getByteBuffer());

    }

    /**
     * Header-only GET_DATE_TIME request.
     */
    public static byte[] getDateTime() {
        gatt_velnovex_general_t msg = new gatt_velnovex_general_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_DATE_TIME);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Header-only GET_HARDWARE_TYPE request.
     */
    public static byte[] getHardwareType() {
        gatt_velnovex_general_t msg = new gatt_velnovex_general_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_HARDWARE_TYPE);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Header-only GET_DEVICE_INFO request.
     */
    public static byte[] getDeviceInfo() {
        gatt_velnovex_general_t msg = new gatt_velnovex_general_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_DEVICE_INFO);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Deletes one alarm by its index, held in one byte.
     */
    public static byte[] deleteAlarm(int alarm_idx) {
        gatt_velnovex_del_alarm_t msg = new gatt_velnovex_del_alarm_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALARM);
        msg.alarmIdx.set((short) alarm_idx);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Header-only DELETE_ALL_ALARMS request; deleteAlarm removes a single entry instead.
     */
    public static byte[] deleteAllAlarm() {
        gatt_velnovex_general_t msg = new gatt_velnovex_general_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALL_ALARMS);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * enable becomes 1 or 0 in the byte after the action index. The log reads both values back
     * from the struct, so it shows what is sent.
     */
    public static byte[] enableDisableSchedule(int action_idx, boolean enable) {
        gatt_velnovex_enable_cfg_t msg = new gatt_velnovex_enable_cfg_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_ENABLE_FLAG);
        msg.action_idx.set((short) action_idx);
        msg.enable.set((short) (enable ? 1 : 0));
        Log.i("Command Type:", String.format(Locale.ENGLISH, "msgType: 0x%02X actionId: %d enable:%d",
                ((VelnovexApiCmdType) msg.message_type.get()).getValue(),
                msg.action_idx.get(),
                msg.enable.get()));
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Unlike most builders, this sets the header's seq_num from the caller. Interface 0 and an
     * invert flag of 1 are fixed; the three-argument overload below differs only by taking
     * interface_idx.
     */
    public static byte[] VelnovexStripSetColorLength(int seq_num, int strip_length) {
        gatt_velnovex_strip_color_len_t strip_len_add_msg = new gatt_velnovex_strip_color_len_t();
        strip_len_add_msg.message_type.set(VelnovexApiCmdType.VELNOVEX_SET_STRIP_COLOR_AT_LEN);
        strip_len_add_msg.interface_idx.set((short)(0));
        strip_len_add_msg.seq_num.set((short) seq_num);
        strip_len_add_msg.invert_color_at_ends.set((short) 1);


        strip_len_add_msg.length.set((short) strip_length); //strip length



        return extracByteArrayFromByteBuffer(strip_len_add_msg.getByteBuffer());
    }

    /**
     * Same as the two-argument overload, with interface_idx written into its own byte.
     */
    public static byte[] VelnovexStripSetColorLength(int seq_num, int strip_length, int interface_idx) {
        gatt_velnovex_strip_color_len_t strip_len_add_msg = new gatt_velnovex_strip_color_len_t();
        strip_len_add_msg.message_type.set(VelnovexApiCmdType.VELNOVEX_SET_STRIP_COLOR_AT_LEN);
        strip_len_add_msg.interface_idx.set((short)(interface_idx));
        strip_len_add_msg.seq_num.set((short) seq_num);
        strip_len_add_msg.invert_color_at_ends.set((short) 1);



        strip_len_add_msg.length.set((short) strip_length); //strip length

        return extracByteArrayFromByteBuffer(strip_len_add_msg.getByteBuffer());
    }

    /**
     * Config SET_STRIP with five parameter bytes: the strip length's low byte, then its high byte,
     * then board, interface and channel. A length of 300 gives 0x2C, 0x01.
     */
    public static byte[] VelnovexMultiStripSlaveConfigStripChannel( int board_id, int strip_length, int interface_idx, int strip_channel) {
        gatt_velnovex_config_t strip_len_add_msg = new gatt_velnovex_config_t();
        strip_len_add_msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        strip_len_add_msg.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_SET_STRIP.getValue()));
        strip_len_add_msg.parameter[0].set((short)(strip_length & 0xFF));
        strip_len_add_msg.parameter[1].set((short)(strip_length >> 8));
        strip_len_add_msg.parameter[2].set((short) board_id);
        strip_len_add_msg.parameter[3].set((short) interface_idx);
        strip_len_add_msg.parameter[4].set((short) strip_channel);
        return extracByteArrayFromByteBuffer(strip_len_add_msg.getByteBuffer());
    }

    /**
     * Produces exactly the same bytes as VelnovexMultiStripSlaveConfigStripChannel for the same
     * arguments.
     */
    public static byte[] VelnovexStripSetLengthWithDirection( int board_id, int strip_length, int interface_idx, int strip_channel) {
        gatt_velnovex_config_t strip_len_add_msg = new gatt_velnovex_config_t();
        strip_len_add_msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        strip_len_add_msg.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_SET_STRIP.getValue()));
        strip_len_add_msg.parameter[0].set((short)(strip_length & 0xFF));
        strip_len_add_msg.parameter[1].set((short)(strip_length >> 8));
        strip_len_add_msg.parameter[2].set((short) board_id);
        strip_len_add_msg.parameter[3].set((short) interface_idx);
        strip_len_add_msg.parameter[4].set((short) strip_channel);
        return extracByteArrayFromByteBuffer(strip_len_add_msg.getByteBuffer());
    }

    /**
     * Two bytes per entry of lengths: first the low 8 length bits, then a byte holding length bits
     * 8-9 in bits 0-1, the channel in bits 2-6 and a start flag in bit 7. channels and starts must
     * be at least as long as lengths, and at most eight entries fit the 16 parameter bytes.
     */
    public static byte[] VelnovexMultiChannelStripSetLengths(int lengths[], int channels[], int starts[]) {
        gatt_velnovex_strip_multichannel_config_t ml = new gatt_velnovex_strip_multichannel_config_t();
        ml.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        ml.config_cmd.set((short)VelnovexConfigCmdType.VELNOVEX_CONFIG_SET_MULTI_CH_STRIP.getValue());
        for (int i = 0; i < lengths.length; i++) {
            // The short cast keeps 16 bits, of which only the low 10 reach the packet.
            final short len = (short)lengths[i];
            final byte channel = (byte)channels[i];
            final byte start = (byte)starts[i];

            ml.parameter[i * 2 + 0].set((short)(len & 0xFF));
            // Length 600 (0x258), channel 3 and start 1 give 0x58, then 0x02 | 0x0C | 0x80 = 0x8E.
            // A start value other than 1 leaves bit 7 clear, and channels above 31 lose their high
            // bits to the 0x7C mask.
            ml.parameter[i * 2 + 1].set((short)(((len >> 8) & 0x3) | ((channel << 2) & 0x7C) | ((start == 1)?0x80:0x00)));
        }
        return extracByteArrayFromByteBuffer(ml.getByteBuffer());
    }

    /**
     * One parameter byte holds the controller type; the other four stay zero.
     */
    public static byte[] velnovexSetPwmLightingControllerType(int type) {
        gatt_velnovex_config_t strip_len_add_msg = new gatt_velnovex_config_t();
        strip_len_add_msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        strip_len_add_msg.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_CHANGE_LC_TYPE.getValue()));
        strip_len_add_msg.parameter[0].set((short)(type));
        return extracByteArrayFromByteBuffer(strip_len_add_msg.getByteBuffer());
    }

    /**
     * Fills the effect id, the color count, the speed and one RGB entry per list element in
     * gatt_velnovex_special_effect_para_t. The list must not exceed the five color slots. speed_ms
     * is truncated to whole milliseconds.
     */
    public static byte[] setSpecialEffects(int effect_type,
	int seq_num, double speed_ms, int numbeat, int color_segment_length, List<VelnovexSDK.StripRGBColor> color){
        gatt_velnovex_special_effect_para_t msg = new gatt_velnovex_special_effect_para_t();

        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SPECIAL_EFFECT);
        msg.effect_id.set((short)effect_type);
        msg.color_count.set((short)color.size());

        msg.speed.set((int)speed_ms);

        for (int i=0; i< color.size(); i++) {
            VelnovexSDK.StripRGBColor recvdColor = color.get(i);
            msg.colors[i].red.set((short)recvdColor.Red);
            msg.colors[i].green.set((short)recvdColor.Green);
            msg.colors[i].blue.set((short)recvdColor.Blue);
        }



        byte[] byteBufMsg = extracByteArrayFromByteBuffer(msg.getByteBuffer());
        int cmdType =  VelnovexApiCmdType.VELNOVEX_API_CMD_SET_STRIP_EFFECT.getValue();

        return byteBufMsg;
    }

        /**
         * true is sent as 1 in the disable byte.
         */
        public static byte[] enableDisableStreetLightDevice(boolean disable)
        {
            gatt_velnovex_set_slc_device_sts_t msg = new gatt_velnovex_set_slc_device_sts_t();
            msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_DISABLE_STREET_DEVICE);
            msg.is_slc_dev_disable.set((short)(disable ? 1:0));
            return extracByteArrayFromByteBuffer(msg.getByteBuffer());
        }

        /**
         * The threshold is sent in one byte.
         */
        public static byte[] setStreetLightSensorThreshold(int threshold)
        {
            gatt_velnovex_set_als_threshold_t msg = new gatt_velnovex_set_als_threshold_t();
            msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_STREET_ALS_THRESHOLD);
            msg.set_threshold.set((short)threshold);
            return extracByteArrayFromByteBuffer(msg.getByteBuffer());
        }


    /**
     * Splits rebootDelay into four parameter bytes, least significant first: 1000 becomes E8 03 00
     * 00. The fifth parameter stays zero.
     */
    public static byte[] enterDFUMode(int rebootDelay) {
        gatt_velnovex_config_t msg = new gatt_velnovex_config_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        msg.cmd_type.set((short)VelnovexConfigCmdType.VELNOVEX_CONFIG_ENTER_BOOTLOADER.getValue());
        msg.parameter[0].set((short)(rebootDelay & 0xFF));
        msg.parameter[1].set((short)((rebootDelay >> 8) & 0xFF));
        msg.parameter[2].set((short)((rebootDelay >> 16) & 0xFF));
        msg.parameter[3].set((short)((rebootDelay >> 24) & 0xFF));
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Parameter 0 is written as zero, the value a new struct already holds.
     */
    public static byte[] dropConnectionWithSlave() {
        gatt_velnovex_config_t msg = new gatt_velnovex_config_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        msg.cmd_type.set((short)VelnovexConfigCmdType.VELNOVEX_CONFIG_DROP_CONNECTION_WITH_SLAVE.getValue());
        msg.parameter[0].set((short)(0));
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * The byte widens to short with its sign kept, and the 8-bit slot stores the same bits back.
     */
    public static byte[] setConnectionDebugMode(byte enable) {
        gatt_velnovex_config_t msg = new gatt_velnovex_config_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        msg.cmd_type.set((short)VelnovexConfigCmdType.VELNOVEX_CONFIG_EN_CONNECTION_DEBUG.getValue());
        msg.parameter[0].set((short)(enable));
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }


    /**
     * Two one-byte settings, two 16-bit PPFD values, then the dimming mode byte. The log reads
     * them back from the struct, so it shows what will be sent.
     */
    public static byte[] sendCaliSensorDetails( int isSensorEnable,
                                             int sampleRate,
                                             int thresholdPpfd,
                                             int suppliedPpfd,
                                             int dimmingMode)
    {
        gatt_velnovex_set_sensor_enable_t msg = new gatt_velnovex_set_sensor_enable_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG_CALI_SENSOR);
        msg.sensor_enable.set((short)isSensorEnable);
        msg.sample_rate.set((short)sampleRate);
        msg.threshold_ppfd.set(thresholdPpfd);
        msg.supplied_ppfd.set(suppliedPpfd);
        msg.dimming_mode.set((short)dimmingMode);

        Log.i("Command Type:",String.format(Locale.ENGLISH,"==>setCaliSensor:msgType: 0x%02X sensor_enable: %d sampleRate: %d thresold Ppfd: %d supplied ppfd: %d dimming mode: %d"
                ,((VelnovexApiCmdType) msg.message_type.get()).getValue(),msg.sensor_enable.get(), msg.sample_rate.get(), msg.threshold_ppfd.get(), msg.supplied_ppfd.get(), msg.dimming_mode.get() ));
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Adds one 16-bit group id; delGroupID uses the same layout under DEL_GROUP_ID.
     */
    public static byte[] setGroupID(int grp_id) {

        gatt_velnovex_assign_group_id_t msg = new gatt_velnovex_assign_group_id_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_ADD_GROUP_ID);
        msg.new_group_id.set(grp_id);

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    public static byte[] delGroupID(int grp_id) {
        gatt_velnovex_assign_group_id_t msg = new gatt_velnovex_assign_group_id_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_DEL_GROUP_ID);
        msg.new_group_id.set(grp_id);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Header-only CLEAR_ALL_GROUP_IDS request.
     */
    public static byte[] delAllGroupID() {
        gatt_velnovex_general_t msg = new gatt_velnovex_general_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CLEAR_ALL_GROUP_IDS);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Header-only GET_GROUP_IDS request.
     */
    public static byte[] getGroupIDs() {
        gatt_velnovex_general_t msg = new gatt_velnovex_general_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_GROUP_IDS);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * The parameters come in the order key, group, node, while the struct places node_id before
     * group_id. Each setter targets its field by name, so the order on the wire is key, node,
     * group.
     */
    public static byte[] commissionWithId(int network_key, int groupId, int nodeId) {
        gatt_velnovex_commission_with_id_t msg = new gatt_velnovex_commission_with_id_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_COMMISSION_WITH_ID);
        msg.new_network_key.set(network_key);
        msg.group_id.set(groupId);
        msg.node_id.set(nodeId);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Header-only CLEAR_ALL_USER_DATA request.
     */
    public static byte[] manufacturerReset() {
        gatt_velnovex_general_t msg = new gatt_velnovex_general_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Wraps payload for the listed MAC addresses: the header, six bytes per address, then the
     * payload. A null or empty list returns null. Two addresses and a 10-byte payload give the
     * header plus 22 bytes, with proxy_data_len 22 and service_type_ttl 0x2F.
     */
    public static byte[] apiProxyByMAC(ArrayList<byte[]> listMAC, byte[] payload) {
        if(listMAC == null) {
            return null;
        }
        if(listMAC.size() == 0) {
            return null;
        }

        byte[] tmp = null;

        gatt_velnovex_proxy_msg_t new_apiProxy_macmsg = new gatt_velnovex_proxy_msg_t();
        new_apiProxy_macmsg.addr_amount.set((short)0);
        new_apiProxy_macmsg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_PROXY_MSG);

        // Sized from listMAC.size(), which equals addr_amount once the loop has run.
        tmp = new byte[new_apiProxy_macmsg.size() + (listMAC.size() * 6) + payload.length];
        int mloc = new_apiProxy_macmsg.size();

        // A payload of 17 bytes or fewer selects the 0x20 bit below.
        boolean ttl_issue_bc = payload.length <= 17;

        for(byte[] addr : listMAC) {
            // Addresses shorter than six bytes leave zeros in their slot and longer ones are cut
            // to six; each still moves mloc forward by six.
            System.arraycopy(addr, 0, tmp, mloc,  Math.min(addr.length, 6));
            mloc += 6;
            new_apiProxy_macmsg.addr_amount.set((short)(new_apiProxy_macmsg.addr_amount.get() + 1));
        }

        if ( ttl_issue_bc )
        {
            new_apiProxy_macmsg.service_type_ttl.set((short) (0x20 | 0x0F));
        }
        else
        {
            new_apiProxy_macmsg.service_type_ttl.set((short) (0x00 | 0x0F));
        }


        // Counts every byte that follows the header.
        new_apiProxy_macmsg.proxy_data_len.set((short)((new_apiProxy_macmsg.addr_amount.get()*6) + payload.length));
        // The header is serialized only now, after addr_amount, ttl and length are final, and it
        // fills the leading bytes of tmp.
        System.arraycopy(extracByteArrayFromByteBuffer(new_apiProxy_macmsg.getByteBuffer()), 0, tmp, 0, new_apiProxy_macmsg.size());
        // mloc points just past the last address slot.
        System.arraycopy(payload, 0, tmp, mloc, payload.length);
        return tmp;
    }

    /**
     * destAddr may hold up to six bytes and payload up to eight. Shorter inputs leave zeros;
     * longer ones index past the fixed arrays. The result is always the full fixed-size struct.
     */
    public static byte[] apiProxyTreeMeshByMAC(byte[] destAddr, byte[] payload) {

        gatt_velnovex_tree_mesh_proxy_msg_t new_apiProxyTree_macmsg = new gatt_velnovex_tree_mesh_proxy_msg_t();
        new_apiProxyTree_macmsg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TREE_MESH_PROXY);
        for(int i = 0; i < destAddr.length; i ++){
            new_apiProxyTree_macmsg.dst_mac_address[i].set(destAddr[i]);
        }
        for(int i = 0; i < payload.length; i++){
            new_apiProxyTree_macmsg.payload[i].set(payload[i]);
        }
        return extracByteArrayFromByteBuffer(new_apiProxyTree_macmsg.getByteBuffer());
    }


    /**
     * hops_from_controller is fixed at 1.
     */
    public static byte[] heartBeat(){
        gatt_velnovex_heart_beat_t heartBeatmsg = new gatt_velnovex_heart_beat_t();
        heartBeatmsg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_HEARTBEAT);
        heartBeatmsg.hops_from_controller.set((short)1);
        return extracByteArrayFromByteBuffer(heartBeatmsg.getByteBuffer());
    }

    /**
     * @Note
     * Removes the trailing zeros of a byte array, keeping one zero byte after the last non-zero byte.
     */
    static byte[] trimArray(byte[] buffer, int length) {
        byte[] finalbuf;

        // Scans back from the end to the last non-zero index; blen ends at -1 for an all-zero
        // buffer.
        int blen = buffer.length - 1;
        while(blen >= 0)
        {
            if(buffer[blen] != 0)
            {
                break;
            }
            blen--;
        }

        finalbuf = Arrays.copyOf(buffer, blen + 1);

        if(finalbuf.length != length) {
        }

        // Keeps one byte past the last non-zero one: [5, 0, 7, 0, 0] becomes [5, 0, 7, 0], and an
        // all-zero buffer becomes [0]. When the last byte is non-zero, copyOf pads a zero, so [5,
        // 7] becomes [5, 7, 0].
        return Arrays.copyOf(buffer, blen + 2);
    }

    /**
     * Builds a SET_SCHEDULE entry whose actions depend on scheduleType: 0, 1, 3 and 4 set a color
     * then off; 2 an effect then off; 9 a candle effect with color then off; 5 off alone; 6 on
     * alone. Any other value leaves both action bytes zero. The local time is converted to GMT and
     * then to BCD.
     */
    public static byte[] setScheduleWithType(int scheduleType, int index,
										    int sceneIdx, VelnovexSDK.VelnovexColor color,
										    int effectIdx, long duration_in_second,
										    int hr, int min, int dayOfWeek) {

        Log.d("==>>", "setScheduleWithType called for type :  " + scheduleType);
        final VelnovexApiCmdType cmdTypeToSend = VelnovexApiCmdType.VELNOVEX_API_CMD_SET_SCHEDULE;
        Log.d("==>>", "VelnovexApiCmdType.VELNOVEX_API_CMD_SET_SCHEDULE -->> " + cmdTypeToSend);

        gatt_velnovex_set_schedule_t msg = new gatt_velnovex_set_schedule_t();
        // Header sequence byte, set to 0xFF here, while the network key bytes stay zero.
        msg.seq_num.set((short) 0xFF);
        msg.message_type.set(cmdTypeToSend);
        msg.start_action_idx.set((short) index);
        switch(scheduleType) {
            case 0: case 1: case 3: case 4:
            msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_COLOR);
            msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_OFF);
            msg.scene_idx.set((short) sceneIdx);
            msg.pattern_color.Red.set((short)color.Red);
            msg.pattern_color.Green.set((short)color.Green);
            msg.pattern_color.Blue.set((short)color.Blue);
            msg.pattern_color.White.set((short)color.White);
            msg.pattern_color.Brightness.set((short)color.Brightness);
            msg.pattern_color.Reserved.set((short)0);

            break;
            // For effects, the effect index goes into scene_idx and the color stays zero.
            case 2:
                msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_EFFECT);
                msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_OFF);
                msg.scene_idx.set((short) effectIdx);
                break;
            case 9:
                msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_CANDLE_EFFECT);
                msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_OFF);
                msg.scene_idx.set((short) sceneIdx);
                msg.pattern_color.Red.set((short)color.Red);
                msg.pattern_color.Green.set((short)color.Green);
                msg.pattern_color.Blue.set((short)color.Blue);
                msg.pattern_color.White.set((short)color.White);
                msg.pattern_color.Brightness.set((short)color.Brightness);
                msg.pattern_color.Reserved.set((short)0);
                break;
            case 5://this case relates to OFF schedule
                msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_OFF);
                msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_NONE);
                msg.scene_idx.set((short) sceneIdx);
                break;
            case 6://this case relates to ON schedule
                msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_ON);
                msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_NONE);
                msg.scene_idx.set((short) sceneIdx);
                break;
        }

        // alarm_idx takes sceneIdx in every case, even when scene_idx holds effectIdx.
        msg.alarm_idx.set((short) sceneIdx);
        msg.alarm_type.set((short) 0);

        // Duration is always counted in seconds here.
        msg.time_unit.set(TimeUnit.TIME_UNIT_SECOND);

        convertInterval(duration_in_second);
        // Cast to int and stored in a 16-bit field.
        msg.duration.set((int)duration_in_second);
        // A zero duration overrides the end action chosen in the switch, so no end action is sent.
        if(duration_in_second == 0) {
            msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_NONE);
        }

        TimeZone tz = TimeZone.getDefault();

        // Local 7:45 in a zone at UTC+2 becomes 5:45 GMT and is sent as 0x05 and 0x45.
        GMT_TIME gmt_time = convertToGMTHourMinute(tz,hr,min);
        msg.hour.set((short)bin2bcd((byte)gmt_time.gmt_hour.get()));
        msg.minute.set((short)bin2bcd((byte)gmt_time.gmt_minute.get()));
        // dayOfWeek is sent unchanged.
        msg.days_in_week.set((short) dayOfWeek);

        Log.d("==>>", "duration:" + duration_in_second + " end_action_type" + msg.end_action_type);

        Log.d("==>>", "setScheduleWithType array : "+Arrays.toString(extracByteArrayFromByteBuffer(msg.getByteBuffer())));

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * This Function will be used to schedule the Effects in Strip
     */
    public static byte[] setStripEffectScheduleWithType(int scheduleType, int startIdx,
                                                        int alarmIdx, int sceneIdx,
                                                        long durationInSecond, int hr,
                                                        int min, int daysOfWeek,
                                                        int trigger_type, int speed_ms,
                                                        int effect_id, int beat,
                                                        int color_segment_length, int[] color) {

        // Reuses the schedule layout for strip effects by packing effect data into pattern_color.
        // Red holds the color count and scaled speed, Green the beat and effect id, and Blue
        // through Reserved a scaled segment length and up to five color codes. Missing colors
        // become zero and colors past the fifth are dropped, but the count nibble still takes
        // color.length.
        int[] local_color = new int[5];
        int numberOfColor = color.length;
        for (int i = 0; i < 5; i++) {
            if (i<numberOfColor) {
                try {
                    local_color[i] = color[i];
                } catch (Exception e) {
                    local_color[i] = 0x00;
                }
            }else
                local_color[i] = 0x00;
        }


        final VelnovexApiCmdType cmdTypeToSend = VelnovexApiCmdType.VELNOVEX_API_CMD_SET_SCHEDULE;
        gatt_velnovex_set_schedule_t msg= new gatt_velnovex_set_schedule_t();
        msg.seq_num.set((short) 0xFF);
        msg.message_type.set(cmdTypeToSend);
        msg.start_action_idx.set((short) startIdx);
        msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_STRIP_EFFECT);
        msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_OFF);

        msg.scene_idx.set((short) sceneIdx);
        // Speed maps 1-500 ms onto 0-15: 250 ms gives (249 * 16) / 500 = 7, so three colors make
        // Red 0x37.
        short scaled = (short) (((speed_ms - 1) * 16)/500);
        msg.pattern_color.Red.set((short) ((numberOfColor << 4) | scaled));
        // Beat goes in the high nibble and effect id in the low one; each must fit four bits.
        msg.pattern_color.Green.set((short) ((beat<<4) | effect_id));

        // Segment length maps onto three bits: 100 gives 100 * 8 / 200 = 4, placed in Blue's top
        // bits as 0x80.
        scaled = (short)((color_segment_length * 8)/200);
        msg.pattern_color.Blue.set((short)((scaled << 5) | local_color[0]));
        // The shifts line up for 5-bit codes. Color 0 sits in Blue's low bits and color 1 in White
        // bits 2-6. Color 2 is split, with its top two bits in White and its low three in
        // Brightness's top bits. Color 3 sits in Brightness's low bits, and color 4 alone fills
        // Reserved.
        msg.pattern_color.White.set((short)((local_color[1] << 2) | (local_color[2] >> 3)));
        msg.pattern_color.Brightness.set((short)((local_color[2] << 5) | local_color[3]));
        msg.pattern_color.Reserved.set((short)(local_color[4]));

        msg.alarm_idx.set((short) alarmIdx);
        // The caller's trigger_type, unlike the fixed zero in setScheduleWithType.
        msg.alarm_type.set((short) trigger_type);
        msg.time_unit.set(TimeUnit.TIME_UNIT_SECOND);
        msg.duration.set((int)durationInSecond);
        // As in setScheduleWithType, a zero duration turns the end action into NONE.
        if(durationInSecond == 0x00) {
            msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_NONE);
        }
        TimeZone tz = TimeZone.getDefault();
        GMT_TIME gmt_time = convertToGMTHourMinute(tz,hr,min);
        msg.hour.set((short)bin2bcd((byte)gmt_time.gmt_hour.get()));
        msg.minute.set((short)bin2bcd((byte)gmt_time.gmt_minute.get()));
        msg.days_in_week.set((short) daysOfWeek);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * New strip effect schedule; up to 8 colors are packed into the pattern color bytes,
     * the color count and speed into the alarm index.
     */

    public static byte[] setNewStripEffectScheduleWithType(int scheduleType, int startIdx,
                                                            int endIdx, int sceneIdx,
                                                            long durationInSecond, int hr,
                                                            int min, int daysOfWeek,
                                                            int trigger_type, int speed_ms,
                                                            int effect_id, int beat,
                                                            int color_segment_length,
                                                            int[] color, boolean isEffectUseCustomColor) {

        // Like setStripEffectScheduleWithType, but pattern_color carries up to eight 6-bit color
        // codes, four per three bytes. The color count and the speed nibble move into alarm_idx.
        // isEffectUseCustomColor picks CUSTOM_COLOR_EFFCT over NEW_STRIP_EFFECT as the start
        // action.
        int[] local_color = new int[8];
        int numberOfColor = color.length;
        for (int i = 0; i < 8; i++) {
            if (i < numberOfColor) {
                try {
                    local_color[i] = color[i];
                } catch (Exception e) {
                    local_color[i] = 0x00;
                }
            } else
                local_color[i] = 0x00;
        }

        Log.i("NewStripEffectSchedule", "colors" + Arrays.toString(local_color));
        final VelnovexApiCmdType cmdTypeToSend = VelnovexApiCmdType.VELNOVEX_API_CMD_SET_SCHEDULE;
        gatt_velnovex_set_schedule_t msg = new gatt_velnovex_set_schedule_t();
        msg.seq_num.set((short) 0xFF);
        msg.message_type.set(cmdTypeToSend);
        msg.start_action_idx.set((short) startIdx);
        if (isEffectUseCustomColor)msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_CUSTOM_COLOR_EFFCT);
        else msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_NEW_STRIP_EFFECT);
        msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_OFF);

        msg.scene_idx.set((short) sceneIdx);
        // Same 0-15 speed scale as the older strip builder: 500 ms gives 15.
        short speedNibble = (short) (((speed_ms - 1) * 16) / 500);

        // Colors 0-3 fill 24 bits of Red, Green and Blue. Color 0 sits in Red bits 0-5. Color 1
        // puts its low two bits in Red bits 6-7 and its high four in Green bits 0-3. Color 2 puts
        // its low four in Green's high nibble and its high two in Blue bits 0-1. Color 3 sits in
        // Blue bits 2-7.
        msg.pattern_color.Red.set((short) (local_color[0] | (short)(local_color[1] << 6)));  //0011_1111 | (0011_1111 << 6 )
        msg.pattern_color.Green.set((short) ((local_color[1] >> 2)  | (short) (local_color[2] << 4)));
        msg.pattern_color.Blue.set((short) ((local_color[2] >> 4)  | (short) (local_color[3] << 2)));
        // Colors 4-7 repeat the same pattern across White, Brightness and Reserved.
        msg.pattern_color.White.set((short) (local_color[4] | (short) (local_color[5] << 6)));
        msg.pattern_color.Brightness.set((short) ((local_color[5] >> 2)  | (short) (local_color[6] << 4)));
        msg.pattern_color.Reserved.set((short) ((local_color[6] >> 4)  | (short) (local_color[7] << 2)));

        // Count in the low nibble, speed in the high nibble: three colors at 500 ms give 3 | 0xF0
        // = 0xF3. The count is color.length, even above eight.
        msg.alarm_idx.set((short)(numberOfColor | (speedNibble << 4)));
        msg.alarm_type.set((short) trigger_type);
        msg.time_unit.set(TimeUnit.TIME_UNIT_SECOND);
        msg.duration.set((int) durationInSecond);
        if (durationInSecond == 0x00) {
            msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_NONE);
        }
        TimeZone tz = TimeZone.getDefault();
        GMT_TIME gmt_time = convertToGMTHourMinute(tz, hr, min);
        msg.hour.set((short) bin2bcd((byte) gmt_time.gmt_hour.get()));
        msg.minute.set((short) bin2bcd((byte) gmt_time.gmt_minute.get()));
        msg.days_in_week.set((short) daysOfWeek);
        Log.i("NewStripEffectSchedule","Data:"+Arrays.toString(extracByteArrayFromByteBuffer(msg.getByteBuffer())));
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }


    /**
     * Builds a circadian schedule: a 16-bit index word, a GMT start time in BCD, a days byte and
     * ten 12-bit slots. Fewer than ten slots are padded with default CircadianTimeSlot objects.
     * Slots beyond ten are not sent, though the count bits still take slots.length.
     */
    public static byte[] setWalaCircadianScheduleWithType(int scheduleType,
                                                       int newAlarmIdx,
                                                       int alarmIdx,
                                                       int numberOfSlots,
                                                       int hr,
                                                       int min,
                                                       int daysOfWeek,
                                                       int startOrStopTime,
                                                       VelnovexSDK.CircadianTimeSlot[] slots)
    {
        gatt_velnovex_set_circadian_schedule_t msg = new gatt_velnovex_set_circadian_schedule_t();

        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_WALA_SCHEDULE);
        // startOrStopTime 1, newAlarmIdx 2, alarmIdx 1 and three slots give 0x8000 | 0x0800 |
        // 0x0020 | 3 = 0x8823. Each index must fit five bits, or it overlaps its neighbor.
        msg.indexes_and_segments.set((startOrStopTime << 15)|(newAlarmIdx << 10) | (alarmIdx << 5) | (slots.length));
        final TimeZone tz = TimeZone.getDefault();
        GMT_TIME gmt_time = convertToGMTHourMinute(tz,hr,min);
        msg.start_time_hrs.set((short)bin2bcd((byte)gmt_time.gmt_hour.get()));
        msg.start_time_mis.set((short)bin2bcd((byte)gmt_time.gmt_minute.get()));
        msg.days_of_week.set((short)daysOfWeek);


        // Pad to 10 slots with empty entries
        VelnovexSDK.CircadianTimeSlot[] slotl = new VelnovexSDK.CircadianTimeSlot[10];
        // Padding keeps all ten fixed slot positions filled, so the packing below can index every
        // one of them.
        for(int i=0 ; i<slotl.length; i++)
        {
            if ( i < slots.length ) { slotl[i] = slots[i]; }
            else { slotl[i] = new VelnovexSDK.CircadianTimeSlot(); }
        }


        // Two slots go into three bytes: the first slot's color and brightness, then its time with
        // the second slot's color, then the second slot's brightness and time. Each segment value
        // must fit four bits, or its high bits overlap the neighboring nibble.
        msg.color_schdule_seg_1_2[0].set((short) ((slotl[0].colorSegment << 4 ) | slotl[0].brgSegment));
        msg.color_schdule_seg_1_2[1].set((short) ((slotl[0].timeSegment << 4 ) | slotl[1].colorSegment));
        msg.color_schdule_seg_1_2[2].set((short) ((slotl[1].brgSegment << 4 ) | slotl[1].timeSegment));

        msg.color_schdule_seg_3_4[0].set((short) ((slotl[2].colorSegment << 4 ) | slotl[2].brgSegment));
        msg.color_schdule_seg_3_4[1].set((short) ((slotl[2].timeSegment << 4 ) | slotl[3].colorSegment));
        msg.color_schdule_seg_3_4[2].set((short) ((slotl[3].brgSegment << 4 ) | slotl[3].timeSegment));

        msg.color_schdule_seg_5_6[0].set((short) ((slotl[4].colorSegment << 4 ) | slotl[4].brgSegment));
        msg.color_schdule_seg_5_6[1].set((short) ((slotl[4].timeSegment << 4 ) | slotl[5].colorSegment));
        msg.color_schdule_seg_5_6[2].set((short) ((slotl[5].brgSegment << 4 ) | slotl[5].timeSegment));

        msg.color_schdule_seg_7_8[0].set((short) ((slotl[6].colorSegment << 4 ) | slotl[6].brgSegment));
        msg.color_schdule_seg_7_8[1].set((short) ((slotl[6].timeSegment << 4 ) | slotl[7].colorSegment));
        msg.color_schdule_seg_7_8[2].set((short) ((slotl[7].brgSegment << 4 ) | slotl[7].timeSegment));

        msg.color_schdule_seg_9_10[0].set((short) ((slotl[8].colorSegment << 4 ) | slotl[8].brgSegment));
        msg.color_schdule_seg_9_10[1].set((short) ((slotl[8].timeSegment << 4 ) | slotl[9].colorSegment));
        msg.color_schdule_seg_9_10[2].set((short) ((slotl[9].brgSegment << 4 ) | slotl[9].timeSegment));

        Log.d("==>>", "calling setWalaCircadianScheduleWithType::"+msg.message_type);
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());

    }

    /**
     * Splits each coordinate, after VelnovexSDK.round(value, 4), into its integer part and the
     * absolute fraction times 10000. A rounded latitude of -33.8688 is sent as -33 and 8688. Year
     * and timezone go in as given.
     */
    public static byte[] setAstroLatLng(double latitude, double longitude, boolean isDST, int year, int timezone) {
        gatt_velnovex_astro_time_w_lat_long_t msg = new gatt_velnovex_astro_time_w_lat_long_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_ASTRO_META_DATA);

        msg.DST.set((short)(isDST ? 1:0));
        double lati = VelnovexSDK.round(latitude,4);
        Log.i("AstroTimePacking....","RoundedLat:"+lati);
        int lat1 = (int)lati;
        // Math.abs keeps the fraction positive, and Math.round absorbs floating-point error such
        // as 8687.9999.
        int lat2 = (int)Math.round(Math.abs((lati-lat1)*10000.0));
        Log.i("AstroTimePacking....","lat1:"+lat1);
        msg.latitude1.set((short) lat1);
        Log.i("AstroTimePacking....","lat2:"+lat2);
        msg.latitude2.set((short) lat2);

        double longi = VelnovexSDK.round(longitude,4);
        Log.i("AstroTimePacking....","RoundedLng:"+longi);
        int lng1 = (int)longi;
        Log.i("AstroTimePacking....","lng1:"+lng1);
        int lng2 = (int)Math.round(Math.abs((longi-lng1)*10000));
        msg.longitude1.set((short) lng1);
        Log.i("AstroTimePacking....","lng2:"+lng2);
        msg.longitude2.set((short) lng2);

        msg.year.set((short) year);
        msg.timezone.set ((short) timezone);
        // The try guards only the log formatting; if that fails, the error is logged and the
        // packet is still returned.
        try {
            Log.i("AstroTimePacking....", String.format(Locale.ENGLISH, "msg Type::0x%02X lat1:%d lat2:%d lng1:%d lng2:%d DST:%d year:%d tz:%d",
                    ((VelnovexApiCmdType) msg.message_type.get()).getValue(),
                    msg.latitude1.get(),
                    msg.latitude2.get(),
                    msg.longitude1.get(),
                    msg.longitude2.get(),
                    msg.DST.get(),
                    msg.year.get(),
                    msg.timezone.get()));
        }catch (Exception e){
            Log.e("AstroTimePacking....","message::"+ e.getMessage());
        }
        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Sends an astro schedule with explicit start and end epoch values and a signed second offset.
     * Hour and minute go through the same GMT and BCD conversion as the other schedules here.
     */
    public static byte[] setAstroSchedule(int  action_type,
                                          int  action_id, // index to store this entry as
                                          int acGroup, int reserved,
                                          int hr, int min,
                                          int daysOfWeek,
                                          int  schedule_type,
                                          long alarm_start_time,
                                          long alarm_end_time,
                                          int deltaSec) {
        gatt_velnovex_astro_schedule_t msg = new gatt_velnovex_astro_schedule_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_ASTRO_SCHEDULE_DATA);

        msg.action_id.set((short) action_id);
        msg.action_type.set((short) action_type);
        msg.schedule_type.set((short) schedule_type);
        msg.daysofweek.set((short) daysOfWeek);
        msg.start_day_u_time.set(alarm_start_time);
        msg.end_day_u_time.set(alarm_end_time);
        // The short cast keeps offsets from -32768 to 32767 seconds intact.
        msg.delta_sec.set((short) deltaSec);

        TimeZone tz = TimeZone.getDefault();
        GMT_TIME gmt_time = convertToGMTHourMinute(tz, hr, min);

        msg.hour.set((short)bin2bcd((byte)gmt_time.gmt_hour.get()));
        msg.minute.set((short)bin2bcd((byte)gmt_time.gmt_minute.get()));


        Log.i("Astro Packing",String.format(Locale.ENGLISH,"Details:type: 0x%02X aId:%d acType:%d Sche Type:%d weekdays:%d startDateinSec:%d endDateinSec:%d deltaSec:%d Hour:%d Min:%d",
                ((VelnovexApiCmdType) msg.message_type.get()).getValue(),
                msg.action_id.get(),
                msg.action_type.get(),
                msg.schedule_type.get(),
                msg.daysofweek.get(),
                msg.start_day_u_time.get(),
                msg.end_day_u_time.get(),
                msg.delta_sec.get(),
                msg.hour.get(),
                msg.minute.get()));

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Astro schedule in the shared schedule layout. No end action, zero duration and seconds as
     * the unit are fixed, and alarm_idx mirrors action_idx.
     */
    public static byte[] setNewAstroSchedule(
                            int action_type, //1 = astro on, otherwise astro off
                            int action_idx,// index to store this entry as
                            int hr,
                            int min,
                            int daysOfWeek,
                            int schedule_type,
                            int deltaSec
                            ) {

        gatt_velnovex_set_new_astro_schedule_t msg = new gatt_velnovex_set_new_astro_schedule_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_ASTRO_SCHEDULE);

        // Any action_type other than 1, including 0 and 2, yields ASTRO_OFF.
        msg.start_action_type.set(action_type==1?(ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_ON):(ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_OFF));
        msg.start_action_idx.set((short) action_idx);

        msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_NONE);

        msg.schedule_type.set((short) schedule_type);

        msg.delta_sec.set((short) deltaSec);

        msg.alarm_idx.set((short) action_idx);
        msg.alarm_type.set((short)0);

        msg.time_unit.set(TimeUnit.TIME_UNIT_SECOND);

        msg.duration.set(0);
        TimeZone tz = TimeZone.getDefault();
        GMT_TIME gmt_time = convertToGMTHourMinute(tz, hr, min);
        msg.hour.set((short)bin2bcd((byte)gmt_time.gmt_hour.get()));
        msg.minute.set((short)bin2bcd((byte)gmt_time.gmt_minute.get()));
        msg.days_in_week.set((short) daysOfWeek);

        Log.i("Astro Packing",String.format(Locale.ENGLISH,"Details:type: 0x%02X aId:%d acType:%s Sche Type:%d weekdays:%d deltaSec:%d Hour:%d Min:%d",
                ((VelnovexApiCmdType) msg.message_type.get()).getValue(),
                msg.start_action_idx.get(),
                msg.start_action_type.get().name(),
                msg.schedule_type.get(),
                msg.days_in_week.get(),
                msg.delta_sec.get(),
                msg.hour.get(),
                msg.minute.get()));

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Only the brightness case writes street_light_brightness; astro on and astro off send it as
     * zero. The argument order is hr, brightness, min. alarm_idx mirrors action_idx, and the
     * duration is fixed at zero.
     */
    public static byte[] setStreetLightSchedule(
            int action_type, //1 = astro on, 2 = astro off, otherwise brightness
            int action_idx,// index to store this entry as
            int hr,
            int brightness,
            int min,
            int daysOfWeek,
            int schedule_type,
            int deltaSec
    ) {

        gatt_velnovex_set_street_light_schedule_t msg = new gatt_velnovex_set_street_light_schedule_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_STREET_LIGHT_SCHEDULE);
        if(action_type == 1) {
            msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_ON);
        }
        else if(action_type == 2) {
            msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_OFF);
        }
        else {
            msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_STREET_LIGHT_BRIGHTNESS);
            msg.street_light_brightness.set((short) brightness);
        }

        msg.start_action_idx.set((short) action_idx);

        msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_NONE);

        msg.schedule_type.set((short) schedule_type);

        msg.delta_sec.set((short) deltaSec);

        msg.alarm_idx.set((short) action_idx);
        msg.alarm_type.set((short)0);

        msg.time_unit.set(TimeUnit.TIME_UNIT_SECOND);

        msg.duration.set(0);
        TimeZone tz = TimeZone.getDefault();
        GMT_TIME gmt_time = convertToGMTHourMinute(tz, hr, min);
        msg.hour.set((short)bin2bcd((byte)gmt_time.gmt_hour.get()));
        msg.minute.set((short)bin2bcd((byte)gmt_time.gmt_minute.get()));
        msg.days_in_week.set((short) daysOfWeek);

        Log.i("StreetLight Packing",String.format(Locale.ENGLISH,"Details:type: 0x%02X aId:%d acType:%s Sche Type:%d weekdays:%d deltaSec:%d Hour:%d Min:%d BR:%d",
                ((VelnovexApiCmdType) msg.message_type.get()).getValue(),
                msg.start_action_idx.get(),
                msg.start_action_type.get().name(),
                msg.schedule_type.get(),
                msg.days_in_week.get(),
                msg.delta_sec.get(),
                msg.hour.get(),
                msg.minute.get(),
                msg.street_light_brightness.get()));

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Builds the same bytes as setStreetLightSchedule for the same arguments, except for the
     * SET_ASTRO_AC_PWM_SCHEDULE command.
     */
    public static byte[] setAcPwmSchedule(
            int action_type, //1 = astro on, 2 = astro off, otherwise brightness
            int action_idx,// index to store this entry as
            int hr,
            int brightness,
            int min,
            int daysOfWeek,
            int schedule_type,
            int deltaSec
    ) {

        gatt_velnovex_set_street_light_schedule_t msg = new gatt_velnovex_set_street_light_schedule_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_ASTRO_AC_PWM_SCHEDULE);
        if(action_type == 1) {
            msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_ON);
        }
        else if(action_type == 2) {
            msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_OFF);
        }
        else {
            msg.start_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_STREET_LIGHT_BRIGHTNESS);
            msg.street_light_brightness.set((short) brightness);
        }

        msg.start_action_idx.set((short) action_idx);

        msg.end_action_type.set(ScheduleBroadcastActionType.SCHEDULE_ACTION_NONE);

        msg.schedule_type.set((short) schedule_type);

        msg.delta_sec.set((short) deltaSec);

        msg.alarm_idx.set((short) action_idx);
        msg.alarm_type.set((short)0);

        msg.time_unit.set(TimeUnit.TIME_UNIT_SECOND);

        msg.duration.set(0);
        TimeZone tz = TimeZone.getDefault();
        GMT_TIME gmt_time = convertToGMTHourMinute(tz, hr, min);
        msg.hour.set((short)bin2bcd((byte)gmt_time.gmt_hour.get()));
        msg.minute.set((short)bin2bcd((byte)gmt_time.gmt_minute.get()));
        msg.days_in_week.set((short) daysOfWeek);

        Log.i("StreetLight Packing",String.format(Locale.ENGLISH,"Details:type: 0x%02X aId:%d acType:%s Sche Type:%d weekdays:%d deltaSec:%d Hour:%d Min:%d BR:%d",
                ((VelnovexApiCmdType) msg.message_type.get()).getValue(),
                msg.start_action_idx.get(),
                msg.start_action_type.get().name(),
                msg.schedule_type.get(),
                msg.days_in_week.get(),
                msg.delta_sec.get(),
                msg.hour.get(),
                msg.minute.get(),
                msg.street_light_brightness.get()));

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * is_tzone_g_gmt is 1 when the default zone's offset is positive at alarm_start_time, which
     * TimeZone.getOffset reads as milliseconds since 1970. Zones at or behind UTC give 0.
     */
    public static byte[] setCalenderSchedule(int action_id, long alarm_start_time, long alarm_end_time, int max_year) {
        gatt_velnovex_calender_alarm_t msg = new gatt_velnovex_calender_alarm_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_CALENDER_ALARM);
        msg.action_id.set((short) action_id);
        msg.start_day_u_time.set(alarm_start_time);
        msg.end_day_u_time.set(alarm_end_time);
        msg.max_year.set((short) max_year);
        msg.is_tzone_g_gmt.set((short)(TimeZone.getDefault().getOffset(alarm_start_time) > 0 ? 1: 0));

        Log.i("Calender Schedule::",String.format(Locale.ENGLISH,"Details:type: 0x%02X aId:%d startDateinSec:%d endDateinSec:%d maxYear:%d  isTzoneGmt:%d",
                ((VelnovexApiCmdType) msg.message_type.get()).getValue(),
                msg.action_id.get(),
                msg.start_day_u_time.get(),
                msg.end_day_u_time.get(),
                msg.max_year.get(),
                msg.is_tzone_g_gmt.get()));

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Builds a pairing message from the bottom up: a one-byte argument [1, status], a
     * GTW_PAIR_INFO sub message sized to that argument, and a host message whose msg holds msgLen
     * = 1 + 1 + 2 = 4 bytes: app_cmd_type, 1, 1, status. Unlike the other gateway builders, its
     * result is not trimmed.
     */
    public static byte[] setGatewayPairingInfo(int status)
    {
        gatt_velnovex_linux_host_sub_msg_arg_t msgArg = new gatt_velnovex_linux_host_sub_msg_arg_t(1);
        msgArg.arg_len.set((short)1);
        msgArg.arg[0].set((short) status);

        gatt_velnovex_linux_host_sub_msg_t msgHost = new gatt_velnovex_linux_host_sub_msg_t(msgArg.size());
        msgHost.app_cmd_type.set((short)velnoVex_APP_CMD_TYPE.VELNOVEX_APP_CMD_TYPE_GTW_PAIR_INFO.getValue());

        msgHost.no_agrs.set((short)1);

        final byte byfind[] = extracByteArrayFromByteBuffer(msgArg.getByteBuffer());
        for(int i = 0 ; i < byfind.length ; i++)
        {
            msgHost.args[i].set((short)byfind[i]);
        }

        // The argument length, its length byte, and the two sub message header bytes.
        int msgLen = msgArg.arg_len.get() + 1 + 2;
        gatt_velnovex_linux_host_msg_t msg = new gatt_velnovex_linux_host_msg_t(msgLen);
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_LINUX_HOST_MSG);
        msg.msg_len.set((short) msgLen);

        final byte byfindMsg[] = extracByteArrayFromByteBuffer(msgHost.getByteBuffer());
        for (int i = 0; i < byfindMsg.length; i++)
        {
            msg.msg[i].set((short) byfindMsg[i]);
        }

        Log.i("setGatewayPairingInfo", msg.size() + " " + status + " " + msgHost.app_cmd_type.get() );
        Log.i("setGatewayPairingInfo", "Message Length:" + msg.msg.length);
        Log.i("setGatewayPairingInfo","submessage Length:" + msgHost.args.length);

        Log.i("setGatewayPairingInfo", "Data:"+ VelnovexSDK.bytesToString(extracByteArrayFromByteBuffer(msg.getByteBuffer())));

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Two one-byte settings, three 16-bit values and a percentage byte, in struct order; the log
     * reads the values back from the struct.
     */
    public static byte[] setWalaSensorConfig(int isActive,int sensorOperationMode,int thresholdLux,int holdTime, int updateRate,int percentageChange)
    {
        gatt_velnovex_daylight_sensor_config_t msg = new gatt_velnovex_daylight_sensor_config_t();
        msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG_WALA_SENSOR);
        msg.is_sensor_active.set((short) isActive);
        msg.operation_mode.set((short) sensorOperationMode);
        msg.threshold_lux.set(thresholdLux);
        msg.hold_time.set(holdTime);
        msg.update_rate.set(updateRate);
        msg.percentage_change.set((short) percentageChange);

        Log.i("Command Type:",String.format(Locale.ENGLISH,"==>setsensorDetails:msgType: 0x%02X isSensorActive:%d operationMode:%d thresoldLux: %d holdTime: %d update rate: %d perc Change: %d"
                , ((VelnovexApiCmdType) msg.message_type.get()).getValue(), msg.is_sensor_active.get(), msg.operation_mode.get(),msg.threshold_lux.get(),msg.hold_time.get(),msg.update_rate.get(),msg.percentage_change.get()));

        return extracByteArrayFromByteBuffer(msg.getByteBuffer());
    }

    /**
     * Result pair of convertInterval: a count and the TimeUnit it is measured in.
     */
    private static class TIME_VAL {
        int interval;
        TimeUnit unit;
    }

    /**
     * Single instances returned by convertInterval and convertToGMTHourMinute. Each call
     * overwrites the previous result, so callers must read the fields before calling again.
     */
    private static final TIME_VAL convertResult = new TIME_VAL();
    private static final GMT_TIME gmtResult = new GMT_TIME();

    /**
     * Shifts a local hour and minute to GMT by tz's offset at the current instant. Adding a day
     * before subtracting keeps the total positive, and the modulo wraps it into one day: 3:30 in a
     * zone at UTC+5:30 gives 210 + 1440 - 330 = 1320, which is 22:00.
     */
    private static GMT_TIME convertToGMTHourMinute(TimeZone tz, int hour, int min) {
        // getOffset includes any DST in effect now, and dividing by 60000 turns it into minutes.
        final long tzOffset = tz.getOffset(new Date().getTime()) / 60 / 1000; // In minutes
        long totMin = hour * 60 + min; // 3:30 am -> 210
        long deltaDay = 24 * 60; // 24 hours
        totMin += deltaDay;
        totMin -= tzOffset;
        totMin %= deltaDay;
        long gmtMin = totMin % 60;
        // gmtMin is the remainder, so subtracting it leaves an exact multiple of 60.
        long gmtHr = (totMin - gmtMin) / 60;

        GMT_TIME gmt_time = VelnovexPacking.gmtResult;
        gmt_time.gmt_hour.set((short) gmtHr);
        gmt_time.gmt_minute.set((short) gmtMin);

        return gmt_time;
    }



    /**
     * Picks the finest unit whose count stays under 0xFFFF: milliseconds if possible, then
     * seconds, minutes, hours, days and weeks in turn, and 0xFFFF weeks beyond that. 2.5 s gives
     * 2500 ms; 100 s would be 100000 ms, which is too many, so it becomes 100 seconds.
     */
    private static TIME_VAL convertInterval(float time) {
        long millis = (long) (time * 1000);
        // sec drops the fraction, so once seconds or a coarser unit is chosen the sub-second part
        // is lost: 70.9 s becomes 70 seconds.
        long sec = (long) time;

        TimeUnit unit = TimeUnit.TIME_UNIT_MILLISECOND;

        if (millis >= (long)0xFFFF) {
            if (sec < (long)0xFFFF) {
                unit = TimeUnit.TIME_UNIT_SECOND;
                millis = sec;
            } else if (sec / 60.0f < (long)0xFFFF) {
                unit = TimeUnit.TIME_UNIT_MINUTE;
                millis = (long) (sec / 60.0f);
            } else if (sec / 3600.0f < (long)0xFFFF) {
                // Coarser units truncate too: 4000000 s is about 66667 minutes, which is over the
                // limit, so it becomes 1111 hours.
                unit = TimeUnit.TIME_UNIT_HOUR;
                millis = (long) (sec / 3600.0f);
            } else if (sec / 86400.0f < (long)0xFFFF) {
                unit = TimeUnit.TIME_UNIT_DAY;
                millis = (long) (sec / 86400.0f);
            } else if (sec / 604800.0f < (long)0xFFFF) {
                unit = TimeUnit.TIME_UNIT_WEEK;
                millis = (long) (sec / 604800.0f);
            } else {
                unit = TimeUnit.TIME_UNIT_WEEK;
                millis = (long)0xFFFF;
            }
        }

        // The shared holder is returned, not a new object.
        TIME_VAL result = VelnovexPacking.convertResult;
        result.interval = (int) millis;
        result.unit = unit;

        return result;
    }

    /**
     * Enum8 fields store a constant's position in this list, so the order is part of the byte
     * format; adding a constant anywhere but the end shifts every later value.
     */
    public enum ScheduleBroadcastActionType {

        /**
         * Position 0, which is also what a zero byte in an action field reads back as.
         */
        SCHEDULE_ACTION_NONE,
        SCHEDULE_ACTION_ON,
        SCHEDULE_ACTION_OFF,
        SCHEDULE_ACTION_COLOR,
        SCHEDULE_ACTION_EFFECT,
        SCHEDULE_ACTION_CANDLE_EFFECT,
        SCHEDULE_ACTION_STRIP_EFFECT,
        SCHEDULE_ACTION_ASTRO_ON,
        SCHEDULE_ACTION_ASTRO_OFF,
        SCHEDULE_ACTION_STREET_LIGHT_BRIGHTNESS,
        SCHEDULE_ACTION_NEW_STRIP_EFFECT,
        SCHEDULE_ACTION_CUSTOM_COLOR_EFFCT,
    }

    /**
     * Same rule as ScheduleBroadcastActionType: the position is the byte value, from 0 for
     * milliseconds to 5 for weeks as convertInterval uses them. convertInterval never produces
     * MONTH or YEAR.
     */
    public enum TimeUnit {
        TIME_UNIT_MILLISECOND,
        TIME_UNIT_SECOND,
        TIME_UNIT_MINUTE,
        TIME_UNIT_HOUR,
        TIME_UNIT_DAY,
        TIME_UNIT_WEEK,
        TIME_UNIT_MONTH,
        TIME_UNIT_YEAR
    }
}
