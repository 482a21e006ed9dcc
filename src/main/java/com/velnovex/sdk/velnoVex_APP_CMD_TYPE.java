package com.velnovex.sdk;

/// <summary>
/// Command types used for gateway commands sent via bluetooth
/// </summary>

enum  velnoVex_APP_CMD_TYPE
{
    /**
     * The codes are not contiguous and differ from ordinal(), so encode with getValue().
     */
    VELNOVEX_APP_CMD_TYPE_SET_SSID_PWD(0x01),
    VELNOVEX_APP_CMD_TYPE_GTW_PAIR_INFO(0x02),
    APP_CMD_TYPE_GTW_CONFIG_SETUP(0x04),
    APP_CMD_TYPE_GTW_CHECK_NWK(0x07),
    APP_CMD_TYPE_SET_IP(0x08),
    VELNOVEX_API_CMD_LINUX_HOST_MSG(0x60);


    private int value;

    velnoVex_APP_CMD_TYPE(int val){
        this.value = val;
    }

    public int getValue(){
        return value;
    }
}
