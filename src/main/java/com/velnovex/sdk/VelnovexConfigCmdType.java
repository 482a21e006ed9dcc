package com.velnovex.sdk;

enum VelnovexConfigCmdType {
	/**
	 * Codes are assigned explicitly and skip 0x0A to 0x1F, so ordinal and code differ from the
	 * tenth entry on. For example, VELNOVEX_CONFIG_SET_BRIDGE_WIFI has ordinal 9 but code 0x20.
	 */
	VELNOVEX_CONFIG_IBEACON_ONLY_MODE				(0x01),
	VELNOVEX_CONFIG_ENTER_BOOTLOADER					(0x02),
	VELNOVEX_CONFIG_RESTART							(0x03),
	VELNOVEX_CONFIG_DROP_CONNECTION_WITH_MASTER	(0x04),
	VELNOVEX_CONFIG_DROP_CONNECTION_WITH_SLAVE		(0x05),
	VELNOVEX_CONFIG_API_BROADCAST_TIMES				(0x06),
	VELNOVEX_CONFIG_EN_CONNECTION_DEBUG				(0x07),
	VELNOVEX_CONFIG_ERASE_APP							(0x08),
	VELNOVEX_CONFIG_CHANGE_LC_TYPE					(0x09),	
	VELNOVEX_CONFIG_SET_BRIDGE_WIFI					(0x20),
	VELNOVEX_CONFIG_SET_BRIDGE_USERID				(0x21),
	VELNOVEX_CONFIG_SET_MIC_SENSITIVITY			(0x30),
	VELNOVEX_CONFIG_SET_STRIP						(0x40),
	VELNOVEX_CONFIG_SET_MULTI_CH_STRIP			(0x41), //multi-channel strip        
    ;
	
	 private int value;

	 private VelnovexConfigCmdType(int value) {
			    this.value = value;
	 }

	 /**
	  * Returns the assigned code, not ordinal().
	  */
	 public int getValue() {
		return value;
	 }

}
