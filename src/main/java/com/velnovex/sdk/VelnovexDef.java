/*
 * Describes packed little-endian byte layouts for advertising, scan-response, API-response,
 * firmware-update and device-property messages as javolution Structs, along with packet-type and
 * LED-IC enums and a helper that turns Unsigned8 arrays into plain bytes. Each struct extends
 * velnoVex_base, which fixes byte order and packing and, when given a byte array, maps the struct
 * onto it. Subclasses then place their members at consecutive offsets in the order the members are
 * constructed, so unnamed members still reserve bytes. Decoding a packet means building the
 * matching struct over its bytes and reading fields; the no-argument constructors attach no caller
 * array.
 */
package com.velnovex.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javolution.io.Struct;

/**
 * Packed little-endian message structures.
 */

@SuppressWarnings("all")
public class VelnovexDef {


    /**
     * These are plain mutable statics rather than final constants, so they cannot serve as switch
     * case labels and any code may reassign them.
     */
    public static int LED_TYPE_LIGHTING_CNTLR = 10;
    public static int LED_TYPE_LIGHTING_CNTLR_LEGACY = 11;
    public static int LED_TYPE_LIGHTING_CNTLR_NRF52 = 12;
    public static int LED_TYPE_WHTIE_BR30 = 9;
    public static int LED_TYPE_WHITE_A19 = 8;

    // Helper functions
    static public byte[] Unsigned8ArrayToBytes(Struct.Unsigned8[] array){
        // Each get() returns 0 to 255 and the byte cast keeps only the low eight bits, so 200
        // comes out as -56; an empty input gives an empty array.
        byte arraybytes[] = new byte[array.length];
        for(int i = 0 ; i < array.length ; i++)
            arraybytes[i] = (byte)array[i].get();
        return arraybytes;
    }

    /**
     * Each constant carries its wire code in value, which differs from its ordinal once the
     * numbering jumps: VELNOVEX_AD_MSG_PROXY_API_SRC_CMD has ordinal 7 but code 0x40, so encode
     * and match with getValue(), not ordinal().
     */
    protected enum velnoVex_adv_pkt_type {

        VELNOVEX_AD_MSG_MAC_ADDR(1),
        VELNOVEX_AD_MSG_ROUTE_UPDATE_NEW(2),
        VELNOVEX_AD_MSG_ROUTE_UPDATE_DEL(3),
        VELNOVEX_AD_MSG_ROUTE_BROADCAST_PARTIAL(4),
        VELNOVEX_AD_MSG_API_CMD(5),
        VELNOVEX_AD_MSG_ROUTE_HEART_BEAT(6),
        VELNOVEX_AD_MSG_ROUTE_RESTART_FLUSH(7),

        // Proxy API commands
        VELNOVEX_AD_MSG_PROXY_API_SRC_CMD( 0x40 ),
        VELNOVEX_AD_MSG_PROXY_API_NO_SRC_CMD( 0x41 ),
        VELNOVEX_AD_MSG_PROXY_API_RESP( 0x42 ),
        VELNOVEX_AD_MSG_PROXY_API_RESP_FLOOD( 0x43 ),

        // Commands for multi-group
        VELNOVEX_AD_MSG_PROXY_API_GROUP_ID( 0x50 ),
        VELNOVEX_AD_MSG_PROXY_API_GROUP_NO_FWD( 0x51 ),
        VELNOVEX_AD_MSG_PROXY_API_GROUP_PACKMULTI( 0x52 ),

        // Time Synchroniziation feature
        VELNOVEX_AD_MSG_TIME_SYNC_REQ(0x60),
        VELNOVEX_AD_MSG_TIME_SYNC_RESP(0x61),
        VELNOVEX_AD_MSG_TIME_SYNC_NEW_TIME(0x62),;


        private int value;


        private velnoVex_adv_pkt_type(int v)
        {
            value = v;
        }


        public int getValue()
        {
            return value;
        }
    }

    /**
     * No explicit codes are attached, so any numeric form of these constants is the ordinal, from
     * 0 for the first to 5 for the last, and reordering them changes it.
     */
    public enum ic_types_ch_config {
        LED_STRIP_IC_WS2811_OR_WS2818,
        LED_STRIP_IC_WS2812B,
        LED_STRIP_IC_SM16704,
        LED_STRIP_IC_BULLET_PIXEL,
        LED_STRIP_IC_UCS5603,
        LED_STRIP_IC_UCS8904;
    }

    /*********************************************************************
     *                       General definitions
     ********************************************************************/
    protected static class velnoVex_base extends Struct {
        /**
         * Attaches no buffer here; structs built this way are filled by setting fields rather than
         * by reading a received array.
         */
        public velnoVex_base() {

        }

        /**
         * ByteBuffer.wrap shares the caller's array instead of copying it, so reading fields reads
         * that array and setting a field writes into it.
         */
        public velnoVex_base(byte[] array) {
            ByteBuffer bb = ByteBuffer.wrap(array);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // The buffer is attached at offset 0 before any subclass member exists; subclass field
            // initializers and constructor bodies run after this constructor returns, so the first
            // member created maps to array index 0.
            setByteBuffer(bb, 0);
        }

        /**
         * Governs how multi-byte members decode: the bytes 0x34 0x12 read as 0x1234 in an
         * Unsigned16.
         */
        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }

        /**
         * Packed means no alignment gaps, so an Unsigned16 that follows three single bytes starts
         * at offset 3, which the byte-exact offsets of every message here depend on.
         */
        @Override
        public boolean isPacked() {
            return true;
        }
    }

    /**
     * Field initializers run before the constructor body, giving service_uuid 0-1,
     * routing_entry_amount 2, status 3, six unnamed bytes 4-9, firmware_ver 10-11 and network_id
     * 12-13, 14 bytes in all.
     */
    protected static class velnoVex_scanresp_servicedata_t extends velnoVex_base {
        public Unsigned16 service_uuid = new Unsigned16();
        public Unsigned8 routing_entry_amount = new Unsigned8();
        public Unsigned8 status = new Unsigned8();
        public Unsigned16 firmware_ver;
        public Unsigned16 network_id;

        /**
         * Both constructors must create the unnamed array and the two trailing fields in this same
         * order, or the two forms would disagree on offsets.
         */
        public velnoVex_scanresp_servicedata_t() {
            array(new Unsigned8[6]);
            firmware_ver = new Unsigned16();
            network_id = new Unsigned16();
        }

        public velnoVex_scanresp_servicedata_t(byte[] data) {
            super(data);
            array(new Unsigned8[6]);
            firmware_ver = new Unsigned16();
            network_id = new Unsigned16();
        }
    }

    protected static class velnoVex_adv_hello_mac_addr_t extends velnoVex_base {
        public Unsigned16 velnovex_id = new Unsigned16();
        public Unsigned8 msg_type = new Unsigned8();
        public Unsigned8 status = new Unsigned8();
        public Unsigned8 model_num;

        /**
         * Layout: velnovex_id 0-1, msg_type 2, status 3, six unnamed bytes 4-9, model_num 10; 11
         * bytes.
         */
        public velnoVex_adv_hello_mac_addr_t() {
            array(new Unsigned8[6]);
            model_num = new Unsigned8();
        }

        /**
         * Creates the same member sequence as the no-argument constructor, after super(data) has
         * attached the array, so the offsets match.
         */
        public velnoVex_adv_hello_mac_addr_t(byte[] data) {
            super(data);
            array(new Unsigned8[6]);
            model_num = new Unsigned8();
        }


    }

    /**
     * Declared initializers and the instance block run in textual order: velnovex_id 0-1, msg_type
     * 2, reserved 3-4, model_num 5, firmware_ver 6-7, network_id 8-9, status 10, reserved 11,
     * bootload_ver 12-13, ble_stack_ver 14-15, 16 bytes.
     */
    protected static class velnoVex_adv_heart_beat_t extends velnoVex_base {
        public Unsigned16 velnovex_id = new Unsigned16();
        public Unsigned8 msg_type = new Unsigned8();
        public Unsigned8 model_num;
        public Unsigned16 firmware_ver;
        public Unsigned16 network_id;
        public Unsigned8 status;
        public Unsigned16 bootload_ver;
        public Unsigned16 ble_stack_ver;
        {
            // Both constructors share this block, so the parsed and empty forms lay out
            // identically; the unassigned members exist only to occupy their bytes.
            new Unsigned8(); // reserved
            new Unsigned8(); // reserved
            model_num = new Unsigned8();
            firmware_ver = new Unsigned16();
            network_id = new Unsigned16();
            status = new Unsigned8();
            new Unsigned8(); // reserved
            bootload_ver = new Unsigned16();
            ble_stack_ver = new Unsigned16();
        }

        public velnoVex_adv_heart_beat_t() {

        }

        public velnoVex_adv_heart_beat_t(byte[] array) {
            super(array);
        }

    }

    /*********************************************************************
     *                       Routing definitions
     ********************************************************************/
    protected static class route_query_t extends velnoVex_base {
        public Unsigned8 hops;
        public Signed8 rssi;
        {
            // Six unnamed bytes sit at 0-5, then hops at 6 and a signed rssi at 7, so a byte 0xC4
            // reads as -60; 8 bytes total.
            array(new Unsigned8[6]);
            hops = new Unsigned8();
            rssi = new Signed8();
        }

        public route_query_t(byte[] array) {
            super(array);
        }

        public route_query_t() {
        }
    }

    /**
     * Layout: unnamed command byte 0, unnamed status byte 1, payload_size 2-3, resp_data 4-19; 20
     * bytes. Only a byte[] constructor is provided.
     */
    protected static class velnovex_resp_chunk_t extends velnoVex_base {
        public Unsigned16 payload_size;
        public Unsigned8[] resp_data;
        {
            new Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values()); // api type
            new Enum8<VelnovexApiStatus>(VelnovexApiStatus.values()); // status
            payload_size = new Unsigned16();
            resp_data = new Unsigned8[16];
            array(resp_data);
        }

        public velnovex_resp_chunk_t(byte[] array) {
            super(array);
        }
    }

    /**
     * Layout: api_type 0, api_response 1, payload_size 2-3; 4 bytes. Several other responses here
     * start with the same command and status bytes.
     */
    protected static class velnovex_api_call_response_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type;
        public Enum8<VelnovexApiStatus> api_response;
        public Unsigned16 payload_size;
        {
            // Enum8 stores the position in values() as one byte, so reordering VelnovexApiCmdType or
            // VelnovexApiStatus changes what each byte decodes to.
            api_type = new Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());
            api_response = new Enum8<VelnovexApiStatus>(VelnovexApiStatus.values());
            payload_size = new Unsigned16();
        }

        public velnovex_api_call_response_t() {
        }

        public velnovex_api_call_response_t(byte[] array) {
            super(array);
        }
    }

    /*********************************************************************
     *                       OAD - Over the air update
     ********************************************************************/
    protected static class velnovex_api_oad_blk_num_response_t extends velnoVex_base {
        /**
         * Layout: unnamed command byte 0, unnamed status byte 1, block_number 2-3; 4 bytes.
         */
        public Unsigned16 block_number;

        {
            new Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values()); // api type
            new Enum8<VelnovexApiStatus>(VelnovexApiStatus.values()); // status
            block_number = new Unsigned16();
        }

        public velnovex_api_oad_blk_num_response_t(byte[] array) {
            super(array);
        }

    }

    /****************************************************************************
     **************              Device Properties              *****************
     ***************************************************************************/
    protected static class device_info_t_internal extends velnoVex_base {
        /**
         * Declaration order gives firmware_ver 0-1, bootloader_ver 2-3, commission_status 4,
         * model_number 5, reset_reason 6-7, ble_stack_ver 8-9; 10 bytes.
         */
        public Unsigned16 firmware_ver = new Unsigned16();
        public Unsigned16 bootloader_ver = new Unsigned16();
        public Unsigned8 commission_status = new Unsigned8();
        public Unsigned8 model_number = new Unsigned8();
        public Unsigned16 reset_reason = new Unsigned16();
        public Unsigned16 ble_stack_ver = new Unsigned16();

        public device_info_t_internal() {
        }

        public device_info_t_internal(byte[] array) {
            super(array);
        }
    }

    /**
     * temp_Cdegree takes 0-1 and dim_status 2, 3 bytes in all; only the byte[] constructor exists,
     * so instances are always built over a supplied array.
     */
    protected static class device_dim_status_t extends velnoVex_base {
        public Unsigned16 temp_Cdegree = new Unsigned16();
        public Unsigned8 dim_status = new Unsigned8();

        public device_dim_status_t(byte[] array) {
            super(array);
        }
    }

    /**
     * Four consecutive Unsigned16 members sit at 0-1, 2-3, 4-5 and 6-7; 8 bytes.
     */
    protected static class device_temp_voltage_t extends velnoVex_base {
        public Unsigned16 cpu_temp_celsius = new Unsigned16();
        public Unsigned16 board_temp_celsius = new Unsigned16();
        public Unsigned16 backup_battery_voltagex10 = new Unsigned16();
        public Unsigned16 reserved = new Unsigned16();

        public device_temp_voltage_t() {
        }

        public device_temp_voltage_t(byte[] array) {
            super(array);
        }
    }

    /**
     * Layout: api_type 0, api_response 1, responder_addr 2-7, payload_size 8-9; 10 bytes.
     */
    protected static class velnovex_api_call_proxy_exec_result_response_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type;
        public Enum8<VelnovexApiStatus> api_response;
        public Unsigned8[] responder_addr;
        public Unsigned16 payload_size;
        {
            api_type = new Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());
            api_response = new Enum8<VelnovexApiStatus>(VelnovexApiStatus.values());
            responder_addr = new Unsigned8[6];
            array(responder_addr);
            payload_size = new Unsigned16();
        }

        public velnovex_api_call_proxy_exec_result_response_t(byte[] array) {
            super(array);
        }
    }

    /**
     * Layout: unnamed command byte 0, unnamed response byte 1, notifier_addr 2-7, dst_addr 8-13;
     * 14 bytes.
     */
    protected static class velnovex_api_call_proxy_unreachable_response_t extends velnoVex_base {
        public Unsigned8[] notifier_addr;
        public Unsigned8[] dst_addr;
        {
            new Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values()); // api type
            new Enum8<VelnovexApiStatus>(VelnovexApiStatus.values()); // api response
            notifier_addr = new Unsigned8[6];
            array(notifier_addr);
            dst_addr = new Unsigned8[6];
            array(dst_addr);

        }

        public velnovex_api_call_proxy_unreachable_response_t(byte[] array) {
            super(array);
        }
    }

    /**
     * Instance initializers run before any constructor body whatever their position in the source,
     * so api_type from the block below takes byte 0.
     */
    protected static class velnoVex_adv_api_write_resp_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type;

        public velnoVex_adv_api_write_resp_t(byte[] array) {
            super(array);
            // Created after api_type, this member is registered at byte 1 even though it is stored
            // only in a local variable.
            Enum8<VelnovexApiStatus> status = new Enum8<VelnovexApiStatus>(VelnovexApiStatus.values());
        }

        {
            api_type = new Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());
        }
    }

    /**
     * api_type sits at 0 and result at 1-6 (3 * 2 bytes); 7 bytes.
     */
    protected static class velnoVex_adv_api_read_resp_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());
        public Unsigned8[] result;

        {
            result = new Unsigned8[3 * 2];
            array(result);
        }

        public velnoVex_adv_api_read_resp_t(byte[] array) {
            super(array);
        }
    }

    /**
     * An unnamed command byte sits at 0 and result at 1-17; 18 bytes.
     */
    protected static class velnoVex_adv_api_read_resp_flood_t extends velnoVex_base {
        public Unsigned8[] result;

        {
            new Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values()); // api type
            result = new Unsigned8[17];
            array(result);
        }

        public velnoVex_adv_api_read_resp_flood_t(byte[] array) {
            super(array);
        }
    }

    /**
     * Field initializers run before the instance block, so the three named members take 0-1, 2-3
     * and 4-5 and the padding member fills 6-7, 8 bytes in all.
     */
    protected static class gatt_velnovex_ftoa_resume_response_t extends velnoVex_base {
        public Unsigned16 resume_expected_block_num = new Unsigned16();
        public Unsigned16 company_id = new Unsigned16();
        public Unsigned16 connection_interval_msecond = new Unsigned16();
        {
            new Unsigned16(); // padding
        }

        public gatt_velnovex_ftoa_resume_response_t(byte[] array) {
            super(array);
        }
    }

    /**
     * Layout: company_id 0-1, app_ver 2-3, bootloader_ver 4-5, ble_stack_ver 6-7, model_num 8-9,
     * mac_address 10-15, randomkey8 16-19; 20 bytes.
     */
    protected static class velnovex_dfu_manufacture_data_t extends velnoVex_base {
        public Unsigned16 company_id;
        public Unsigned16 app_ver;
        public Unsigned16 bootloader_ver;
        public Unsigned16 ble_stack_ver;
        public Unsigned16 model_num;
        public Unsigned8[] mac_address;
        public Unsigned8[] randomkey8;
        {
            company_id = new Unsigned16();
            app_ver = new Unsigned16();
            bootloader_ver = new Unsigned16();
            ble_stack_ver = new Unsigned16();
            model_num = new Unsigned16();
            mac_address = new Unsigned8[6];
            array(mac_address);
            randomkey8 = new Unsigned8[4];
            array(randomkey8);
        }

        public velnovex_dfu_manufacture_data_t(byte[] array) {
            super(array);
        }

        public velnovex_dfu_manufacture_data_t() {
        }
    }

    /**
     * Layout: velnovex_id 0-1, msg_type 2, ttl_seq_num 3, group_node_id 4-5, payload_size 6,
     * payload 7-28; 29 bytes. Only the implicit no-argument constructor exists.
     */
    protected static class velnoVex_adv_api_id_t extends velnoVex_base {
        public Unsigned16 velnovex_id;
        public Unsigned8 msg_type;
        public Unsigned8 ttl_seq_num;
        public Unsigned16 group_node_id;
        public Unsigned8 payload_size;
        public Unsigned8[] payload;
        {
            velnovex_id = new Unsigned16();
            msg_type = new Unsigned8();
            ttl_seq_num = new Unsigned8();
            group_node_id = new Unsigned16();
            payload_size = new Unsigned8();
            payload = new Unsigned8[22];
            array(payload);
        }
        /**
         *
         * @return Non-payload field (In byte) for VELNOVEX_API_ID packet
         */
        public int getNonPayLoadSize() {
            // The header before payload is 2 + 1 + 1 + 2 + 1 = 7 bytes, which is payload's offset;
            // 29 - 7 leaves the 22 payload bytes.
            return  7;
        }
    }
    /**
     * Layout: velnovex_id 0-1, msg_type 2, ttl_seq_num 3, packed_cmd_size 4, payload 5-28; 29
     * bytes, the same total as velnoVex_adv_api_id_t but with two more payload bytes.
     */
    protected static class velnoVex_adv_api_multi_group_t extends velnoVex_base {
        public Unsigned16 velnovex_id;
        public Unsigned8 msg_type;
        public Unsigned8 ttl_seq_num;
        public Unsigned8 packed_cmd_size;
        public Unsigned8 payload[];
        {
            velnovex_id = new Unsigned16();
            msg_type = new Unsigned8();
            ttl_seq_num = new Unsigned8();
            packed_cmd_size = new Unsigned8();
            payload = new Unsigned8[24];
            array(payload);
        }
        /**
         *
         * @return Non-payload field (In byte) for multi-group packet
         */
        public int getNonPayLoadSize() {
            // The header is 2 + 1 + 1 + 1 = 5 bytes, payload's offset; 29 - 5 leaves 24.
            return  5;
        }

    }

    /**
     * Its only member is an Unsigned8 array whose length is chosen per instance, so the struct
     * size equals inSize.
     */
    protected static class DynamicPayload extends velnoVex_base {
        public Unsigned8[] payload;
        public DynamicPayload(int inSize){
            payload = new Unsigned8[inSize];
            array(payload);
        }

    }

    /**
     * Layout after super(array): four reserved bytes 0-3, minute 4, hour 5, day 6, month 7, year
     * 8, daily_mask 9, enableFlag 10.
     */
    protected static class general_alarm extends velnoVex_base {
        Unsigned8 minute;
        Unsigned8 hour;
        Unsigned8 day;
        Unsigned8 month;
        Unsigned8 year;
        Unsigned8 daily_mask;
        ArrayList<Unsigned8> reserved2;
        Unsigned8 enableFlag;

        public general_alarm(byte[]array){
            super(array);
            // reserved
            new Unsigned8();
            new Unsigned8();
            new Unsigned8();
            new Unsigned8();
            minute = new Unsigned8();
            hour = new Unsigned8();
            day = new Unsigned8();
            month = new Unsigned8();
            year = new Unsigned8();
            daily_mask = new Unsigned8();
            // An ArrayList is not a Struct member and reserves no bytes, which is why enableFlag
            // lands at 10; with only a capacity of 8 it starts empty, so the loop below runs zero
            // times.
            reserved2 = new ArrayList<Unsigned8>(8);
            enableFlag = new Unsigned8();
            for(Unsigned8 item: reserved2)
                item.set((short) 0);
            // Writes the input's last byte into offset 10 of the wrapped buffer, that is into the
            // caller's own array; for an 11-byte input these are the same byte, and an empty input
            // throws ArrayIndexOutOfBoundsException before anything is written.
            enableFlag.set((short) array[array.length-1]);;
        }

    }
    /**
     * newColor comes first, with whatever size VelnovexColorInternal lays out, followed by
     * sustain_time_msed and transit_time_msed (4 bytes each), two reserved bytes, loopback_index
     * and loopback_times.
     */
    protected static class internal_color_scheme extends velnoVex_base {
        public VelnovexColorInternal newColor;
        public Unsigned32 sustain_time_msed;
        public Unsigned32 transit_time_msed;
        public Unsigned8 loopback_index;
        public Unsigned8 loopback_times;
        {
            // inner() nests the color struct at the current offset, so its bytes form part of this
            // message.
            newColor = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));
            sustain_time_msed = new Unsigned32();
            transit_time_msed = new Unsigned32();
            new Unsigned8(); // reserved
            new Unsigned8(); // reserved
            loopback_index = new Unsigned8();
            loopback_times = new Unsigned8();
        }

        /**
         * Runs after the instance block has created every member, so each set writes to an
         * already-assigned offset; Unsigned32.set takes a long, so a negative int such as -1 is
         * stored as 0xFFFFFFFF.
         */
        public internal_color_scheme(VelnovexSDK.VelnovexColor inColor, int sustainTime, int transitTime, byte loopbackIndex, byte loopbackTimes) {
            newColor.Red.set((short) inColor.Red);
            newColor.Green.set((short) inColor.Green);
            newColor.Blue.set((short) inColor.Blue);
            newColor.White.set((short) inColor.White);
            newColor.Brightness.set((short) inColor.Brightness);
            sustain_time_msed.set(sustainTime);
            transit_time_msed.set(transitTime);
            // The byte is sign-extended through int and short, and Unsigned8 keeps the low eight
            // bits, so (byte) 0xC8, which is -56, reads back as 200.
            loopback_index.set((short) (int)loopbackIndex);
            loopback_times.set((short) (int)loopbackTimes);
        }
    }


}
