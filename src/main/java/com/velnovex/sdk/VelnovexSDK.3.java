package com.velnovex.sdk;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds the SDK-wide state and turns parsed bulb API responses into calls on the callbacks each
 * VelnovexPeripheral keeps for its pending request.
 */
public class VelnovexSDK {
	/**
	 * Color with five channels. When read back from a bulb, Red, Green, Blue, White and Brightness
	 * come from response bytes 0 to 4 in that order.
	 */
	public static class VelnovexColor{
		public int Red;
		public int Green;
		public int Blue;
		public int White;
		public int Brightness;
		public VelnovexColor(int r, int g, int b, int w, int l) {
			this.Red = r;
			this.Green = g;
			this.Blue = b;
			this.White = w;
			this.Brightness = l;
		}
		public VelnovexColor() {			
		}
	}
	
	/**
	 * Device info handed to _getDeviceInfoHandler. ble_stack_ver stays 0 unless the response
	 * covered the whole internal struct.
	 */
	public static class device_info_t {
		public boolean commission_status;
		public int bootlaoder_ver;
		public int firmware_ver;
		public int model_number;
		public int ble_stack_ver;
	}
	
	
	/**
	 * This object is also the lock that guards addrArray, retryTimer and retryTimes when a proxied
	 * by-MAC-array request completes.
	 */
	private macArrayRequet pendingArrayRequst = new macArrayRequet();
	private boolean  isDstSupported;
	private static VelnovexSDK instance;
	/**
	 * Routes one response to the callback waiting for apiCmdType, then settles the
	 * proxy-by-MAC-array bookkeeping. peripheral must be non-null, because almost every path
	 * dereferences it. On success, the data must hold at least as many bytes as the branch
	 * indexes, or Java throws ArrayIndexOutOfBoundsException. Most callbacks are one-shot and are
	 * set to null once answered, so a late duplicate response finds nothing to call.
	 */
	private void processAPIResp(final VelnovexPeripheral peripheral, final VelnovexApiCmdType apiCmdType,
								final VelnovexApiStatus apiCmdStatus,  final int velnovexApiResp_len, final byte[] velnovexApiResp_data)
	{
		// Plain OK and proxy OK both count as success. The delete-alarm and FTOA branches apply
		// their own success rules on top of this.
		boolean apiError = (apiCmdStatus != VelnovexApiStatus.VELNOVEX_API_CMD_OK &&
				            apiCmdStatus != VelnovexApiStatus.VELNOVEX_API_PROXY_CMD_OK);
		Log.i("[velnoVexSDK_API]", "API RESP MSG Resp Size:" + velnovexApiResp_len + apiCmdType + " status " + apiCmdStatus + " respData = " + bytesToMacString(velnovexApiResp_data));

		switch(apiCmdType){
			case VELNOVEX_API_CMD_SET_NETWORK_KEY: {
                // A missing callback means nothing was waiting. In that case isCommissioned and
                // the timestamp are left alone.
                if(peripheral._CommissionCallBack != null) {
                    if (apiError) {
                        peripheral._CommissionCallBack.run(false);
                    }else {
                        peripheral._CommissionCallBack.run(true);
                        peripheral.isCommissioned = true;
                        VelnovexLog.iLogInfo("[velnoVexSDK_API]", " _CommissionCallBack ok");
                    }
                    peripheral._CommissionCallBack = null;
                    // Stored in seconds, not milliseconds, and written on failure as well as
                    // success.
                    peripheral.lastCommissionStatsTimeStamp = System.currentTimeMillis()/1000;
                }
                else{
                    VelnovexLog.iLogInfo("[velnoVexSDK_API]", " _CommissionCallBack empty");
                }
                break;
			}
			case VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA: {
				if(peripheral._resetCallBack != null) {
					if (apiError) {
						peripheral._resetCallBack.run(false);
					} else {
						peripheral._resetCallBack.run(true);
					}
					peripheral._resetCallBack = null;
				}
				else{
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " _resetCallBack is null");
				}
				break;
			}
			case VELNOVEX_API_CMD_DELETE_ALARM:{
				if (peripheral._deleteAlarmCallBack != null)
                {
                    VelnovexLog.iLogTrace("[velnoVexSDK_API]","_deleteAlarmCallBack - apiError: " + apiError + ", errorCode: " + apiCmdStatus);
                    // Deleting an alarm that does not exist still reports true, so the result
                    // means "slot is now empty".
                    if (!apiError ||  apiCmdStatus == VelnovexApiStatus.VELNOVEX_API_ERROR_CODE_DEL_ARLARM_FAIL_NOEXIST)
                    {
                        peripheral._deleteAlarmCallBack.run(true);
                    }
                    else
                    {
                        peripheral._deleteAlarmCallBack.run(false);
                    }
                    peripheral._deleteAlarmCallBack = null;
                }
				break;
			}
			// Same outcome as SET_NETWORK_KEY. isCommissioned is set only on success.
			case VELNOVEX_API_CMD_COMMISSION_WITH_ID: {
					if(peripheral._CommissionCallBack != null) {
						if (apiError) {
							peripheral._CommissionCallBack.run(false);
						}else {
							peripheral._CommissionCallBack.run(true);
							VelnovexLog.iLogInfo("[velnoVexSDK_API]", " _CommissionCallBack ok");
							peripheral.isCommissioned = true;
						}
						peripheral._CommissionCallBack = null;
						peripheral.lastCommissionStatsTimeStamp = System.currentTimeMillis() / 1000;
					}
					else{
						VelnovexLog.iLogInfo("[velnoVexSDK_API]", " _CommissionCallBack empty");
					}
					break;
			}
			case VELNOVEX_API_CMD_GET_DATE_TIME: {
				 // On error the callback still gets a Date, holding the current time.
				 Date date = new Date();
				if(apiError){
					if( peripheral._getDateTimeCallBack != null){
						peripheral._getDateTimeCallBack.Run(false, date);
					}
				}
				else{
					// Little-endian 32-bit seconds. For example, bytes 10 27 00 00 give 0x2710 =
					// 10000 s.
					long timestamp = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1]) << 8)
							+ (byte2Unsigned(velnovexApiResp_data[2]) << 16) + (byte2Unsigned(velnovexApiResp_data[3]) << 24);
					date = new Date(timestamp*1000);
					boolean isDstApplied = TimeZone.getDefault().useDaylightTime();
					boolean isInDstPeriod = TimeZone.getDefault().inDaylightTime(date);

					 // Applies only when isDstSupported is set and the default zone observes DST
					 // but the bulb time falls outside it. Then one hour is added, so 10000 s
					 // becomes 13600 s.
					 if((isDstSupported) && (isDstApplied && !isInDstPeriod))
						 {
							 Log.d("Handling Dst:Before:" , "" +date);
							 date = new Date((timestamp+ 1 * 3600)*1000 );
							 Log.d("Handling Dst:After:" , "" +date);
						 }
						
					if( peripheral._getDateTimeCallBack != null){
						peripheral._getDateTimeCallBack.Run(true, date);
					}
				}
				// Cleared on both paths, so each request gets at most one answer.
				peripheral._getDateTimeCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME: {
				Date date = new Date();
				if(apiError){
					if( peripheral._getAlarmTimeCallBack != null){
						peripheral._getAlarmTimeCallBack.Run(false, date);

					}
				}
				else{
					// Same 4-byte little-endian seconds as GET_DATE_TIME, but no DST hour is added
					// here.
					long timestamp = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1]) << 8)
							+ (byte2Unsigned(velnovexApiResp_data[2]) << 16) + (byte2Unsigned(velnovexApiResp_data[3]) << 24);
					date = new Date(timestamp*1000);

					 if( peripheral._getAlarmTimeCallBack != null){
						peripheral._getAlarmTimeCallBack.Run(true, date);

					}
				}
                peripheral._getAlarmTimeCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_GET_ALARM_DATA: {
                // A null payload is treated like an error: the callback gets false and an empty
                // byte array.
                if(!apiError && velnovexApiResp_data != null ){
                    byte[] velnovexApiResp_data_copy  = new byte[velnovexApiResp_data.length];
                    System.arraycopy(velnovexApiResp_data, 0, velnovexApiResp_data_copy, 0, velnovexApiResp_data.length);

                    Log.i("Velnovex_SDK" , " Alarm data  = " + bytesToMacString(velnovexApiResp_data_copy));
                    // Reads at most the first four bytes as the empty-slot marker.
                    byte[] bytesFF4 = new byte[Math.min(4,velnovexApiResp_len)];

                    System.arraycopy(velnovexApiResp_data, 0, bytesFF4, 0, Math.min(4,velnovexApiResp_len));
                    ByteBuffer bytesFFbb = ByteBuffer.wrap(bytesFF4);
                    // wrap() shares the array, so reversing after wrapping still changes what
                    // getInt sees. With getInt big-endian, the marker is read little-endian: EF BE
                    // AD DE on the wire becomes 0xDEADBEEF.
                    VelnovexSDK.reverse(bytesFF4);
                    int marker = bytesFFbb.getInt();
                    // the bulb answers with this marker when the alarm slot is empty
                    if(marker == 0xDEADBEEF){
                        Log.i("Velnovex_SDK" , "Alarm data no exist for this alarm index");
                        // Leaves the switch without running or clearing _getAlarmDataCallBack.
                        break;
                    }
                    VelnovexDef.general_alarm alarm_data = new VelnovexDef.general_alarm(velnovexApiResp_data);

                    final StringBuffer alarm_content = new StringBuffer();
                    final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy 'at' hh:mm:ss a");

                    final Calendar c = Calendar.getInstance();

                    alarm_content.append("Schedule : ");

                    // fields are BCD encoded
                    int day = alarm_data.day.get() - (alarm_data.day.get()>>4)*6;
                    // BCD to binary, minus 1 because Calendar months are 0-based. 0x12 (18) gives
                    // 18 - 1*6 - 1 = 11, which is December. Likewise day 0x25 (37) gives 37 - 2*6
                    // = 25.
                    int month = alarm_data.month.get() - (alarm_data.month.get()>>4)*6-1;
                    int year = alarm_data.year.get() - (alarm_data.year.get()>>4)*6;
                    int hour = alarm_data.hour.get() - (alarm_data.hour.get()>>4)*6;
                    int minute  = alarm_data.minute.get() - (alarm_data.minute.get()>>4)*6;

                    // Clearing first makes seconds and milliseconds zero instead of inheriting the
                    // current time.
                    c.clear();
                    c.set(year ,month , day, hour, minute , 0);
                    // The decoded time is shifted by the zone's raw offset, plus one hour when the
                    // zone uses DST but this date is outside it. At a raw offset of -5 h outside
                    // DST the shift is -18,000,000 + 3,600,000 = -14,400,000 ms.
                    int tzOffset = TimeZone.getDefault().getRawOffset();
                    boolean isDstApplied = TimeZone.getDefault().useDaylightTime();
                    boolean isInDstPeriod = TimeZone.getDefault().inDaylightTime(c.getTime());
                    if(isDstApplied &&  !isInDstPeriod)
                    {
                        tzOffset += 1 * 60 * 60 * 1000;
                    }
                    c.setTimeInMillis(c.getTimeInMillis() + tzOffset);
                    df.setTimeZone(TimeZone.getDefault());
                    alarm_content.append(df.format(c.getTime()));

                    String daysOfWeekString = " Days Of Week: " + getDaysOfWeekString(alarm_data.daily_mask.get());
                    if(!TextUtils.isEmpty(daysOfWeekString)){
                        alarm_content.append(daysOfWeekString);
                    }

                    if(peripheral._getAlarmDataCallBack != null){
                        String msgStr = alarm_content.toString();
                        // The result is a readable text line encoded with the platform default
                        // charset, not the raw alarm struct. This case never clears
                        // _getAlarmDataCallBack.
                        peripheral._getAlarmDataCallBack.Run(true, msgStr.getBytes());
                    }

                }
                else{
                    // put false call back
                    if(peripheral._getAlarmDataCallBack != null){
                        peripheral._getAlarmDataCallBack.Run(false, "".getBytes());
                    }
                }
					
				break;

            }
            case VELNOVEX_API_GET_BULB_COLOR:{
				 // On error the callback receives all-zero channels.
				 VelnovexColor colorStatus = new VelnovexColor(0, 0, 0, 0, 0);
				if(!apiError) {

					colorStatus = new VelnovexColor(byte2Unsigned(velnovexApiResp_data[0]), byte2Unsigned(velnovexApiResp_data[1]),
							byte2Unsigned(velnovexApiResp_data[2]), byte2Unsigned(velnovexApiResp_data[3]), byte2Unsigned(velnovexApiResp_data[4]));
				}
				 // With no callback waiting, a successful reading is cached in
				 // peripheral.colorStatus. Answering a callback clears that cache.
				 if(peripheral._getColoCallBack != null){
					if(!apiError){
						peripheral._getColoCallBack.Run(true, colorStatus);
					}
					else{
						peripheral._getColoCallBack.Run(false, colorStatus);
					}
					peripheral._getColoCallBack = null;
					peripheral.colorStatus = null;
				}else{
					 if(!apiError) {
						VelnovexLog.iLogDebug("[velnoVexSDK_API]", " save colorStatus ");
						peripheral.colorStatus = colorStatus;
					}
				}
				break;
			}
            case VELNOVEX_API_CMD_TREE_MESH:{
                // Only ever sets treeMeshEnabled to true. An error leaves the flag as it was.
                if(!apiError && peripheral != null){
                    peripheral.treeMeshEnabled = true;
                }
                break;
            }
            case VELNOVEX_API_CMD_GET_HARDWARE_TYPE:
			{
				 if(peripheral._getHardwareTypeHandler != null) {
					if(apiError) {
						peripheral._getHardwareTypeHandler.Run(false,  0);
					}
					else {
						// 16-bit little-endian: bytes 34 12 give 0x1234 = 4660.
						int hardwareType = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1]) << 8);
						peripheral._getHardwareTypeHandler.Run(true, hardwareType);
					}
				}
				// Cleared even when no handler was registered.
				peripheral._getHardwareTypeHandler = null;
				break;
			}
			case VELNOVEX_API_CMD_GET_DEVICE_INFO: {
				 VelnovexDef.device_info_t_internal devInfo = new VelnovexDef.device_info_t_internal();
				if( !apiError && velnovexApiResp_data!= null)
				{
					// The buffer always has the full struct size. A shorter response leaves the
					// trailing fields zero, and a longer one is cut off.
					byte[] devInfoByteArray = new byte[devInfo.size()];
					System.arraycopy(velnovexApiResp_data, 0, devInfoByteArray, 0, Math.min(velnovexApiResp_data.length, devInfo.size()));
					devInfo  = new VelnovexDef.device_info_t_internal(devInfoByteArray);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device bootlaoder_ver = " + devInfo.bootloader_ver);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device firmware_ver   = " + devInfo.firmware_ver);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device model_number   = " + devInfo.model_number);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device commission_status =", devInfo.commission_status.toString());
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device reset_reason   = " + devInfo.reset_reason);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device ble_stack_ver  = " + devInfo.ble_stack_ver);
					// Peripheral fields are refreshed on every successful reply, whether or not a
					// handler is waiting.
					peripheral.isCommissioned = (devInfo.commission_status.get() > 0)? true : false;
					peripheral.modelNumber = devInfo.model_number.get();
					peripheral.firmware_ver = devInfo.firmware_ver.get();
					peripheral.ble_stack_ver = devInfo.ble_stack_ver.get();
					peripheral.bootloader_ver = devInfo.bootloader_ver.get();
					peripheral.isGotDevInfo = true;
                    if(isNordicPlatform(peripheral.modelNumber)){
                        VelnovexBLEDevice velnovexDevice = VelnovexBLEDevice.sharedManager();
                        velnovexDevice.isVelnovexConnected(peripheral.macAddress);
                    }

				}
				 // On error the handler gets null instead of a device_info_t.
				 if(peripheral._getDeviceInfoHandler != null) {
					if(apiError) {
						peripheral._getDeviceInfoHandler.Run(false,  null);
					}
					else {
						device_info_t nativedeviceInfo = new device_info_t();
						nativedeviceInfo.bootlaoder_ver = devInfo.bootloader_ver.get();
						nativedeviceInfo.firmware_ver = devInfo.firmware_ver.get();
						nativedeviceInfo.model_number = devInfo.model_number.get();
						nativedeviceInfo.commission_status = (devInfo.commission_status.get() > 0)? true : false;
						devInfo.reset_reason.get();
                        // ble_stack_ver is copied only when the reply covers the whole struct.
                        // Otherwise the native value keeps its default 0.
                        if(velnovexApiResp_data.length >= devInfo.size()){
                            VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device ble_stack_ver   = " + devInfo.ble_stack_ver);
                            nativedeviceInfo.ble_stack_ver = devInfo.ble_stack_ver.get();
                            peripheral.ble_stack_ver = nativedeviceInfo.ble_stack_ver;
                        }

						peripheral._getDeviceInfoHandler.Run(true, nativedeviceInfo);
					}
					peripheral._getDeviceInfoHandler  = null;
				}
				break;
			}
            case VELNOVEX_API_DIM_STATUS_REPORT:{
                // Dimmer status reports are only logged. No callback is run.
                VelnovexDef.device_dim_status_t el_dimmer_status = new VelnovexDef.device_dim_status_t(velnovexApiResp_data);

                VelnovexLog.iLogDebug("[velnoVexSDK_API]", " DIM Status   " + apiCmdStatus.toString());
                VelnovexLog.iLogDebug("[velnoVexSDK_API]", " temp_Cdegree " +el_dimmer_status.temp_Cdegree);
                VelnovexLog.iLogDebug("[velnoVexSDK_API]", " dim_status   " + el_dimmer_status.dim_status);
                break;
            }
            case VELNOVEX_API_CMD_GET_TEMP_VOLTAGE:{
                VelnovexDef.device_temp_voltage_t el_moc_status = new VelnovexDef.device_temp_voltage_t();

                // With data present, the voltage is sent as a float in volts: a voltagex10 of 33
                // becomes 3.3f.
                if(velnovexApiResp_data != null) {
                    el_moc_status = new VelnovexDef.device_temp_voltage_t(velnovexApiResp_data);
                    VelnovexLog.iLogDebug("[velnoVexSDK_API]", "Board Battery = %4f, CPU Temp = %d",
                            el_moc_status.backup_battery_voltagex10.toString(), el_moc_status.cpu_temp_celsius.toString());
                    VelnovexLog.iLogDebug("[velnoVexSDK_API]", "Value1 = %04X, Value2 = %04X",
                            el_moc_status.board_temp_celsius.toString(), el_moc_status.reserved.toString());

                    if (peripheral._getTempVoltage != null) {
                        if (apiError) {
                            peripheral._getTempVoltage.Run(false, 0, 0);
                        } else {
                            peripheral._getTempVoltage.Run(true, el_moc_status.cpu_temp_celsius.get(),
                                    el_moc_status.backup_battery_voltagex10.get() / 10.0f);
                        }
                        peripheral._getTempVoltage = null;
                    }
                }
                else
                {
                    if (peripheral._getTempVoltage != null) {
                        if (apiError) {
                            peripheral._getTempVoltage.Run(false, 0, 0);
                        } else {
                            peripheral._getTempVoltage.Run(true, el_moc_status.cpu_temp_celsius.get(),
                                    el_moc_status.backup_battery_voltagex10.get());
                        }
                        peripheral._getTempVoltage = null;
                    }
                }
                break;
            }

			case VELNOVEX_API_CMD_GET_GROUP_IDS: {
				if (peripheral._getGroupIDCallbBack != null) {
					ArrayList<Integer> groupIDS = new ArrayList<>();
					if (apiError) {
						peripheral._getGroupIDCallbBack.Run(false, null);
					} else {
						// The payload is a list of little-endian 16-bit IDs. An odd trailing byte
						// is ignored, and zero IDs are skipped: len 5 with bytes 01 00 00 00 xx
						// yields [1].
						int numIDs = (int) (velnovexApiResp_len / 2);
						int IDInt;
						for (int idx = 0; idx < numIDs; idx++) {
							IDInt = byte2Unsigned(velnovexApiResp_data[idx * 2]) + (byte2Unsigned(velnovexApiResp_data[idx * 2 + 1]) << 8);
							if (IDInt != 0)
							{
								groupIDS.add(IDInt);
							}
						}
						peripheral._getGroupIDCallbBack.Run(true, groupIDS);
					}
				}
				peripheral._getGroupIDCallbBack = null;
				break;
			}

			
			case VELNOVEX_API_CMD_GET_NODE_ID: {
				if(peripheral._getNodeIDCallbBack != null) {
					if(apiError) {
						peripheral._getNodeIDCallbBack.Run(false, 0);
					}
					else{
						// 16-bit little-endian node ID from bytes 0 and 1.
						int nodeID = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1]) << 8);
						peripheral._getNodeIDCallbBack.Run(true, nodeID);
					}
				}
				peripheral._getNodeIDCallbBack  = null;
				break;
			}
			case VELNOVEX_API_CMD_GET_IBEACON_MAJOR_MINOR: {
				if(peripheral._getiBeaconNumberCallBack != null) {
					if(apiError) {
						peripheral._getiBeaconNumberCallBack.Run(false, 0, 0);
					}
					else{
						// Major is taken from bytes 0 and 1, minor from bytes 2 and 3, both
						// little-endian. Bytes 01 00 02 00 give major 1, minor 2.
						int majorNumber = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1])<<8);
						int minorNumber =  byte2Unsigned(velnovexApiResp_data[2]) + (byte2Unsigned(velnovexApiResp_data[3])<<8);

						peripheral._getiBeaconNumberCallBack.Run(true, majorNumber, minorNumber);
					}
				}
				peripheral._getiBeaconNumberCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_GET_IBEACON_UUID: {
				if(peripheral._getiBeaconUUIDCallBack != null) {
					if(apiError) {
						peripheral._getiBeaconUUIDCallBack.Run(false, null);
					}
					else{
						// nameUUIDFromBytes returns a name-based (MD5, version 3) UUID computed
						// from the bytes, not a UUID made of the bytes themselves.
						UUID uuid = UUID.nameUUIDFromBytes(velnovexApiResp_data);
						peripheral._getiBeaconUUIDCallBack.Run(true, uuid);
					}
				}
				peripheral._getiBeaconUUIDCallBack = null;
				break;
			}
			// SET_COLOR_PATTERN and SET_USER_COLOR_ARRAY share _generalSuccessCallBack, so a reply
			// to either answers whichever request registered it.
			case VELNOVEX_API_CMD_SET_COLOR_PATTERN: {
				if (peripheral._generalSuccessCallBack != null) {
					if (apiError) {
						peripheral._generalSuccessCallBack.run(false);
					} else {
						peripheral._generalSuccessCallBack.run(true);
					}
				}
					peripheral._generalSuccessCallBack = null;
					break;
			}
			case VELNOVEX_API_CMD_SET_USER_COLOR_ARRAY: {
				if (peripheral._generalSuccessCallBack != null) {
					if (apiError) {
						peripheral._generalSuccessCallBack.run(false);
					} else {
						peripheral._generalSuccessCallBack.run(true);
					}
				}
				peripheral._generalSuccessCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_MULTI_CONSOLIDATED_API:{
				if (peripheral._consolidatedAPISuccessCallBack != null) {
					if (apiError) {
						peripheral._consolidatedAPISuccessCallBack.run(false);
					} else {
						peripheral._consolidatedAPISuccessCallBack.run(true);
					}
				}
				peripheral._consolidatedAPISuccessCallBack = null;
				break;
			}


			case VELNOVEX_API_CMD_CHANGE_GROUP_ID:{
				if (peripheral._ChangeGroupIdCallBack != null) {
					if (apiError) {
						peripheral._ChangeGroupIdCallBack.run(false);
					} else {
						peripheral._ChangeGroupIdCallBack.run(true);
					}
				}
				peripheral._ChangeGroupIdCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_NODE_ID:{
				if (peripheral._setNodeIDCallBack != null) {
					if (apiError) {
						peripheral._setNodeIDCallBack.run(false);
					} else {
						peripheral._setNodeIDCallBack.run(true);
					}
				}
				peripheral._setNodeIDCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_ADD_GROUP_ID:{
				if (peripheral._setGroupCallBack != null) {
					if (apiError) {
						peripheral._setGroupCallBack.run(false);
					} else {
						peripheral._setGroupCallBack.run(true);
					}
				}
				peripheral._setGroupCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_DEL_GROUP_ID:{
				if (peripheral._delGroupIDCallBack != null) {
					if (apiError) {
						peripheral._delGroupIDCallBack.run(false);
					} else {
						peripheral._delGroupIDCallBack.run(true);
					}
				}
				peripheral._delGroupIDCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_CLEAR_ALL_GROUP_IDS:{
				if (peripheral._delAllGroupIDCallBack != null) {
					if (apiError) {
						peripheral._delAllGroupIDCallBack.run(false);
					} else {
						peripheral._delAllGroupIDCallBack.run(true);
					}
				}
				peripheral._delAllGroupIDCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_COLOR_NEED_RESP:{
				if (peripheral._setColorWithRespCallBack != null) {
					if (apiError) {
						peripheral._setColorWithRespCallBack.run(false);
					} else {
						peripheral._setColorWithRespCallBack.run(true);
					}
				}
				peripheral._setColorWithRespCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_BLINK_WITH_COLOR_NEED_RESP:{
				if (peripheral._blinkWithRespCallBack != null) {
					if (apiError) {
						peripheral._blinkWithRespCallBack.run(false);
					} else {
						peripheral._blinkWithRespCallBack.run(true);
					}
				}
				peripheral._blinkWithRespCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_DATE_TIME:{
				if (peripheral._setDateTimeCallBack != null) {
					if (apiError) {
						peripheral._setDateTimeCallBack.run(false);
					} else {
						peripheral._setDateTimeCallBack.run(true);
					}
				}
				peripheral._setDateTimeCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_DAILY_ALARM:{
				if (peripheral._setDailyAlarmCallBack != null) {
					if (apiError) {
						peripheral._setDailyAlarmCallBack.run(false);
					} else {
						peripheral._setDailyAlarmCallBack.run(true);
					}
				}
				peripheral._setDailyAlarmCallBack = null;
				break;
			}

			case VELNOVEX_API_CMD_SET_CALENDAR_EVENT:{
				if (peripheral._setCalendarEventCallBack != null) {
					if (apiError) {
						peripheral._setCalendarEventCallBack.run(false);
					} else {
						peripheral._setCalendarEventCallBack.run(true);
					}
				}
				peripheral._setCalendarEventCallBack = null;
				break;
			}

			case VELNOVEX_API_CMD_ADD_ACTION:{
				if (peripheral._setActionDataCallBack != null) {
					if (apiError) {
						peripheral._setActionDataCallBack.run(false);
					} else {
						peripheral._setActionDataCallBack.run(true);
					}
				}
				peripheral._setActionDataCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_DEFAULT_ACTION_IDX:{
				if (peripheral._setDefaultActionCallBack != null) {
					if (apiError) {
						peripheral._setDefaultActionCallBack.run(false);
					} else {
						peripheral._setDefaultActionCallBack.run(true);
					}
				}
				peripheral._setDefaultActionCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_IBEACON: {
				if (peripheral._setiBeaconInfoCallBack != null) {
					if (apiError) {
						peripheral._setiBeaconInfoCallBack.run(false);
					} else {
						peripheral._setiBeaconInfoCallBack.run(true);
					}
				}
				peripheral._setiBeaconInfoCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_LINUX_HOST_MSG: {
				// The error path never reads the sub-command, so every pending host callback is
				// answered false and cleared.
				if (apiError) {
					if (peripheral._setSsidCallBack != null){
						peripheral._setSsidCallBack.run(false);
						peripheral._setSsidCallBack = null;
					}
					if ( peripheral._configCommandLinuxHostCallBack!= null){
						peripheral._configCommandLinuxHostCallBack.run(false);
						peripheral._configCommandLinuxHostCallBack = null;
					}
					if(peripheral._internetCheckLinuxHostCallBack != null){
						peripheral._internetCheckLinuxHostCallBack.run(false);
						peripheral._internetCheckLinuxHostCallBack = null;
					}
				} else {
					Log.i("LinuxHostMsg", "Checking Response");
					VelnovexPacking.gatt_velnovex_linux_host_response_t resp = new VelnovexPacking.gatt_velnovex_linux_host_response_t(velnovexApiResp_data);
					Log.i("LinuxHostMsg", "Resp is " + resp);
					Log.i("LinuxHostMsg", "APP_CMD_TYPE is" + resp.APP_CMD_TYPE.get() + " api_response is:" + resp.api_response.get());
					// On success, only the callback matching APP_CMD_TYPE is answered. An
					// api_response of 0 means success.
					if (resp.APP_CMD_TYPE.get() == velnoVex_APP_CMD_TYPE.VELNOVEX_APP_CMD_TYPE_SET_SSID_PWD.getValue()) {
						if (peripheral._setSsidCallBack != null) {
							if (resp.api_response.get() != 0) {
								peripheral._setSsidCallBack.run(false);
							} else {
								peripheral._setSsidCallBack.run(true);
							}
							Log.i("LinuxHostMsg", "Setting ssid response");
							peripheral._setSsidCallBack = null;
						}
					}else if (resp.APP_CMD_TYPE.get() == velnoVex_APP_CMD_TYPE.APP_CMD_TYPE_GTW_CONFIG_SETUP.getValue()) {
						if (peripheral._configCommandLinuxHostCallBack!= null) {
							if (resp.api_response.get() != 0) {
								peripheral._configCommandLinuxHostCallBack.run(false);
							} else {
								peripheral._configCommandLinuxHostCallBack.run(true);
							}
							Log.i("LinuxHostMsg", "set config response sent");
							peripheral._configCommandLinuxHostCallBack = null;
						}
					} else if (resp.APP_CMD_TYPE.get() == velnoVex_APP_CMD_TYPE.APP_CMD_TYPE_GTW_CHECK_NWK.getValue()) {
						if (peripheral._internetCheckLinuxHostCallBack != null) {
							if (resp.api_response.get() != 0) {
								peripheral._internetCheckLinuxHostCallBack.run(false);
							} else {
								peripheral._internetCheckLinuxHostCallBack.run(true);
							}
							Log.i("LinuxHostMsg", "check internet response sent");
							peripheral._internetCheckLinuxHostCallBack = null;
						}
					}
				}
				break;
			}

			case VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO:{
				if (peripheral._sendFTOAHeaderCallBack != null) {
					// Here only CMD_OK and FTOA authorization success count as success, so a proxy
					// OK status reports failure. The failure value is the status ordinal.
					if ((apiCmdStatus != VelnovexApiStatus.VELNOVEX_API_CMD_OK ) && (apiCmdStatus != VelnovexApiStatus.VELNOVEX_API_RESPONSE_FTOA_AUTHORIZATION_SUCCESS) ) {
						peripheral._sendFTOAHeaderCallBack.Run(false, apiCmdStatus.ordinal(), 0);
					} else {
						VelnovexDef.gatt_velnovex_ftoa_resume_response_t gatt_ftoa_incomplete_header_response_data_t =
								new VelnovexDef.gatt_velnovex_ftoa_resume_response_t(velnovexApiResp_data);
						int resume_num = 0;
						int connectionInterval = 0;
						// The resume block is trusted only with at least 4 bytes and the expected
						// company_id. Otherwise it stays 0.
						if((velnovexApiResp_data != null) && (velnovexApiResp_data.length >= 4) &&
								(gatt_ftoa_incomplete_header_response_data_t.company_id.get() == 0xFACE)) {
							resume_num = gatt_ftoa_incomplete_header_response_data_t.resume_expected_block_num.get();


							// The connection interval is present only when the reply covers the
							// whole resume struct.
							if(velnovexApiResp_data.length >= gatt_ftoa_incomplete_header_response_data_t.size()){
								connectionInterval = gatt_ftoa_incomplete_header_response_data_t.connection_interval_msecond.get();
								VelnovexLog.iLogDebug("[velnoVexSDK_API]", " FTOA connectionInterval = " + connectionInterval);
							}

							// 0xFFFF is reported as resume block 0.
							if(resume_num == 0xFFFF){
								resume_num = 0;
							}
						}
						peripheral._sendFTOAHeaderCallBack.Run(true, resume_num, connectionInterval);
					}
					peripheral._sendFTOAHeaderCallBack = null;
				}
				break;

			}
			case VELNOVEX_API_CHECK_REACHABLE:{
				if( peripheral._CheckReachableCallBack!= null){

					if(apiError){
						peripheral._CheckReachableCallBack.run(false);
					}
					else{
						// A first byte of 0 means reachable. A nonzero byte or an empty payload
						// reports false.
						if(velnovexApiResp_len > 0) {
							if (velnovexApiResp_data[0] == 0) {
								// this is online
								peripheral._CheckReachableCallBack.run(true);

							}
							else{
								// offline
								peripheral._CheckReachableCallBack.run(false);
							}
						}
						else{
							// no response data
							peripheral._CheckReachableCallBack.run(false);
						}
					}
					peripheral._CheckReachableCallBack = null;
				}
				break;
			}
			case VELNOVEX_API_CMD_ASTRO_META_DATA:{
				// A pending lat/lng request takes precedence over the schedule callback and is not
				// cleared in this branch.
				if(peripheral._astroLatLngCallBack != null){

					if(apiError){
						peripheral._astroLatLngCallBack.run(false);
					}
					else{
						// lat lng set OK
						peripheral._astroLatLngCallBack.run(true);

					}
				}
				else{
					// numSchedules stays -1 on error or when no callback waits, so only a
					// successful count can clear the callback below.
					int numSchedules = -1;
					if( peripheral._astroMetaDataCallBack != null){
						if(apiError){
							peripheral._astroMetaDataCallBack.Run(false, 0);
						}
						else{
							// 16-bit little-endian count: bytes 6D 01 give 365.
							numSchedules =byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1])<<8);
							peripheral._astroMetaDataCallBack.Run(true, numSchedules);

						}
					}
					// the callback stays registered until the last day of the year is reported
					if(numSchedules == 365){
						peripheral._astroMetaDataCallBack = null;
					}
				}


				break;
			}
			case VELNOVEX_API_CMD_SET_DEFAULT_SCHEDULE:{
				if( peripheral._defaultAstroScheduleCallBack != null){
					if(apiError){
						peripheral._defaultAstroScheduleCallBack.run(false);
					}
					else{
						peripheral._defaultAstroScheduleCallBack.run(true);

					}
					peripheral._defaultAstroScheduleCallBack = null;
				}
				break;
			}

			case VELNOVEX_API_QUERY:
				{
					Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-Query Response Recieved");
					if( peripheral._getpwrStatusCallback != null){
						if(apiError){
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-Api error");
							peripheral._getpwrStatusCallback.Run(false, 0, 0);
						}
						else{
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-unknown data");
							VelnovexPacking.pwr_status_t pwrstatus = new VelnovexPacking.pwr_status_t(velnovexApiResp_data);
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-pwr_status"+pwrstatus.pwr_status.get());
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-count"+pwrstatus.count.get());
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-status_time in epoch:"+pwrstatus.status_time.get());
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-status_time in time:"+new Date(pwrstatus.status_time.get()*1000L));
							// status_time arrives in seconds. Multiplying by 1000L keeps the
							// millisecond result in long arithmetic.
							peripheral._getpwrStatusCallback.Run(true, pwrstatus.pwr_status.get(), pwrstatus.status_time.get()*1000L);

						}
						peripheral._getpwrStatusCallback = null;
					}
					break;
				}
			default:
				break;
		}
		//check if the API is the one we waiting
		if(peripheral._sendProxyAPIByMacArrayCallback != null && (peripheral.wait_resp_api_type == apiCmdType || (apiCmdType == VelnovexApiCmdType.VELNOVEX_API_CMD_PROXY_MSG && apiCmdStatus ==  VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_ALL_TARGET_UNREACHABLE))){
			// Stopping the retry timer first keeps a late retry from resending a request that has
			// already been answered.
			if(peripheral.proxyRetryTimer != null)
			{
				peripheral.proxyRetryTimer.cancel();
				peripheral.proxyRetryTimer = null;
				peripheral.isProxyNodeSendingConnectionBasedMsg = false;
			}
			// send next pending API
			sendPendingRequest(peripheral);

			if(apiError){
				VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", " sendProxyAPIByMacArrayCallback result fail mac " + bytesToMacString(peripheral.macAddress));
			}
			else{
				VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", " sendProxyAPIByMacArrayCallback result ok mac " + bytesToMacString(peripheral.macAddress));
			}
			// Cleared right after running, so the next pending request can register its own
			// callback.
			peripheral._sendProxyAPIByMacArrayCallback.Run(!apiError, peripheral.macAddress);
			peripheral._sendProxyAPIByMacArrayCallback = null;
			synchronized (pendingArrayRequst){

				if(pendingArrayRequst.addrArray != null) {
					byte[] targetMac = null;
					// Byte arrays only compare equal to themselves, so the match is by content.
					// The stored instance is then removed, because remove() uses equals().
					for (Object thisMac : pendingArrayRequst.addrArray) {
						if (Arrays.equals((byte[]) thisMac, peripheral.macAddress)) {
							targetMac = (byte[]) thisMac;
							break;
						}
					}

					if (targetMac != null) {

						pendingArrayRequst.addrArray.remove(targetMac);
					}
					// Once every target has answered, the array-level retry timer stops and the
					// retry count resets to 0.
					if(pendingArrayRequst.addrArray.size() == 0){
						if(pendingArrayRequst.retryTimer != null){
							pendingArrayRequst.retryTimer.cancel();
							pendingArrayRequst.retryTimer = null;
						}
						pendingArrayRequst.retryTimes = 0;
					}
				}
			}
		}

	}
}
