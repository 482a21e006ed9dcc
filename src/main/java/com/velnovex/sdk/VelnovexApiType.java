/*
 * Classifies API command types and turns command and status enum constants into display strings,
 * using fixed static tables. Three command arrays mark read commands, proxy commands that expect a
 * response, and proxy commands that need a connection. Each is_ method answers by scanning its own
 * array for the given constant. The two string getters cap their lookups at the ordinal of a
 * LAST_DUMMY constant, so their results depend on the declaration order of VelnovexApiCmdType and
 * VelnovexApiStatus.
 */
package com.velnovex.sdk;

import static com.velnovex.sdk.VelnovexApiCmdType.*;
import static com.velnovex.sdk.VelnovexApiStatus.VELNOVEX_API_ERROR_LAST_DUMMY;

/**
 * Holds no instance state; every member is static, so callers use the class name and nothing needs
 * setting up before a call.
 */
class VelnovexApiType {


    /**
     * Looked up by VelnovexApiStatus ordinal, so these entries must follow the VelnovexApiStatus
     * constants in order, one per constant before VELNOVEX_API_ERROR_LAST_DUMMY. Adding a status
     * without a string at the same position shifts every later message by one.
     */
    private static final String[] velnoVex_API_ERROR_STRING = {
            "VELNOVEX_API_CMD_OK",
            "VELNOVEX_API_PROXY_CMD_OK",
            "VELNOVEX_API_ERROR_CODE_SET_ALARM_FAIL_EXPIRE",
            "VELNOVEX_API_ERROR_CODE_SET_ALARM_FAIL_START_DATE_EXPIRE",
            "VELNOVEX_API_ERROR_CODE_SET_ALARM_FAIL_EXIST_ALREADY",
            "VELNOVEX_API_ERROR_CODE_SET_ALARM_FAIL_TOO_MANY",
            "VELNOVEX_API_ERROR_CODE_DEL_ARLARM_FAIL_NOEXIST",
            "VELNOVEX_API_ERROR_CODE_ADD_SCENE_OVERFLOW",
            "VELNOVEX_API_ERROR_CODE_DEL_SCENE_NOEXIST",
            "VELNOVEX_API_ERROR_CODE_OUT_OF_MEMORY",
            "VELNOVEX_API_ERROR_INVALID_PARAMETER",
            "VELNOVEX_API_ERROR_INCORRECT_NETWORK_KEY",
            "VELNOVEX_API_ERROR_ALREADY_SET_NETWORK_KEY",
            "VELNOVEX_API_ERROR_ADD_GROUP_OVERFLOW",
            "VELNOVEX_API_ERROR_GROUP_ID_ALREADY_EXIST",
            "VELNOVEX_API_ERROR_FTOA_AUTHORIZATION_FAILED",
            "VELNOVEX_API_RESPONSE_FTOA_AUTHORIZATION_SUCCESS",
            "VELNOVEX_API_ERROR_PROXY_TTL_TIMEOUT",
            "VELNOVEX_API_ERROR_PROXY_ALL_TARGET_UNREACHABLE",
            "VELNOVEX_API_ERROR_PROXY_EXE_ERROR",
            "VELNOVEX_API_ERROR_DUPLICATED_SEQ_NUM",
            "VELNOVEX_API_ERROR_PROXY_RETRY_TIMEOUT",
            "VELNOVEX_API_ERROR_SPI_ACCESS_FAIL",
            "VELNOVEX_API_ERROR_FTOA_INCORRECT_MODEL_NUM",
            "VELNOVEX_API_FTOA_CRC_OK",
            "VELNOVEX_API_FTOA_CRC_ERROR",
            "VELNOVEX_DIM_START",
            "VELNOVEX_DIM_DOWN",
            "VELNOVEX_DIM_UP",
            "VELNOVEX_DIM_END"
    };


    /**
     * Read commands, checked only by is_api_read_type. The three command lists are independent.
     * VELNOVEX_API_CMD_QUERY_ROUTING and VELNOVEX_API_CMD_GET_TEMP_VOLTAGE count as read types but
     * are absent from api_proxy_msg_require_response, so a command's membership in one list says
     * nothing about the others.
     */
    private static final VelnovexApiCmdType[] api_msg_read_value =  {
            VELNOVEX_API_CMD_GET_DATE_TIME,
            VELNOVEX_API_GET_BULB_COLOR,
            VELNOVEX_API_GET_CURRENT_EVENT,
            VELNOVEX_API_CMD_GET_NODE_ID,
            VELNOVEX_API_CMD_GET_GROUP_IDS,
            VELNOVEX_API_CMD_QUERY_ROUTING,
            VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME,
            VELNOVEX_API_CMD_GET_DEVICE_INFO,
            VELNOVEX_API_CMD_GET_IBEACON_MAJOR_MINOR,
            VELNOVEX_API_CMD_GET_IBEACON_UUID,
            VELNOVEX_API_CMD_GET_TEMP_VOLTAGE
    };


    /*************** Application level proxy API *****************************/
    private static final VelnovexApiCmdType[] api_proxy_msg_require_response =  {
            VELNOVEX_API_CMD_SET_NTH_DAY_EVENT,
            VELNOVEX_API_CMD_SET_CALENDAR_EVENT,
            VELNOVEX_API_CMD_SET_USER_COLOR_ARRAY,
            VELNOVEX_API_CMD_SET_COLOR_PATTERN,
            VELNOVEX_API_CMD_SET_DATE_TIME,
            VELNOVEX_API_CMD_GET_DATE_TIME,
            VELNOVEX_API_CMD_DELETE_ALARM,
            VELNOVEX_API_CMD_DELETE_ALL_ALARMS,
            VELNOVEX_API_CMD_SET_DAILY_ALARM,
            VELNOVEX_API_GET_BULB_COLOR,
            VELNOVEX_API_GET_CURRENT_EVENT,
            VELNOVEX_API_CMD_DELETE_COLOR_PATTERN,
            VELNOVEX_API_CMD_DELETE_ALL_COLOR_PATTERNS,
            VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA,
            VELNOVEX_API_CMD_SET_NODE_ID,
            VELNOVEX_API_CMD_GET_NODE_ID,
            VELNOVEX_API_CMD_ADD_GROUP_ID,
            VELNOVEX_API_CMD_DEL_GROUP_ID,
            VELNOVEX_API_CMD_GET_GROUP_IDS,
            VELNOVEX_API_CMD_CLEAR_ALL_GROUP_IDS,
            VELNOVEX_API_CMD_SET_NETWORK_KEY,
            VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME,
            VELNOVEX_API_CMD_GET_DEVICE_INFO,

            VELNOVEX_API_CMD_ADD_ACTION,
            VELNOVEX_API_CMD_SET_IBEACON,
            VELNOVEX_API_CMD_GET_IBEACON_MAJOR_MINOR,
            VELNOVEX_API_CMD_GET_IBEACON_UUID,

            VELNOVEX_API_CMD_SET_COLOR_NEED_RESP,
            VELNOVEX_API_CMD_BLINK_WITH_COLOR_NEED_RESP,
            VELNOVEX_API_CMD_SET_DEFAULT_ACTION_IDX,
            VELNOVEX_API_CMD_CHANGE_GROUP_ID,
			VELNOVEX_API_CMD_COMMISSION_WITH_ID,
            VELNOVEX_API_CMD_MULTI_CONSOLIDATED_API,     
            VELNOVEX_API_CMD_TREE_MESH,
            VELNOVEX_API_CMD_ENABLE_CIRCADIAN,
    };


    /**
     * Proxy commands that need a connection, checked only by is_proxy_api_require_connection.
     * VELNOVEX_API_CMD_DATA_CHUNK and VELNOVEX_API_CMD_INJECT_ADV_PKT appear here but not in the
     * response list. VELNOVEX_API_CMD_GET_IBEACON_UUID appears in both.
     */
    private static final VelnovexApiCmdType[] api_proxy_required_conneciont =  {
            //-----------------PROXY--------------------
            VELNOVEX_API_CMD_SET_COLOR_PATTERN,
            VELNOVEX_API_CMD_SET_DAILY_ALARM,
            VELNOVEX_API_CMD_SET_CALENDAR_EVENT,
            VELNOVEX_API_CMD_SET_NTH_DAY_EVENT,
            VELNOVEX_API_CMD_SET_IBEACON,
            VELNOVEX_API_CMD_ADD_ACTION,
            VELNOVEX_API_CMD_DATA_CHUNK,
            VELNOVEX_API_CMD_INJECT_ADV_PKT,
            VELNOVEX_API_CMD_SET_USER_COLOR_ARRAY,
            VELNOVEX_API_CMD_MULTI_CONSOLIDATED_API,
            VELNOVEX_API_CMD_GET_IBEACON_UUID,

    };

    /**
     * Does a linear scan comparing by identity, which works because enum constants are singletons.
     * A null cmd_type matches no element and returns false rather than throwing. A command added
     * to the enum but not to api_msg_read_value is reported as not a read type.
     */
    public static boolean is_api_read_type(VelnovexApiCmdType cmd_type) {
        for (int i=0; i<api_msg_read_value.length; i++) {
            if (cmd_type == api_msg_read_value[i]) {
                return true;
            }
        }
        return false;
    }


    /**
     * Uses the same identity scan as is_api_read_type, over api_proxy_required_conneciont. The
     * cost grows with the list length, and listing a command twice would not change the result.
     */
    public static boolean is_proxy_api_require_connection(VelnovexApiCmdType cmd_type) {
        for (int i=0; i<api_proxy_required_conneciont.length; i++) {
            if (cmd_type == api_proxy_required_conneciont[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same identity scan, over api_proxy_msg_require_response.
     * VELNOVEX_API_CMD_GET_DATE_TIME returns true here, and it is also a read type.
     */
    public static boolean is_proxy_api_require_response(VelnovexApiCmdType cmd_type) {
        for (int i=0; i<api_proxy_msg_require_response.length; i++) {
            if (cmd_type == api_proxy_msg_require_response[i]) {
                return true;
            }
        }
        return false;

    }

    /**
     * VELNOVEX_API_CMD_LAST_DUMMY_CMD and every constant after it report "UNKNOWN API TYPE". A null
     * api_cmd throws NullPointerException at ordinal().
     */
    public static String get_velnoVex_API_CMD_STRING(VelnovexApiCmdType api_cmd) {

        String cmd_string;

        // Any constant declared before VELNOVEX_API_CMD_LAST_DUMMY_CMD gets the string from its
        // own toString(), so moving a real command below the dummy in the enum changes its output
        // to "UNKNOWN API TYPE".
        if (api_cmd.ordinal() < VELNOVEX_API_CMD_LAST_DUMMY_CMD.ordinal()) {
            cmd_string = api_cmd.toString();
        } else {
            cmd_string = "UNKNOWN API TYPE";
        }

        return cmd_string;
    }

    public static String get_velnoVex_API_ERROR_STRING(VelnovexApiStatus response_code) {
        String resopnse_string = "";

        // The ordinal is the array index, so ordinal 2 returns
        // "VELNOVEX_API_ERROR_CODE_SET_ALARM_FAIL_EXPIRE". VELNOVEX_API_ERROR_LAST_DUMMY and later
        // constants fall through to "Unknown API error". A null response_code throws at ordinal().
        if (response_code.ordinal() < VELNOVEX_API_ERROR_LAST_DUMMY.ordinal()) {
            // The array has 30 entries. If VelnovexApiStatus declares more than 30 constants
            // before VELNOVEX_API_ERROR_LAST_DUMMY, the extra ordinals pass the check above and
            // then throw ArrayIndexOutOfBoundsException here.
            return velnoVex_API_ERROR_STRING[response_code.ordinal()];
        }

        resopnse_string = "Unknown API error";

        return resopnse_string;
    }



}
