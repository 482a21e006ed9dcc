/*
 * Builds JSON command messages for lighting devices, groups, gateways, effects and schedules, and
 * hands each one to the service agent for delivery to a configuration's message queue. It also
 * pulls queued messages through Amazon SQS and runs them against local devices. Every sender has
 * the same shape: an outer object holding sender and type, an inner payload holding action, gid,
 * networkKey and type, and a send call whose callback logs the result and forwards it to an
 * optional caller callback. Most senders read the UID of the configuration held by
 * ConfigurationManager, so that configuration must be loaded before they are called. Incoming
 * messages go from pullMessageFromQueue to executeMessage to receivedCommandToExecute, which
 * resolves targets, normalizes color and brightness, dispatches on ActionType and records the
 * command in history.
 */
package com.velnovex.data.managers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.velnovex.data.models.ColorPattern;
import com.velnovex.data.models.Command;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILAssetTokens;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetail;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.data.utils.AstroHelper;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-message state in instance fields: each sender builds fresh local JSON objects, so
 * calls may be repeated or interleaved. The only shared state is the main-thread handler and the
 * static date formatter below.
 */
public class MessageManager {
    private static final String LOG_TAG = "MessageManager";

    /**
     * Created lazily by sharedInstance. The class declares no constructor, so the implicit public
     * one can still create other instances that share nothing but the static fields.
     */
    private static MessageManager instance;

    /**
     * Bound to the main looper when the instance is built, so runnables posted from the SQS
     * polling thread in receivedCommandToExecute run on the main thread. Group commands use it to
     * space their work 600 ms apart.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that two threads calling for the first time cannot both see null and each
     * create an instance.
     */
    public static synchronized MessageManager sharedInstance() {
        if(instance == null) {
            instance = new MessageManager();
        }
        return (instance);
    }

    /**
     * Convenience overload that passes a null callback. The send callback in the full overload
     * checks for null before forwarding, so results are only logged.
     */
    public void createMessagePayloadWithID(String msgUUID, String msgType, String msgTarget, String msgSource
            , String msgColor, float msgBrightness) {

        createMessagePayloadWithID(msgUUID, msgType, msgTarget, msgSource,msgColor,msgBrightness,null);
    }

    /**
     * Unlike most senders here, this message carries an id and an expiration five minutes ahead,
     * and each optional string field goes into the payload only when it is non-empty. Brightness
     * is always written as a float, even when it is 0. For example, msgType "DEVICE_ON" with an
     * empty target, source and color gives a payload of only action and brightness.
     */
    public void createMessagePayloadWithID(String msgUUID, String msgType, String msgTarget, String msgSource
            , String msgColor, float msgBrightness, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("id", msgUUID);
            jsonMsg.put("sender", "remote_android");
            // getExpirationTimeUtc returns a UTC time with no zone suffix and no milliseconds. A
            // call at 12:00:00 UTC yields a value ending in "T12:05:00".
            String expiration = getExpirationTimeUtc();
            jsonMsg.put("expiration", expiration);
            jsonMsg.put("type", "command");

            if(!TextUtils.isEmpty(msgType)) {
                jsonPayload.put("action", msgType);
            }
            if(!TextUtils.isEmpty(msgTarget)) {
                jsonPayload.put("target", msgTarget);
            }
            if(!TextUtils.isEmpty(msgSource)) {
                jsonPayload.put("source", msgSource);
            }
            if(!TextUtils.isEmpty(msgColor)) {
                jsonPayload.put("color", msgColor);
            }
            jsonPayload.put("brightness", msgBrightness);

            jsonMsg.put("payload", jsonPayload);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + msgType);

        // Reads ConfigurationManager.sharedInstance().configuration directly. If no configuration
        // is loaded this throws NullPointerException before anything is sent, and the caller's
        // callback is never called.
        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "SQS sent successfully");
                // The base implementation runs before the caller's callback, and the caller
                // receives the same response object the service agent produced.
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                // The base onFailure runs first, then the failure is logged and the same exception
                // is forwarded to the caller.
                super.onFailure(e);
                Log.e(LOG_TAG, "SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }


    /**
     * Sends an arbitrary byte message as type raw_message, with the bytes encoded as uppercase hex
     * in payload "value". The first argument of the send call is messageUid rather than the loaded
     * configuration's UID, so this method never reads ConfigurationManager.
     */
    public void createRawMessagePayloadWithId(String messageUid, byte[] rawMessage,final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("id", messageUid);
            jsonMsg.put("sender", "remote_android");
            String expiration = getExpirationTimeUtc();
            jsonMsg.put("expiration", expiration);
            jsonMsg.put("type", "raw_message");

            // For bytes {0x0A, 0xFF} this gives "0AFF". A null array throws NullPointerException,
            // which the JSONException handler below does not catch, so it reaches the caller.
            String hexMessage = bytesToHex(rawMessage);
            Log.d("-->>", "createRawMessagePayloadWithId -->> " + hexMessage);

            jsonPayload.put("value", hexMessage);

            jsonMsg.put("payload", jsonPayload);

            Log.d("-->>", "createRawMessagePayloadWithId -->> " + jsonMsg.toString());

            // The send happens inside the try block. If any put above throws JSONException,
            // nothing is sent and the caller's callback is never called.
            velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(messageUid, jsonMsg, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object response) {
                    Log.d(LOG_TAG, "-->> SQS sent successfully");
                    super.onSuccess(response);
                    if(callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    Log.e(LOG_TAG, "-->> SQS request failed");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a DELETE_GROUP command from a map of strings, so every payload value, including gid
     * and networkKey, reaches the JSON as a string. There is no id or expiration field. The
     * message is sent with _groupUid as the configuration argument instead of the loaded
     * configuration's UID.
     */
    public void createDeleteGroup(String _groupUid, int groupId, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        Map<String, String> dataValue = new HashMap<>();
        dataValue.put("action", "DELETE_GROUP");
        // The SDK network key is converted with String.valueOf, so whatever type getNetworkKey
        // returns is sent as its string form.
        dataValue.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
        dataValue.put("gid", String.valueOf(groupId));
        dataValue.put("type", "command");
        // The JSONObject(Map) constructor copies the map into a new JSON object. Later changes to
        // dataValue would not appear in the payload.
        JSONObject jsonPayload = new JSONObject(dataValue);
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonMsg.put("payload", jsonPayload);

            Log.d("-->>", "createRawMessagePayloadWithId -->> " + jsonMsg.toString());

            velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(_groupUid, jsonMsg, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object response) {
                    Log.d(LOG_TAG, "-->> SQS sent successfully");
                    super.onSuccess(response);
                    if(callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    Log.e(LOG_TAG, "-->> SQS request failed");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same structure as createDeleteGroup, but with action DELETE_GATEWAY and no gid. The payload
     * holds only action, networkKey and type, and _groupUid is again passed as the configuration
     * argument.
     */
    public void createDeleteGateway(String _groupUid, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        Map<String, String> dataValue = new HashMap<>();
        dataValue.put("action", "DELETE_GATEWAY");
        dataValue.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        dataValue.put("type", "command");
        JSONObject jsonPayload = new JSONObject(dataValue);
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonMsg.put("payload", jsonPayload);

            Log.d("-->>", "createRawMessagePayloadWithId -->> " + jsonMsg.toString());

            velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(_groupUid, jsonMsg, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object response) {
                    Log.d(LOG_TAG, "-->> SQS sent successfully");
                    super.onSuccess(response);
                    if(callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    Log.e(LOG_TAG, "-->> SQS request failed");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Identical to createDeleteGateway apart from the REBOOT_GATEWAY action. The reply arrives
     * only through the callback and carries no reboot status checked here.
     */
    public void createRebootGateway(String _groupUid, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        Map<String, String> dataValue = new HashMap<>();
        dataValue.put("action", "REBOOT_GATEWAY");
        dataValue.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        dataValue.put("type", "command");
        JSONObject jsonPayload = new JSONObject(dataValue);
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonMsg.put("payload", jsonPayload);

            Log.d("-->>", "createRawMessagePayloadWithId -->> " + jsonMsg.toString());

            velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(_groupUid, jsonMsg, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object response) {
                    Log.d(LOG_TAG, "-->> SQS sent successfully");
                    super.onSuccess(response);
                    if(callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    Log.e(LOG_TAG, "-->> SQS request failed");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a CHECK_RTC command with the current Unix time in seconds. It uses gid "65535", the
     * same key sendSchedulePayloadWithId writes for network-wide schedules.
     */
    public void createMessageCheckRtcWithId(final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonPayload.put("action", "CHECK_RTC");
            jsonPayload.put("gid", "65535");
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));


            jsonPayload.put("type", "command");

            long currentDateTime = System.currentTimeMillis();
            // Milliseconds are integer-divided by 1000 and then sent as a string. A clock reading
            // of 12345678 ms becomes "12345".
            jsonPayload.put("unix_t", String.valueOf(currentDateTime/1000));
            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in check rtc" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "CHECK_RTC");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        // This log line and the send below both dereference the loaded configuration, so a missing
        // configuration fails here, after the message has been built.
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Asks for the state of specific schedules in one group. scheduleIds and actionIds are turned
     * into JSON arrays by ScheduleItem.getJsonArray and then stringified, so the receiver gets a
     * JSON array encoded inside a string field.
     */
    public void createMessageCheckScheduleWithId(ScheduleItem scheduleItem, int groupId,final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonPayload.put("action", "CHECK_SCHEDULE");
            jsonPayload.put("gid", String.valueOf(groupId));
            // A null scheduleItem throws here. The broad catch logs it, and the message is sent
            // without a payload, because the payload is attached last.
            jsonPayload.put("scheduleId", scheduleItem.getJsonArray(scheduleItem.scheduleIds).toString());
            jsonPayload.put("actionId",scheduleItem.getJsonArray( scheduleItem.actionIds).toString());
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
            jsonPayload.put("type", "command");
            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in check Schedule" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "CHECK_SCHEDULE");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Configures a light sensor for a group. Every integer parameter is sent as its decimal
     * string, e.g. thresholdLux 300 becomes "300". No range is checked here, so negative or
     * oversized values go out unchanged.
     */
    public void createSendSensorConfigId(  int groupId, int isActive, int opMode, int perChange, int thresholdLux,
                                           int holdTime, int updateRate, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonPayload.put("action", "SENSOR_CONFIG");
            jsonPayload.put("gid", String.valueOf(groupId));

            jsonPayload.put("isActive", String.valueOf(isActive));
            jsonPayload.put("opMode", String.valueOf(opMode));
            jsonPayload.put("perChange", String.valueOf(perChange));
            jsonPayload.put("thresholdLux", String.valueOf(thresholdLux));
            jsonPayload.put("holdTime", String.valueOf(holdTime));
            jsonPayload.put("updateRate", String.valueOf(updateRate));
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");
            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in sending sensor config" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "SENSOR_CONFIG");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }
    /**
     * Variant of createSendSensorConfigId for the SENSOR_CONFIG_ADC action, with PPFD thresholds,
     * dimming mode and sample rate. All values are sent as decimal strings without range checks.
     */
    public void createSendCaliSensorConfigId(   int groupId, int isEnable, int suppliedPpfd, int thresholdPpfd,
                                                int dimmingMode, int sampleRate, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonPayload.put("action", "SENSOR_CONFIG_ADC");
            jsonPayload.put("gid", String.valueOf(groupId));

            jsonPayload.put("isEnable", String.valueOf(isEnable));
            jsonPayload.put("sampleRate", String.valueOf(sampleRate));
            jsonPayload.put("suppliedPpfd", String.valueOf(suppliedPpfd));
            jsonPayload.put("thresholdPpfd", String.valueOf(thresholdPpfd));
            jsonPayload.put("dimmingMode", String.valueOf(dimmingMode));
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");
            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in sending sensor config" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "SENSOR_CONFIG_ADC");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Turns the street-light sensor on or off for a group. isEnable is sent as given, so any
     * integer, not only 0 or 1, passes through unchanged.
     */
    public void createSendStreetLightSensorConfigId(   int groupId, int isEnable, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonPayload.put("action", "STREET_LIGHT_SENSOR_CONFIG");
            jsonPayload.put("gid", String.valueOf(groupId));

            jsonPayload.put("isEnable", String.valueOf(isEnable));
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");
            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in sending sensor config" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "STREET_LIGHT_SENSOR_CONFIG");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Sets a fixed street-light brightness. The int goes out as a string under
     * streetLightBrightness without scaling. The schedule sender uses a 0 to 255 range for the
     * same key, computed from a 0 to 1 brightness.
     */
    public void createSetStreetLightBrightness(int groupId,int brightness, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", "SET_STREET_LIGHT_BRIGHTNESS");
            jsonPayload.put("gid", String.valueOf(groupId));
            jsonPayload.put("streetLightBrightness", String.valueOf(brightness));

            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in sending sensor config" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "SET_STREET_LIGHT_BRIGHTNESS");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Maps the boolean to the strings "1" (disable) and "0" (enable) under isDisable, so the
     * receiver never sees true or false.
     */
    public void createSetStreetLightDisable(int groupId,boolean disable, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", "ENABLE_DISABLE_STREETLIGHT");
            jsonPayload.put("gid", String.valueOf(groupId));
            if (disable) {
                jsonPayload.put("isDisable", String.valueOf(1));
            } else {
                jsonPayload.put("isDisable", String.valueOf(0));
            }
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in setting payload" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "ENABLE_DISABLE_STREETLIGHT");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }
    /**
     * Sends a lux threshold for the street-light sensor under streetLightThreshold as a decimal
     * string. Apart from the action and field it matches the other single-value street-light
     * senders.
     */
    public void createSetStreetSensorThreshold(int groupId,int targetLux, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", "SET_STREET_LIGHT_THRESHOLD");
            jsonPayload.put("gid", String.valueOf(groupId));
            jsonPayload.put("streetLightThreshold", String.valueOf(targetLux));
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in setting payload" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "ENABLE_DISABLE_STREETLIGHT");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }


    /**
     * Group entry point for strip effects. The gid is the group's numeric ID, and the new color
     * format is used only if BulbManager reports support across all of the group's non-deleted
     * devices.
     */
    public void createStripEffectPayloadForGroupWithId(Group group, int effectId,
                                                       int segmentSize, int speedMs, int numberOfColors,
                                                       int beetFrequency, List<Integer> colorIndexes,
                                                       boolean isCustomEffect, final ServiceAgentCallback callback) {
        createStripEffectPayloadWithId("GROUP_SET_STRIP_EFFECT",
                String.valueOf(group.getGroupID()), effectId, segmentSize, speedMs, numberOfColors, beetFrequency,
                colorIndexes, BulbManager.sharedInstance().isNewStripEffectFormatSupported(group.nonDeletedDevices()),
                isCustomEffect, callback);
    }

    /**
     * Device entry point for strip effects. The device ID is sent in the gid field, and format
     * support is checked for that single device.
     */
    public void createStripEffectPayloadForDeviceWithId(Device device, int effectId,
                                                       int segmentSize, int speedMs, int numberOfColors,
                                                       int beetFrequency, List<Integer> colorIndexes,
                                                       boolean isCustomEffect, final ServiceAgentCallback callback) {
        createStripEffectPayloadWithId("DEVICE_SET_STRIP_EFFECT",
                String.valueOf(device.getDeviceID()), effectId, segmentSize, speedMs, numberOfColors,
                beetFrequency, colorIndexes, BulbManager.sharedInstance().isNewStripEffectFormatSupported(device),
                isCustomEffect, callback);
    }


    /**
     * Shared builder for strip effects. The groupId string can hold either a group ID or a device
     * ID, as supplied by the two wrappers above. The color list is encoded in one of two ways
     * depending on isNewStripEffectFormatSupported, and every other numeric field is sent as a
     * string.
     */
    public void createStripEffectPayloadWithId(String actionType, String groupId, int effectId,
                                               int segmentSize, int speedMs, int numberOfColors,
                                               int beetFrequency, List<Integer> colorIndexes,
                                               boolean isNewStripEffectFormatSupported,
                                               boolean isCustomEffect, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", actionType);

            JSONArray jsonArray = new JSONArray();
            // In the new format, colors go as palette indexes under color_index. Indexes [3, 7]
            // become the string "[\"3\",\"7\"]", and a null or empty list still writes "[]".
            if (isNewStripEffectFormatSupported) {
                if(colorIndexes != null && colorIndexes.size() > 0) {
                    for (Integer color : colorIndexes) {
                        jsonArray.put(String.valueOf(color.intValue()));
                    }
                }
                jsonPayload.put("color_index", jsonArray.toString());
            } else {
                // In the old format, the same indexes are turned into RGB colors by SwatchManager,
                // and their color strings go under led_colors. The receiver never gets both keys.
                List<VelnovexSDK.StripRGBColor> colorArrayList = SwatchManager.sharedManager().getStripRgbColorListFromIndexes(colorIndexes);

                for (VelnovexSDK.StripRGBColor rgbColor : colorArrayList) {
                    jsonArray.put(rgbColor.getColorString());
                }
                jsonPayload.put("led_colors", jsonArray.toString());
            }

            // Booleans are encoded as "1" and "0" strings, matching the other senders' boolean
            // fields.
            jsonPayload.put("is_custom", isCustomEffect ? "1" : "0");

            jsonPayload.put("effect_id", String.valueOf(effectId));
            jsonPayload.put("speed_ms", String.valueOf(speedMs));

            jsonPayload.put("color_segment_length", String.valueOf(segmentSize));
            jsonPayload.put("beet_frequency", String.valueOf(beetFrequency));

            jsonPayload.put("gid", groupId);
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error::" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + actionType);
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Group wrapper for bulb effects, sending the group's numeric ID as gid.
     */
    public void createGroupBulbEffectPayloadWithId(Group group, int effectId, final ServiceAgentCallback callback) {
        createBulbEffectPayloadWithId("GROUP_SET_BULB_EFFECT",
                String.valueOf(group.getGroupID()), effectId, callback);
    }

    /**
     * Device wrapper for bulb effects. It places the device ID in the same gid field the group
     * wrapper uses.
     */
    public void createDeviceBulbEffectPayloadWithId(Device device, int effectId, final ServiceAgentCallback callback) {
        createBulbEffectPayloadWithId("DEVICE_SET_BULB_EFFECT",
                String.valueOf(device.getDeviceID()), effectId, callback);
    }

    /**
     * A bulb effect needs only an effect index. Unlike strip effects, no colors, speed or segment
     * length are sent.
     */
    public void createBulbEffectPayloadWithId(String actionType, String groupId, int effectId, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", actionType);

            jsonPayload.put("effect_id", String.valueOf(effectId));

            jsonPayload.put("gid", groupId);
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error::" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + actionType);
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }


    /**
     * Group wrapper for special effects. The caller supplies RGB colors directly instead of
     * palette indexes.
     */
    public void createSpecialEffectPayloadForGroupWithId(Group group, int effectId,
                                                       int speed,
                                                       List<VelnovexSDK.StripRGBColor> colors, final ServiceAgentCallback callback) {
        createSpecialEffectPayloadWithId("GROUP_SET_SPECIAL_EFFECT",
                String.valueOf(group.getGroupID()), effectId, speed, colors, callback);
    }

    /**
     * Device wrapper for special effects, with the device ID sent as gid.
     */
    public void createSpecialEffectPayloadForDeviceWithId(Device device, int effectId,
                                                        int speed,
                                                        List<VelnovexSDK.StripRGBColor> colors, final ServiceAgentCallback callback) {
        createSpecialEffectPayloadWithId("DEVICE_SET_SPECIAL_EFFECT",
                String.valueOf(device.getDeviceID()), effectId, speed, colors, callback);
    }

    /**
     * Special effects always send explicit RGB color strings under led_colors and a speed under
     * "speed", not speed_ms. There is no new-format branch here as there is for strip effects.
     */
    public void createSpecialEffectPayloadWithId(String actionType, String groupId, int effectId,
                                               int speed,
                                               List<VelnovexSDK.StripRGBColor> colors, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", actionType);

            JSONArray jsonArray = new JSONArray();
            // A null colors list throws NullPointerException. The catch below logs it, and the
            // message goes out without a payload, because payload is attached last.
            for (VelnovexSDK.StripRGBColor rgbColor : colors) {
                jsonArray.put(rgbColor.getColorString());
            }
            jsonPayload.put("led_colors", jsonArray.toString());

            jsonPayload.put("effect_id", String.valueOf(effectId));
            jsonPayload.put("speed", String.valueOf(speed));

            jsonPayload.put("gid", groupId);
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error::" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + actionType);
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }


    /**
     * Group wrapper for the candle-light effect. It reads color.getColorString() before
     * delegating, so a null color throws here, before any message is built.
     */
    public void createCandleLightEffectPayloadGroupWithId(Group group, int effectId, ILColor color, final ServiceAgentCallback callback) {
        createCandleLightEffectPayloadWithId("GROUP_SET_CANDLELIGHT_EFFECT", String.valueOf(group.getGroupID()), effectId, color.getColorString(), callback);
    }

    /**
     * Device wrapper for the candle-light effect. It has the same null-color behaviour as the
     * group wrapper.
     */
    public void createCandleLightEffectPayloadDeviceWithId(Device device, int effectId, ILColor color, final ServiceAgentCallback callback) {
        createCandleLightEffectPayloadWithId("DEVICE_SET_CANDLELIGHT_EFFECT", String.valueOf(device.getDeviceID()), effectId, color.getColorString(), callback);
    }

    public void createCandleLightEffectPayloadWithId(String actionType, String groupId, int effectId,
                                                     String color, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", actionType);

            // The payload color is taken from ILColor.yellowColor(), the same color
            // sendSchedulePayloadWithId writes for candle-light schedules.
            jsonPayload.put("color", ILColor.yellowColor().getColorString());
            jsonPayload.put("effect_id", String.valueOf(effectId));
            jsonPayload.put("gid", groupId);
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error::" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + actionType);
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }


    /**
     * Enables or disables one schedule action in a group. The boolean becomes "1" or "0" under
     * enable, and actionIdx is sent as a decimal string.
     */
    public void createEnableDisableSchedule(boolean enableDisable, int actionIdx, int groupId, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonPayload.put("action", "TURN_SCHEDULE");
            jsonPayload.put("gid", String.valueOf(groupId));

            jsonPayload.put("actionIdx", String.valueOf(actionIdx));
            jsonPayload.put("enable", enableDisable ? "1" : "0");
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");
            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in check Schedule" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "TURN_SCHEDULE");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Sends a custom color list for a group's effects. Each RGB color's string form goes into a
     * JSON array, which is stringified under led_colors. An empty list sends "[]".
     */
    public void createAddCustomColorForEffect(int groupId, List<VelnovexSDK.StripRGBColor> colors,
                                              final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", "SET_CUSTOM_COLORS");

            JSONArray jsonArray = new JSONArray();
            for (VelnovexSDK.StripRGBColor rgbColor : colors) {
                jsonArray.put(rgbColor.getColorString());
            }

            jsonPayload.put("led_colors", jsonArray.toString());

            jsonPayload.put("gid", String.valueOf(groupId));
            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in ACTION_SET_CUSTOM_COLORS" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "SET_CUSTOM_COLORS");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Requests a short on-device preview of an effect. Unlike the other senders, most fields here
     * are raw JSON numbers rather than strings: effect_id, color_segment_length, beet_frequency
     * and preview_time are ints, and speed_ms is the double as given. led_color_count is the list
     * size, so a null list throws and is logged, and the message is sent without a payload.
     */
    public void checkEffectPreview(int groupId, boolean isNewEffectWithIndex,
                                int effectLength, double effectSpeed, int effectSegmentLength,
                                int previewTimeMs, int beetFrequency,
                                List<Integer> colorList, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", "PREVIEW_COLOR_OR_EFFECT");

            jsonPayload.put("gid", String.valueOf(groupId));
            // effect_id is filled from the effectLength argument as given.
            jsonPayload.put("effect_id", effectLength);
            jsonPayload.put("color_segment_length", effectSegmentLength);
            jsonPayload.put("beet_frequency", beetFrequency);
            jsonPayload.put("preview_time", previewTimeMs);
            jsonPayload.put("speed_ms", effectSpeed);
            jsonPayload.put("led_color_count", colorList.size());

            JSONArray jsonArray = new JSONArray();
            // Same two encodings as createStripEffectPayloadWithId, chosen here by
            // isNewEffectWithIndex: index strings under color_index, or RGB strings from
            // SwatchManager under led_colors.
            if (isNewEffectWithIndex) {
                for (Integer color : colorList) {
                    jsonArray.put(String.valueOf(color));
                }
                jsonPayload.put("color_index", jsonArray.toString());
            } else {
                List<VelnovexSDK.StripRGBColor> colorArrayList = SwatchManager.sharedManager().getStripRgbColorListFromIndexes(colorList);

                for (VelnovexSDK.StripRGBColor rgbColor : colorArrayList) {
                    jsonArray.put(rgbColor.getColorString());
                }
                jsonPayload.put("led_colors", jsonArray.toString());
            }

            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in ACTION_PREVIEW_COLOR_OR_EFFECT" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "PREVIEW_COLOR_OR_EFFECT");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Color preview uses the same PREVIEW_COLOR_OR_EFFECT action as effect previews, with
     * effect_id fixed at 0 and color and brightness sent instead of effect fields. A brightness of
     * 0.75f is sent as the string "0.75".
     */
    public void checkColorPreview(int groupId,
                                  ILColor color, float brightness,
                                  int previewTimeMs, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            jsonPayload.put("action", "PREVIEW_COLOR_OR_EFFECT");

            jsonPayload.put("gid", String.valueOf(groupId));
            jsonPayload.put("effect_id", 0);

            jsonPayload.put("color", color.getColorString());
            jsonPayload.put("brightness", String.valueOf(brightness));

            jsonPayload.put("preview_time", previewTimeMs);

            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in ACTION_PREVIEW_COLOR_OR_EFFECT" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "PREVIEW_COLOR_OR_EFFECT");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Adds a device to a group or removes it, identified by node ID and MAC string.
     * addRemoveDevice is sent as a decimal string under "add" without being checked, and
     * macAddress is sent unchanged.
     */
    public void createAddRemoveDevice(int nodeId, String macAddress, int groupId, int addRemoveDevice,
                                      final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");
            jsonPayload.put("action", "ADD_REMOVE_DEVICE");
            jsonPayload.put("gid", String.valueOf(groupId));
            jsonPayload.put("mac", macAddress);
            jsonPayload.put("add", String.valueOf(addRemoveDevice));
            jsonPayload.put("nodeId", String.valueOf(nodeId));

            jsonPayload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

            jsonPayload.put("type", "command");
            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error in check Schedule" + e.getMessage());
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + "TURN_SCHEDULE");
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Delegates to sendSchedulePayloadWithId with the SET_SCHEDULE action string. The
     * deviceBehaviors list is not passed on.
     */
    public void createMessageSchedulePayloadWithID(ScheduleItem scheduleItem, List<DeviceBehavior> deviceBehaviors
            , Group group, final ServiceAgentCallback callback) {
        sendSchedulePayloadWithId(scheduleItem, ActionType.SET_SCHEDULE.sVal(), group, callback);
    }

    /**
     * Same delegation as the overload above. Both overloads produce identical messages for the
     * same schedule and group.
     */
    public void createMessageSchedulePayloadWithID(ScheduleItem scheduleItem, Group group,
                                                   final ServiceAgentCallback callback) {
        sendSchedulePayloadWithId(scheduleItem, ActionType.SET_SCHEDULE.sVal(), group, callback);
    }

    /**
     * Collects every schedule field in the dataValue map, then nests that map as a JSON string
     * under payload "schedule". The "type" entry is rewritten in several passes, and the later
     * ones win: first the type switch, then the astro block (10), then smart plug (12), then
     * street light (14) or AC PWM (15). Reordering these blocks changes the type the receiver
     * sees.
     */
    public void sendSchedulePayloadWithId(ScheduleItem scheduleItem, String msgAction, Group group,
                                          final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();

        Map<String, Object> dataValue = new HashMap<>();

        dataValue.put("action", msgAction);

        // Both times are computed before the try block, so an exception from calculateStartTime or
        // calculateEndTime reaches the caller, and no message is sent.
        long startTime = scheduleItem.calculateStartTime();
        long endTime = scheduleItem.calculateEndTime();

        try {
            dataValue.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
            dataValue.put("uid", scheduleItem.getRandomUid());

            // For astro schedules with astroTimeType 2, a start time that SocketManager reports as
            // falling on UTC midnight is moved one minute later. A start of 00:00 is sent as
            // 00:01, and any other start is sent unchanged.
            if (scheduleItem.isAstroSchedule() && scheduleItem.astroTimeType == 2) {
                if(SocketManager.sharedManager().isTimeInUTCZeroHours(startTime)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(startTime);
                    cal.add(Calendar.MINUTE, 1);
                    dataValue.put("startTime", String.valueOf(getTimeInUTC(cal.getTimeInMillis())));
                } else {
                    dataValue.put("startTime", String.valueOf(getTimeInUTC(startTime)));
                }
            } else {
                dataValue.put("startTime", String.valueOf(getTimeInUTC(startTime)));
            }

            // The day mask comes from ScheduleItem.calculateDaysOfWeekToSend and is sent as its
            // decimal string.
            dataValue.put("daysOfWeek", String.valueOf(scheduleItem.calculateDaysOfWeekToSend()));

            // Starts as the schedule's own type. Later branches may overwrite it with a
            // device-specific type.
            dataValue.put("type", String.valueOf(scheduleItem.type));

            dataValue.put("reapply", scheduleItem.getReApply());
            // calFlag is always the integer 1, and year_range below carries the schedule's
            // calendar range, so every schedule is sent with calendar fields.
            dataValue.put("calFlag", 1);

            // Start and end days are derived by ScheduleItem from the stored dates and the isDaily
            // flag. Both are sent whether or not the schedule repeats daily.
            dataValue.put("startDay", String.valueOf(scheduleItem.getStartDateValue(scheduleItem.isDaily, scheduleItem.getStartDateInMillis())));
            dataValue.put("endDay", String.valueOf(scheduleItem.getEndDateValue(scheduleItem.isDaily, scheduleItem.getEndDateInMillis())));
            dataValue.put("year_range", scheduleItem.getCalenderRange());

            // Selects the fields for each schedule type. Cases 2, 8, 3, 4, 0 and 1 send endTime
            // and duration from the schedule, and cases 5 and 6 use a fixed one-minute window. Any
            // other type adds neither field.
            switch (scheduleItem.type) {
                // For effect schedules, a parseable effect is mapped to its scene index by
                // ServerEffectManager. If parseEffect returns null, scene_idx is left out, and the
                // null effect is still passed to EffectsManager.getUpdatedSpeedForEffect below.
                case 2 : // effect
                    Effect effect = scheduleItem.parseEffect();
                    if (effect != null) {
                        int sceneIdx = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
                        dataValue.put("scene_idx", String.valueOf(sceneIdx));
                    }
                    dataValue.put("endTime", getTimeInUTC(endTime));
                    dataValue.put("duration", String.valueOf(scheduleItem.duration));
                    // Effect schedules always send brightness as the fixed string "1.00000",
                    // whatever scheduleItem.brightness holds.
                    dataValue.put("brightness", "1.00000");

                    // MR16 effect schedules switch type to 11. A strip or candle-light check below
                    // can overwrite it again.
                    if (scheduleItem.isMr16EffectSchedule()) {
                        dataValue.put("type", String.valueOf(11));
                    }

                    // Strip and special effects carry speed and colors. The colors go under
                    // color_index only when the strip devices and the gateway software both
                    // support the new strip format, and under "colors" otherwise. In both cases
                    // the same index array from getEffectColorIndexArray is sent.
                    if(scheduleItem.isStripEffectSchedule() || scheduleItem.isSpecialEffectSchedule()) {
                        dataValue.put("speed_ms", String.valueOf(EffectsManager.getUpdatedSpeedForEffect(effect, scheduleItem.effectSpeedMs)));
                        if (scheduleItem.isStripEffectSchedule() && BulbManager.sharedInstance().isNewStripEffectFormatSupported(scheduleItem.bulbs())
                                && SocketManager.sharedManager().isNewStripColorFeatureSupportedInThisBsp()) {
                            dataValue.put("color_index", scheduleItem.getEffectColorIndexArray());
                        } else {
                            dataValue.put("colors", scheduleItem.getEffectColorIndexArray());
                        }
                        dataValue.put("color_segment_length", String.valueOf(scheduleItem.effectLength));
                        // Custom-color strip schedules use type 16. Special-effect schedules keep
                        // their earlier type.
                        if (scheduleItem.isStripEffectSchedule() && scheduleItem.isCustomColorSupported()) {
                            dataValue.put("type", String.valueOf(16));
                        }
                    } else if (scheduleItem.isCandleLightEffectSchedule()) {
                        // Candle-light schedules use type 9 and always send the yellow color.
                        dataValue.put("type", String.valueOf(9));
                        dataValue.put("color", ILColor.yellowColor().getColorString());
                    }

                    break;
                // Gateway schedules send their time slots as the array built by
                // getGatewaySlotsArray, plus the normal end time and duration.
                case 8 : // gateway time slots
                    dataValue.put("timeSlots", scheduleItem.getGatewaySlotsArray(scheduleItem.slots));
                    dataValue.put("endTime", getTimeInUTC(endTime));
                    dataValue.put("duration", String.valueOf(scheduleItem.duration));
                    break;
                // Presets are sent as plain color schedules, with type 0 and the color resolved
                // from the "preset" metadata entry.
                case 3 : // preset
                    dataValue.put("type", String.valueOf(0));
                    dataValue.put("endTime", getTimeInUTC(endTime));
                    dataValue.put("duration", String.valueOf(scheduleItem.duration));

                    dataValue.put("color", scheduleItem.getPresetColor(scheduleItem.metaObjectValueForKey("preset")).getColorString());
                    dataValue.put("brightness", String.valueOf(scheduleItem.brightness));


                    break;
                // Favorites are also sent as type 0. Color and brightness come from the first
                // favorite detail whose groupId matches the target group. With no match, or no
                // favorite, neither key is written.
                case 4 : // favorite
                    dataValue.put("type", String.valueOf(0));
                    dataValue.put("endTime", getTimeInUTC(endTime));
                    dataValue.put("duration", String.valueOf(scheduleItem.duration));

                    if (scheduleItem.getFavorite() != null) {
                        for (ILFavoriteDetail detail : scheduleItem.getFavorite().details.details) {
                            if (detail.groupId == group.getGroupID()) {
                                dataValue.put("color", detail.color.getColorString());
                                dataValue.put("brightness", String.valueOf(detail.brightness));

                                break;
                            }
                        }
                    }
                    break;
                // A null color leaves the color key out, but brightness, endTime and duration are
                // still sent.
                case 0 : // color
                    if (scheduleItem.color != null)
                        dataValue.put("color", scheduleItem.color.getColorString());
                    dataValue.put("brightness", String.valueOf(scheduleItem.brightness));
                    dataValue.put("endTime", getTimeInUTC(endTime));
                    dataValue.put("duration", String.valueOf(scheduleItem.duration));
                    break;
                // The whites color is looked up by the "whites_name" metadata entry. An unknown
                // name leaves color out and still sends brightness.
                case 1 : // whites
                    ILColor color = WhitesManager.getColorFor(scheduleItem.metaObjectValueForKey("whites_name"));
                    if (color != null)
                        dataValue.put("color", color.getColorString());
                    dataValue.put("brightness", String.valueOf(scheduleItem.brightness));
                    dataValue.put("endTime", getTimeInUTC(endTime));
                    dataValue.put("duration", String.valueOf(scheduleItem.duration));
                    break;
                // Astro on and off schedules have no end of their own, so endTime is the start
                // plus 60000 ms and duration is 60. A start of 18:30:00 is sent with an end of
                // 18:31:00.
                case 6: // astro on
                case 5: // astro off
                    dataValue.put("endTime", String.valueOf(getTimeInUTC(startTime+60000)));
                    dataValue.put("duration", String.valueOf(60));
                    break;
            }

            // This runs after the switch so that it removes the end fields any case added. Moving
            // it above the switch would let the cases put them back.
            if(scheduleItem.getEndDisable()){
                dataValue.remove("endTime");
                dataValue.remove("duration");
            }

            // These ID lists are put as JSONArray objects. Once the map is turned into a JSON
            // string they appear as real arrays, unlike the stringified arrays sent by
            // createMessageCheckScheduleWithId.
            dataValue.put("scheduleId", scheduleItem.getJsonArray(scheduleItem.scheduleIds));
            dataValue.put("patternId", String.valueOf(scheduleItem.patternId));
            dataValue.put("actionId", scheduleItem.getJsonArray(scheduleItem.actionIds));

            // Every schedule carries the group's default brightness and color. A null group throws
            // here or earlier, and the catch below then leaves the message without a payload.
            dataValue.put("defaultBrightness", String.valueOf(group.getDefaultBrightness()));
            dataValue.put("defaultColor", group.getDefaultColor().getColorString());

            // Astro schedules get an action type, a schedule-time type, an offset in seconds and
            // type 10. The action type is the enum ordinal when the schedule and gateway software
            // support the new astro format, and otherwise 1 for astro on (type 6) and 2 for
            // anything else.
            if (scheduleItem.isAstroSchedule()) {
                if (scheduleItem.isAstroNewSchedule() && SocketManager.sharedManager().isNewAstroFeatureSupportedInThisBsp()) {
                    int actionType = scheduleItem.type == 6 ?
                            VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_ON.ordinal()
                            : VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_OFF.ordinal();
                    dataValue.put("actionType", actionType);
                } else {
                    int actionType = scheduleItem.type == 6 ? 1 : 2;
                    dataValue.put("actionType", actionType);
                }

                // astroTimeType 0 maps to 2, 1 maps to 1, and any other value, including 2, maps
                // to 3. The same mapping is repeated for street-light and AC PWM schedules below.
                int iosSchedType;
                switch (scheduleItem.astroTimeType) {
                    case 0 : iosSchedType = 2; break;
                    case 1 : iosSchedType = 1; break;
                    default : iosSchedType = 3; break;
                }
                dataValue.put("schedType", iosSchedType);

                // No offset is sent for astroTimeType 2. Otherwise the stored offset index is
                // converted to seconds by AstroHelper, and schedules flagged as old Android astro
                // schedules are first mapped to their compatible index.
                int deltaSeconds = 0;
                if (scheduleItem.astroTimeType != 2) {
                    int timeOffsetToUse = scheduleItem.timeOffsetIndex;
                    if (scheduleItem.isOldAndroidAstroSchedule()) {
                        timeOffsetToUse = AstroHelper.getCompatIndexForOldSchedule(scheduleItem.timeOffsetIndex);
                    }
                    deltaSeconds = AstroHelper.getOffsetSecondsFromValue(timeOffsetToUse);
                }

                dataValue.put("delta_sec", deltaSeconds);
                dataValue.put("type", String.valueOf(10));

                // astro_new is only ever added as "1"; older astro schedules omit the key instead
                // of sending "0".
                if (scheduleItem.isAstroNewSchedule()) {
                    dataValue.put("astro_new", "1");
                }
            }

            // Runs after the astro block, so an astro-on smart-plug schedule on supporting gateway
            // software ends with type 12, not 10.
            if (scheduleItem.isSmartPlugSchedule() && scheduleItem.type == 6
                    && SocketManager.sharedManager().isNewSmartPlugScheduleFeatureSupportedInThisBsp()) {
                dataValue.put("type", String.valueOf(12));
            }

            // Street-light and AC PWM schedules default to the street-light brightness action and
            // switch to the astro on or off action for types 6 and 5. They reuse the schedType and
            // delta_sec logic. Unlike the astro block, they never apply the old-schedule offset
            // mapping.
            if (scheduleItem.isStreetLightSchedule() || scheduleItem.isAcPwmSchedule()) {
                int actionType = VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_STREET_LIGHT_BRIGHTNESS.ordinal();
                if (scheduleItem.type == 6) {
                    actionType = VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_ON.ordinal();
                } else if (scheduleItem.type == 5) {
                    actionType = VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_OFF.ordinal();
                }
                dataValue.put("actionType", actionType);

                int iosSchedType;
                switch (scheduleItem.astroTimeType) {
                    case 0 : iosSchedType = 2; break;
                    case 1 : iosSchedType = 1; break;
                    default : iosSchedType = 3; break;
                }
                dataValue.put("schedType", iosSchedType);

                int deltaSeconds = scheduleItem.astroTimeType != 2 ?
                        AstroHelper.getOffsetSecondsFromValue(scheduleItem.timeOffsetIndex) : 0;
                dataValue.put("delta_sec", deltaSeconds);
                // Runs after the astro and smart-plug blocks, so 14 or 15 is the final type for
                // these schedules.
                if (scheduleItem.isStreetLightSchedule()) {
                    dataValue.put("type", String.valueOf(14));
                } else {
                    dataValue.put("type", String.valueOf(15));
                }

                if (scheduleItem.isAcPwmSchedule()) {
                    // AC PWM brightness first goes through
                    // ILColor.getCalculatedBrightnessForAcPwm, then is scaled to 0 to 255 and
                    // truncated.
                    int brightnessValue = (int) (255 * ILColor.getCalculatedBrightnessForAcPwm(scheduleItem.brightness));
                    dataValue.put("streetLightBrightness", String.valueOf(brightnessValue));
                } else {
                    // Street-light brightness is scaled directly: 0.5 gives (int) 127.5 = 127, and
                    // 1.0 gives 255.
                    int brightnessValue = (int) (255 * scheduleItem.brightness);
                    dataValue.put("streetLightBrightness", String.valueOf(brightnessValue));
                }
            }


            // Maps each target group ID, as a string, to an empty array. Ordinary schedules get
            // exactly one key: "65535" for network schedules, the virtual group ID, or the given
            // group's ID.
            Map<String, JSONArray> deviceMap = new HashMap<>();
            if(!scheduleItem.isAstroSchedule() && !scheduleItem.isStreetLightSchedule() && !scheduleItem.isAcPwmSchedule()
                && !scheduleItem.isSmartPlugSchedule()) {
                if (scheduleItem.isNetworkSchedule()) {
                    deviceMap.put("65535", new JSONArray());
                } else if (scheduleItem.isVirtualGroupSchedule()) {
                    deviceMap.put(String.valueOf(scheduleItem.getVirtualGroupId()), new JSONArray());
                } else {
                    deviceMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                }
            } else {
                // AstroTimer
                if(scheduleItem.isAstroSchedule()){
                    // For network-wide astro schedules, every astro-timer group in the
                    // configuration except the gateway is added. With no loaded configuration the
                    // map stays empty for this category.
                    if(scheduleItem.isNetworkSchedule()){
                        if (ConfigurationManager.sharedInstance().configuration != null) {
                            List<Group> groups = ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway();
                            for(Group astroGroup : groups){
                                if(astroGroup.isAstroTimer()){
                                    deviceMap.put(String.valueOf(astroGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }
                    } else if (scheduleItem.isVirtualGroupSchedule()) {
                        // Virtual-group astro schedules add only those of the schedule's own
                        // groups that are astro timers.
                        List<Group> groups = scheduleItem.groups();
                        for(Group astroGroup : groups){
                            if(astroGroup.isAstroTimer()){
                                deviceMap.put(String.valueOf(astroGroup.getGroupID()), new JSONArray());
                            }
                        }
                    } else {
                        deviceMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                    }
                }
                // A schedule can fall into several categories. The blocks run in turn and add to
                // the same map, and because the keys are group IDs, a group matched twice appears
                // once.
                if (scheduleItem.isSmartPlugSchedule()) {
                    if (scheduleItem.isNetworkSchedule()) {
                        if (ConfigurationManager.sharedInstance().configuration != null) {
                            List<Group> groups = ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway();
                            for(Group plugGroup : groups){
                                if(plugGroup.isSmartPlug()){
                                    deviceMap.put(String.valueOf(plugGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }
                    } else if (scheduleItem.isVirtualGroupSchedule()) {
                        List<Group> groups = scheduleItem.groups();
                        for(Group plugGroup : groups){
                            if(plugGroup.isSmartPlug()){
                                deviceMap.put(String.valueOf(plugGroup.getGroupID()), new JSONArray());
                            }
                        }
                    } else {
                        deviceMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                    }
                }
                // Street Light Timer
                if (scheduleItem.isStreetLightSchedule()) {
                    // Street-light schedules collect street-light groups by the same network,
                    // virtual or single-group rule as the blocks above.
                    if (scheduleItem.isNetworkSchedule()) {
                        if (ConfigurationManager.sharedInstance().configuration != null) {
                            List<Group> groups = ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway();
                            for (Group streetLightGroup : groups) {
                                if (streetLightGroup.isMeshtekStreetLight()) {
                                    deviceMap.put(String.valueOf(streetLightGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }
                    } else if (scheduleItem.isVirtualGroupSchedule()) {
                        List<Group> groups = scheduleItem.groups();
                        for(Group streetLightGroup : groups){
                            if(streetLightGroup.isMeshtekStreetLight()){
                                deviceMap.put(String.valueOf(streetLightGroup.getGroupID()), new JSONArray());
                            }
                        }
                    } else {
                        deviceMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                    }
                }
                // AC PWM Timer
                if (scheduleItem.isAcPwmSchedule()) {
                    // AC PWM schedules follow the same three-way rule, using Group.isAcPwm as the
                    // filter.
                    if (scheduleItem.isNetworkSchedule()) {
                        if (ConfigurationManager.sharedInstance().configuration != null) {
                            List<Group> groups = ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway();
                            for (Group acPwmGroup : groups) {
                                if (acPwmGroup.isAcPwm()) {
                                    deviceMap.put(String.valueOf(acPwmGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }
                    } else if (scheduleItem.isVirtualGroupSchedule()) {
                        List<Group> groups = scheduleItem.groups();
                        for(Group acPwmGroup : groups){
                            if(acPwmGroup.isAcPwm()){
                                deviceMap.put(String.valueOf(acPwmGroup.getGroupID()), new JSONArray());
                            }
                        }
                    } else {
                        deviceMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                    }
                }
            }

            // The map becomes a JSON object inside dataValue, e.g. {"12":[],"15":[]}.
            dataValue.put("devices", new JSONObject(deviceMap));

            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "command");

            // Here the network key is put without String conversion, unlike the string copy inside
            // the schedule map.
            jsonPayload.put("networkKey", VelnovexSDK.sharedManager().getNetworkKey());

            jsonPayload.put("action", msgAction);
            jsonPayload.put("type", "command");

            // Values already in the map, such as JSONArray and JSONObject, stay structured. The
            // whole object is then stringified, so the receiver must parse payload.schedule as a
            // second JSON document.
            JSONObject schedulePayload = new JSONObject(dataValue);

            jsonPayload.put("schedule", schedulePayload.toString());

            jsonMsg.put("payload", jsonPayload);
        }catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "SQS Msg Type:" + msgAction);
        Log.d(LOG_TAG, "SQS Msg -->> " + jsonMsg.toString());
        // Reads the loaded configuration, so a missing configuration throws here, after the
        // payload has been built and before sending.
        Log.d(LOG_TAG, "Config ID -->> " + ConfigurationManager.sharedInstance().configuration.getUID());

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Deletes one schedule from one of its groups. The group is found by the ID of
     * scheduleItem.groups() at scheduleGroupIndex. An index out of range throws
     * IndexOutOfBoundsException. If the group is not in the configuration, nothing is sent and the
     * callback is never called.
     */
    public void createMessageDeleteSchedulePayloadWithID(ScheduleItem scheduleItem, int scheduleGroupIndex,
                                                         final ServiceAgentCallback callback) {
        Group scheduleGroup = ConfigurationManager.sharedInstance().configuration.groupByGroupID(scheduleItem.groups().get(scheduleGroupIndex).getGroupID());
        if (scheduleGroup != null) {
            // Deletion rebuilds the full schedule payload with the DELETE_SCHEDULE action, so the
            // receiver gets the same IDs it was sent when the schedule was set.
            sendSchedulePayloadWithId(scheduleItem, ActionType.DELETE_SCHEDULE.sVal(), scheduleGroup, callback);
        }
    }

    /**
     * Delegates with DELETE_ALL_SCHEDULES; only the group ID is sent.
     */
    public void createMessageDeleteAllSchedulePayload(int groupId, final ServiceAgentCallback callback) {
        createMessageDeleteAllScheduleWithActionPayload(groupId, "DELETE_ALL_SCHEDULES", callback);
    }

    /**
     * Delegates with DELETE_ALL_GROUP_SCHEDULES. Apart from the action, the message matches
     * createMessageDeleteAllSchedulePayload.
     */
    public void createMessageDeleteAllGroupSchedulePayload(int groupId, final ServiceAgentCallback callback) {
        createMessageDeleteAllScheduleWithActionPayload(groupId, "DELETE_ALL_GROUP_SCHEDULES", callback);
    }

    /**
     * Sends a bulk schedule delete for one group. As in the schedule sender, the schedule field is
     * a JSON string, here {"gid":"N"}.
     */
    public void createMessageDeleteAllScheduleWithActionPayload(int groupId, String action, final ServiceAgentCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("sender", "remote_android");
            params.put("type", "command");
            JSONObject payload = new JSONObject();
            payload.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
            payload.put("action", action);
            payload.put("type", "command");
            Map<String,String> schedule = new HashMap<>();
            schedule.put("gid", String.valueOf(groupId));

            JSONObject jsonData = new JSONObject(schedule);
            payload.put("schedule", jsonData.toString());
            params.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String deleteAllMsg = params.toString();
        Log.d(LOG_TAG,"deleteAllSchedule==>> "+deleteAllMsg);
        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), params, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "-->> SQS sent successfully");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "-->> SQS request failed");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }


    /**
     * Turns a local time into a time-of-day string in UTC. If the default zone is in daylight time
     * now (the current instant, not timeInMillis), the zone's DST savings are subtracted. The date
     * is then moved to January 1 of the same year, keeping the local wall-clock time, and
     * formatted in UTC with a Z suffix.
     */
    private String getTimeInUTC(long timeInMillis) {
        Log.i("Handling Dst","gettime:"+new Date(timeInMillis));

        if(TimeZone.getDefault().inDaylightTime(new Date())){
            timeInMillis = timeInMillis - (long)TimeZone.getDefault().getDSTSavings();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        // Normalize the date part to January 1st
        calendar.set(Calendar.MONTH, 0);
        // After the move, the UTC offset of January applies, not that of the original date. In a
        // zone one hour ahead of UTC with DST active now, 18:00 local becomes 17:00, then January
        // 1 17:00 local, which formats as 16:00:00Z.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Log.i("Handling Dst::","gettime:"+new Date(timeInMillis));

        // A new formatter is built on every call, so this method does not share the static
        // sDateFormat.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Sends a sync message, type "sync", carrying the user's credentials, the device time zone ID,
     * the configuration UID and fixed API settings to the configuration queue. The configuration
     * UID is read twice, so a configuration must be loaded.
     */
    public void createGatewaySyncMessagePayloadWithName(String userName, String password, final ServiceAgentCallback callback) {
        JSONObject jsonMsg = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonMsg.put("sender", "remote_android");
            jsonMsg.put("type", "sync");
            jsonPayload.put("username", userName);
            jsonPayload.put("password",password);
            jsonPayload.put("timezone", TimeZone.getDefault().getID());
            jsonPayload.put("configuid",ConfigurationManager.sharedInstance().configuration.getUID());
            jsonPayload.put("company_id",64206);
            // dst_needed is 1 only when the default zone uses daylight time but is not in it now.
            // A DST zone in winter gives 1, the same zone in summer gives 0, and a zone without
            // DST always gives 0.
            jsonPayload.put("dst_needed",TimeZone.getDefault().useDaylightTime() && !TimeZone.getDefault().inDaylightTime(new Date()) ? 1 : 0);
            jsonPayload.put("api", "https://api.lighting.example");
            jsonPayload.put("version", "/api/v1");

            jsonMsg.put("payload", jsonPayload);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        velnovexServiceAgent.sharedInstance().sendConfigurationQueueMessageWithConfigurationID(ConfigurationManager.sharedInstance().configuration.getUID(), jsonMsg, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(LOG_TAG, "SQS sent successfully for Sync Gateway");
                super.onSuccess(response);
                if(callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(LOG_TAG, "SQS request failed Sync Gateway");
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    /**
     * Shared by getExpirationTimeUtc, getDateFromString and executeMessage. The pattern has no
     * zone suffix and no milliseconds. Each user sets the zone to UTC before use, because
     * SimpleDateFormat holds the zone as mutable state.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    /**
     * In minutes. getExpirationTimeUtc turns it into 5 * 60 * 1000 = 300000 ms.
     */
    private static final int MESSAGE_VALID_PERIOD = 5; //minutes
    private String getExpirationTimeUtc() {
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long expirationTime = System.currentTimeMillis() + MESSAGE_VALID_PERIOD * 60 * 1000;
        return sDateFormat.format(new Date(expirationTime));
    }

    /**
     * Parses the UTC times written by sDateFormat. Everything from the first "." is dropped, so
     * "…T12:05:00.123Z" is parsed as "…T12:05:00". Text left after the seconds, such as a bare
     * "Z", is ignored by DateFormat.parse. An unparseable string returns 0, and a null string
     * throws NullPointerException.
     */
    private long getDateFromString(String dateStr) {
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Log.v(LOG_TAG, "Date: " + dateStr.split("\\.")[0]);
            return sDateFormat.parse(dateStr.split("\\.")[0]).getTime();
        } catch (ParseException e) {
            Log.w(LOG_TAG, "Error while parsing time: " + dateStr, e);
            return 0;
        }
    }

    /**
     * Receives commands for the loaded configuration. It first asks the service agent for the
     * queue URL, then for temporary asset tokens, then builds an SQS client from those session
     * credentials and polls on a new thread. Each step that fails before the thread starts either
     * forwards the failure or returns silently. A response without a usable queue URL or token
     * object returns without calling the callback.
     */
    public void pullMessageFromQueue(final ServiceAgentCallback callback) {
        velnovexServiceAgent.sharedInstance().getConfigurationQueue(ConfigurationManager.sharedInstance().configuration.getUID(),
                new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object responseObject) {
                        Log.d(LOG_TAG, "pullMessageFromQueue - getConfigurationQueue - onSuccess " + responseObject);
                        JSONObject json = null;
                        // The service agent may hand back a JSONObject or a JSON string. Any other
                        // type, or invalid JSON, ends the pull without calling the caller's
                        // callback.
                        if (responseObject instanceof JSONObject) {
                            json = (JSONObject) responseObject;
                        } else if (responseObject instanceof String){
                            try {
                                json = new JSONObject((String) responseObject);
                            } catch (JSONException e) {
                                Log.w(LOG_TAG, "Invalid json received!");
                            }
                        }
                        if (json == null) {
                            Log.e(LOG_TAG, "Invalid response. Cannot proceed");
                            return;
                        }

                        String queueUrl = null;
                        try {
                            queueUrl = json.getString("queueUrl");
                        } catch (JSONException e) {
                            Log.w(LOG_TAG, "response does not have 'queueUrl'");
                        }
                        // TextUtils.isEmpty treats both null (no queueUrl key) and "" as invalid.
                        if (TextUtils.isEmpty(queueUrl)) {
                            Log.e(LOG_TAG, "Invalid queueUrl " + queueUrl + ". Cannot proceed");
                            return;
                        }

                        // A final copy is needed because the anonymous callback and the thread
                        // below capture queueUrl, which is assigned after its declaration.
                        final String queueUrl2 = queueUrl;
                        velnovexServiceAgent.sharedInstance().getAssetTokens(new ServiceAgentCallback() {
                            @Override
                            public void onSuccess(Object responseObject2) {
                                // Any response that is not ILAssetTokens ends the pull with no
                                // callback. A failed token request is forwarded below.
                                if (responseObject2 instanceof ILAssetTokens) {
                                    ILAssetTokens assetTokens = (ILAssetTokens) responseObject2;
                                    try {
                                        // The client is built once per pull from the temporary
                                        // access key, secret and session token, and is shared by
                                        // the receive and delete calls on the thread.
                                        final AmazonSQS sqs = new AmazonSQSClient(new BasicSessionCredentials(
                                                assetTokens.getAccessKey(),
                                                assetTokens.getSecretKey(),
                                                assetTokens.getSessionToken()
                                        ));
                                        final ServiceAgentCallback callback2 = callback;
                                        final velnovexServiceAgent service = velnovexServiceAgent.sharedInstance();
                                        // receiveMessage blocks for up to the wait time below, so
                                        // it runs on its own thread rather than on the thread that
                                        // delivers the service agent's callback. The caller's
                                        // callback is therefore invoked on this background thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ReceiveMessageRequest request = new ReceiveMessageRequest(queueUrl2);
                                                    // A long poll of at most 10 seconds, returning up to
                                                    // 10 messages per call, which is the SQS per-request
                                                    // maximum. One call to pullMessageFromQueue reads a
                                                    // single batch.
                                                    request.setWaitTimeSeconds(10);
                                                    request.setMaxNumberOfMessages(10);

                                                    ReceiveMessageResult messagesResult = sqs.receiveMessage(request);
                                                    List<Message> messages = messagesResult.getMessages();

                                                    for (Message message : messages) {
                                                        Log.d(LOG_TAG, "  Message");
                                                        Log.d(LOG_TAG, "    MessageId:     " + message.getMessageId());
                                                        Log.d(LOG_TAG, "    ReceiptHandle: " + message.getReceiptHandle());
                                                        Log.d(LOG_TAG, "    MD5OfBody:     " + message.getMD5OfBody());
                                                        Log.d(LOG_TAG, "    Body:          " + message.getBody());
                                                        for (Map.Entry<String, String> entry : message.getAttributes().entrySet()) {
                                                            Log.d(LOG_TAG, "  Attribute");
                                                            Log.d(LOG_TAG, "    Name:  " + entry.getKey());
                                                            Log.d(LOG_TAG, "    Value: " + entry.getValue());
                                                        }

                                                        try {
                                                            JSONObject json = new JSONObject(message.getBody());
                                                            // executeMessage returns 0 when the command ran with
                                                            // every target bulb connected, or was already in
                                                            // history. It returns a negative value for invalid
                                                            // messages and the number of unreachable bulbs
                                                            // otherwise. Every parsed message is acknowledged
                                                            // through the service agent, whatever the result.
                                                            int result = executeMessage(json);
                                                            service.acknowledgeSqsMessage(
                                                                    ConfigurationManager.sharedInstance().configuration.getUID(),
                                                                    message.getReceiptHandle(), null);
                                                            // Only results of 0 or below are deleted from SQS,
                                                            // so invalid and duplicate messages are removed.
                                                            // Messages with unreachable bulbs stay in the queue
                                                            // and are delivered again after the visibility
                                                            // timeout.
                                                            if (result <= 0) {
                                                                DeleteMessageRequest deleteRequest = new DeleteMessageRequest(queueUrl2, message.getReceiptHandle());
                                                                sqs.deleteMessage(deleteRequest);
                                                            }
                                                        } catch (JSONException e) {
                                                            // A body that is not JSON is neither acknowledged
                                                            // nor deleted. It will be received again after the
                                                            // visibility timeout.
                                                            Log.w(LOG_TAG, "Invalid json in message body: " + message.getBody());
                                                        }
                                                    }
                                                    // The caller gets the raw message list, including
                                                    // messages that were skipped or left in the queue.
                                                    if (callback2 != null)
                                                        callback2.onSuccess(messages);
                                                } catch (Exception e) {
                                                    Log.e(LOG_TAG, "Error in AmazonSQS.sendMessage", e);
                                                    if (callback2 != null)
                                                        callback2.onFailure(e);
                                                }
                                            }
                                        }).start();
                                    } catch (Throwable t) {
                                        Log.e(LOG_TAG, "SQS manager failed to initialize: " + t.getMessage());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                if (callback != null)
                                    callback.onFailure(e);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.w(LOG_TAG, "pullMessageFromQueue - getConfigurationQueue - onFailure", e);
                        if (callback != null)
                            callback.onFailure(e);
                    }
                });
    }

    /**
     * Parses the expiration and current time through the same seconds-only UTC format. The
     * difference between them is only logged and does not stop execution. A missing expiration,
     * payload, uid or sender field makes the JSON getters throw, and the method returns -1.
     */
    public int executeMessage(JSONObject messageJson) {
        try {
            long expirationTime = getDateFromString(messageJson.getString("expiration"));
            // The current time is formatted and parsed again so that both values have no
            // milliseconds and both go through the same UTC formatter.
            long currenTime = getDateFromString(sDateFormat.format(new Date()));
            Log.v(LOG_TAG, "Message " + (expirationTime - currenTime) / 1000f + " seconds old");
            return receivedCommandToExecute(messageJson.getJSONObject("payload"),
                    messageJson.getString("uid"), messageJson.getString("sender"));
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Invalid json in message body: " + messageJson);
            return -1;
        }
    }

    /**
     * Runs one queued command against local devices. It rejects duplicates, resolves the target,
     * normalizes color and brightness, dispatches on the action, records the command and returns
     * how many target bulbs are not connected. Group actions are spread over time on the main
     * thread; device actions run on the calling thread.
     */
    private int receivedCommandToExecute(JSONObject payload, String uid, String sender) {
        Log.i(LOG_TAG, "receivedCommandToExecute - " + payload);
        Command commandObj = new Command(uid);

        // Duplicates are found through command history by uid alone. Returning 0 lets the poller
        // delete the repeated message.
        if(CommandsHistoryManager.sharedInstance().contains(commandObj)) {
            Log.i(LOG_TAG, "Command already executed: " + uid + ". Ignoring repeated command");
            return 0;
        }
        commandObj.setSender(sender);
        // optString returns "" for a missing key, so a missing action and an empty action are both
        // rejected with -1.
        String actionTypeStr = payload.optString("action");
        if (TextUtils.isEmpty(actionTypeStr)){
            Log.e(LOG_TAG, "Invalid action type in payload");
            return -1;
        }
        commandObj.setAction(actionTypeStr);
        // Matching is case-insensitive. An unknown action gives null, which is only rejected after
        // targets, color and brightness have been parsed, and such a command is never added to
        // history.
        ActionType actionType = ActionType.actionTypeFor(actionTypeStr);
        Log.i(LOG_TAG, "Command: " + actionType);

        List<Device> targetDeviceList = null;
        Device targetDevice = null;
        List<Group> targetGroupList = null;

        // A comma-separated target is resolved token by token. Each token is tried as a device
        // UID, then as a group UID, then as a numeric device or group ID, then as a MAC string. A
        // group found for a token adds all its non-deleted devices and the group itself.
        String targetDeviceStr = payload.optString("target");
        if(TextUtils.isEmpty(targetDeviceStr)) {
            Log.i(LOG_TAG, "Empty target in payload");
        } else if (targetDeviceStr.contains(",")) {
            // String.split drops trailing empty strings, so "a,b," yields two tokens. A target of
            // "," yields none, leaves both lists null, and falls through to the single-target
            // lookup below.
            String[] devices = targetDeviceStr.split(",");
            if(devices.length>0) {
                targetDeviceList = new ArrayList<>();
                targetGroupList = new ArrayList<>();

                for(String deviceStr : devices) {
                    Device device = ConfigurationManager.sharedInstance().configuration.deviceByUID(deviceStr);
                    Group group = ConfigurationManager.sharedInstance().configuration.groupByUID(deviceStr);
                    if(device != null) {
                        targetDeviceList.add(device);
                    } else if (group != null) {
                        //NOP
                    } else {
                        // Tokens that are not numbers leave deviceId at 0, so ID 0 is still looked
                        // up before the MAC fallback.
                        int deviceId = 0;
                        try {
                            deviceId = Integer.parseInt(deviceStr);
                        } catch (Exception e) {
                            //NOP
                        }
                        device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
                        group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(deviceId);
                        if(device != null) {
                            targetDeviceList.add(device);
                        } else if (group != null) {
                            //NOP
                        } else {
                            device = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(Device.stringToMacByteArray(deviceStr));
                            if(device != null) {
                                targetDeviceList.add(device);
                            }
                        }
                    }
                    // Runs for any group found for the token, including one matched by UID
                    // alongside a device. Devices that belong to several listed groups are added
                    // once per group.
                    if(group != null) {
                        targetDeviceList.addAll(group.nonDeletedDevices());
                        targetGroupList.add(group);
                    }
                }
            }
        }
        // Single target, or an empty target. Lookup order matches the list case. If no device
        // matches, every non-deleted device is targeted, and if no group matches, every
        // non-deleted group is targeted, so an empty target applies the action to everything.
        if (targetDeviceList == null) {
            targetDevice = ConfigurationManager.sharedInstance().configuration.deviceByUID(targetDeviceStr);
            Group targetGroup = ConfigurationManager.sharedInstance().configuration.groupByUID(targetDeviceStr);
            if(targetDevice != null) {
                //NOP
            } else if (targetGroup != null) {
                //NOP
            } else {
                int deviceId = 0;
                try {
                    deviceId = Integer.parseInt(targetDeviceStr);
                } catch (Exception e) {
                    //NOP
                }
                targetDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
                targetGroup = ConfigurationManager.sharedInstance().configuration.groupByGroupID(deviceId);
                if(targetDevice != null) {
                    //NOP
                } else if (targetGroup != null) {
                    //NOP
                } else {
                    targetDevice = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(Device.stringToMacByteArray(targetDeviceStr));
                }
            }
            // When both a device and a group match, the group's name is set last and becomes the
            // command's target name.
            if (targetDevice != null) {
                targetDeviceList = new ArrayList<>();
                targetDeviceList.add(targetDevice);
                commandObj.setTargetName(targetDevice.getName());
            } else {
                targetDeviceList = ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices();
            }
            if (targetGroup != null) {
                targetGroupList = new ArrayList<>();
                targetGroupList.add(targetGroup);
                commandObj.setTargetName(targetGroup.getName());
            } else {
                targetGroupList = ConfigurationManager.sharedInstance().configuration.nonDeletedGroups();
            }
        }

        // No single named target: the command applies to all
        if (TextUtils.isEmpty(commandObj.getTargetName())) {
            // Comma-separated targets never set a target name, so they are always recorded as
            // "All".
            commandObj.setTargetName("All");
        }

        // Short hex colors are widened to six digits. Lengths 1, 2, 4 and 5 are left-padded with
        // zeros, so "ff" becomes "0000ff". Three digits are doubled like shorthand CSS, so "f0a"
        // becomes "ff00aa". Six or more characters are left as they are.
        String color = payload.optString("color");
        if(TextUtils.isEmpty(color)) {
            Log.i(LOG_TAG, "No color in payload");
        } else {
            switch (color.length()) {
                case 1:
                    color = "00000" + color;
                    break;
                case 2:
                    color = "0000" + color;
                    break;
                case 3:
                    color = "" + color.charAt(0) + color.charAt(0) + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2);
                    break;
                case 4:
                    color = "00" + color;
                    break;
                case 5:
                    color = "0" + color;
                    break;
                default:
                    break;
            }
        }
        // The normalized string is recorded even when empty, and new ILColor is still built from
        // it. The action branches decide whether to use the color by checking the string, not the
        // ILColor.
        commandObj.setColor(color);
        final String newColorStr = color;
        final ILColor newColor = new ILColor(color);

        // Brightness may arrive as a percentage or a fraction. "1" is first rewritten to "100". A
        // value above 1, or any value written without a decimal point, is divided by 100. So "50"
        // gives 0.5, "75.0" gives 0.75, "0.5" stays 0.5, and "1.0" stays 1.0. A missing or
        // unparseable value gives 0.
        String brightnessStr = payload.optString("brightness");
        if(TextUtils.isEmpty(brightnessStr)) {
            Log.i(LOG_TAG, "No brightness in payload");
        } else if (brightnessStr.equals("1")) {
            // A brightness of "1" is treated as full brightness
            brightnessStr = "100";
        }
        final String newBrightnessStr = brightnessStr;
        float brightness = 0;
        try {
            brightness = Float.parseFloat(brightnessStr);
        }catch (Exception e){
            //NOP
        }
        if (brightness > 1 || (brightnessStr != null && !brightnessStr.contains("."))) {
            brightness = brightness / 100f;
        }
        commandObj.setBrightness(brightness);
        final float newBrightness = brightness;

        // Rejected only after parsing, so an unknown action still returns -1 without touching
        // devices or history.
        if (actionType == null) {
            Log.e(LOG_TAG, "actionType null. Cannot proceed");
            return -1;
        }

        String source = payload.optString("source");
        if(TextUtils.isEmpty(source)) {
            Log.i(LOG_TAG, "No source specified");
        }

        commandObj.setSource(source);
        switch (actionType) {
            // Four cases: with no color and no brightness the bulb is turned on; with brightness
            // only, brightness is set; with color only, the color is faded in at the device's
            // current brightness; with both, the color is faded in at the given brightness. The
            // device's on flag then follows its brightness, so a brightness that truncates to 0%
            // marks it off.
            case DEVICE_ON: {
                for (Device dev : targetDeviceList) {
                    if (TextUtils.isEmpty(color)) { //no color
                        if(TextUtils.isEmpty(brightnessStr)) { //no color and no brightness
                            BulbManager.sharedInstance().turnOnBulbWithDelay(dev);
                        } else { //brightness but no color
                            BulbManager.sharedInstance().setBrightness(newBrightness, dev);
                        }
                    } else { //color
                        if(TextUtils.isEmpty(brightnessStr)) { //no brightness
                            BulbManager.sharedInstance().setSmoothColor(newColor, dev.getBrightness(), dev); //using dev brightness
                        } else { //color and brightness
                            BulbManager.sharedInstance().setSmoothColor(newColor, newBrightness, dev);
                        }
                        dev.setColor(newColor);
                    }
                    if(((int) (dev.getBrightness() * 100)) == 0) {
                        dev.setIsOn(false);
                    } else {
                        dev.setIsOn(true);
                    }
                    if(((int) (dev.getBrightness() * 100)) == 0) {
                        dev.setIsOn(false);
                    } else {
                        dev.setIsOn(true);
                    }
                }
                commandObj.setBulbs(targetDeviceList);
                
            } break;
            // Devices are switched off immediately on this thread. The cached on flags are left to
            // BulbManager.
            case DEVICE_OFF: {
                for (Device dev : targetDeviceList) {
                    BulbManager.sharedInstance().turnOffBulbWithDelay(dev);
                }
                commandObj.setBulbs(targetDeviceList);
            } break;
            // Each group's work is posted to the main thread 600 ms after the previous one, so the
            // third group starts at 1200 ms. Without a color the group is simply turned on and any
            // brightness in the payload is ignored.
            case GROUP_ON: {
                int i = 0;
                for (final Group grp : targetGroupList) {
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(newColorStr)) { //no color
                                BulbManager.sharedInstance().turnOnGroupWithDelay(grp);
                            } else { //color
                                if(TextUtils.isEmpty(newBrightnessStr)) { //no brightness
                                    BulbManager.sharedInstance().setSmoothColor(newColor, grp.getBrightness(), grp); //using group brightness
                                } else { //color and brightness
                                    BulbManager.sharedInstance().setSmoothColor(newColor, newBrightness, grp);
                                }
                                grp.setColor(newColor);
                            }
                            if(((int) (grp.getBrightness() * 100)) == 0) {
                                grp.setIsOn(false);
                            } else {
                                grp.setIsOn(true);
                            }
                            if(((int) (grp.getBrightness() * 100)) == 0) {
                                grp.setIsOn(false);
                            } else {
                                grp.setIsOn(true);
                            }
                        }
                    }, i * 600);
                    i++;
                }
                // The command's bulb list is filled right away, before the delayed runnables have
                // run, so the connection count at the end reflects the time of receipt.
                addBulbsFromGroupsToCommand(commandObj, targetGroupList);
            } break;
            // Groups are turned off on the same 600 ms stagger as GROUP_ON.
            case GROUP_OFF: {
                int i = 0;
                for (final Group group : targetGroupList) {
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BulbManager.sharedInstance().turnOffGroupWithDelay(group);
                        }
                    }, i * 600);
                    i++;
                }
                addBulbsFromGroupsToCommand(commandObj, targetGroupList);
            } break;
            // Only the color changes. The on flag is recomputed from the device's current
            // brightness, and any payload brightness is ignored.
            case DEVICE_SET_COLOR: {
                for (Device dev : targetDeviceList) {
                    BulbManager.sharedInstance().setSmoothColor(newColor, dev);
                    if(((int) (dev.getBrightness() * 100)) == 0) {
                        dev.setIsOn(false);
                    } else {
                        dev.setIsOn(true);
                    }
                    dev.setColor(newColor);
                }
                commandObj.setBulbs(targetDeviceList);
            } break;
            // Color is applied per group on the 600 ms stagger, and the cached color is updated
            // inside each runnable, after the call.
            case GROUP_SET_COLOR: {
                int i = 0;
                for (final Group group : targetGroupList) {
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BulbManager.sharedInstance().setSmoothColor(newColor, group);
                            if(((int) (group.getBrightness() * 100)) == 0) {
                                group.setIsOn(false);
                            } else {
                                group.setIsOn(true);
                            }
                            group.setColor(newColor);
                        }
                    }, i * 600);
                    i++;
                }
                addBulbsFromGroupsToCommand(commandObj, targetGroupList);
            } break;
            // Brightness is set per group on the 600 ms stagger, with the on flag derived from the
            // group's brightness after the call.
            case GROUP_BRIGHTNESS: {
                int i = 0;
                for (final Group group : targetGroupList) {
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BulbManager.sharedInstance().setBrightness(newBrightness, group);
                            if(((int) (group.getBrightness() * 100)) == 0) {
                                group.setIsOn(false);
                            } else {
                                group.setIsOn(true);
                            }
                        }
                    }, i * 600);
                    i++;
                }
                addBulbsFromGroupsToCommand(commandObj, targetGroupList);
            } break;
            case DEVICE_BRIGHTNESS: {
                for (Device dev : targetDeviceList) {
                    BulbManager.sharedInstance().setBrightness(newBrightness, dev);
                    if(((int) (dev.getBrightness() * 100)) == 0) {
                        dev.setIsOn(false);
                    } else {
                        dev.setIsOn(true);
                    }
                }
                commandObj.setBulbs(targetDeviceList);
            } break;
            // A payload brightness below 1% falls back to the group's current brightness. A source
            // of "Candlelight" starts the candle effect on the whole group with fixed arguments.
            // Any other source is looked up as a color pattern and applied to each non-deleted
            // device.
            case GROUP_EFFECT: {
                int i = 0;
                for (final Group group : targetGroupList) {
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            float brightness = newBrightness;
                            if(((int) (newBrightness * 100)) == 0) {
                                brightness = group.getBrightness();
                            }
                            List<Device> devices = group.nonDeletedDevices();
                            if ("Candlelight".equals(source)) {
                                BulbManager.sharedInstance().setCandleLightEffect(true, group, ILColor.candlelightColor(), 133, brightness);
                            } else {
                                for (Device dev : devices) {
                                    ColorPattern pattern = ServerEffectManager.sharedInstance().getColorPatternFor(source, brightness);
                                    BulbManager.sharedInstance().setPattern(pattern, 0, true, 255, 0, dev, null);
                                }
                            }
                        }
                    }, i * 600);
                    i++;
                }
                addBulbsFromGroupsToCommand(commandObj, targetGroupList);
            } break;
            // Same rules as GROUP_EFFECT, applied to each target device immediately instead of on
            // the group stagger.
            case DEVICE_EFFECT: {
                for (Device dev : targetDeviceList) {
                    float devBrightness = newBrightness;
                    if(((int) (newBrightness * 100)) == 0) {
                        devBrightness = dev.getBrightness();
                    }
                    if (("Candlelight").equals(source)) {
                        BulbManager.sharedInstance().setCandleLightEffect(true, dev, ILColor.candlelightColor(), 133, devBrightness);
                    } else {
                        ColorPattern pattern = ServerEffectManager.sharedInstance()
                                .getColorPatternFor(source, devBrightness);
                        BulbManager.sharedInstance().setPattern(pattern, 0, true, 255, 0, dev, null);
                    }
                }
                commandObj.setBulbs(targetDeviceList);
            } break;
            // Preset colors are dealt out in turn across each group's non-deleted devices, applied
            // immediately. With 3 colors and 5 devices the indexes are 0, 1, 2, 0, 1. An unknown
            // preset returns -1 before anything is recorded.
            case GROUP_PRESET: {
                List<ILColor> colors = PresetManager.getColors(source);
                if (colors == null) {
                    Log.e(LOG_TAG, "no colors found for preset " + source);
                    return -1;
                }
                for (Group group : targetGroupList) {
                    List<Device> devices = group.nonDeletedDevices();
                    int i = 0;
                    for (Device dev : devices) {
                        BulbManager.sharedInstance().setSmoothColor(colors.get(i % colors.size()), dev);
                        i++;
                    }
                }
                addBulbsFromGroupsToCommand(commandObj, targetGroupList);
            } break;
            // Every target device gets the preset's first color. A preset with an empty color list
            // throws IndexOutOfBoundsException, which ends the polling batch as a failure.
            case DEVICE_PRESET: {
                List<ILColor> colors = PresetManager.getColors(source);
                if (colors == null) {
                    Log.e(LOG_TAG, "no colors found for preset " + source);
                    return -1;
                }
                for (Device dev : targetDeviceList) {
                    BulbManager.sharedInstance().setSmoothColor(colors.get(0), dev);
                }
                commandObj.setBulbs(targetDeviceList);
            } break;
            // The favorite is looked up by UID, then by object ID, then by numeric favorite ID; a
            // non-numeric source tries ID 0. The command's bulbs are the devices named in the
            // favorite's details, not the target resolved above.
            case FAVORITE: {
                if (TextUtils.isEmpty(source)) {
                    Log.e(LOG_TAG, "no favorite specified. Cannot proceed");
                    return -1;
                }
                ILFavorite favorite = ConfigurationManager.sharedInstance().configuration.favoriteByUID(source);
                if (favorite == null) {
                    favorite = ConfigurationManager.sharedInstance().configuration.favoriteByObjectID(source);
                }
                if (favorite == null) {
                    int favoriteID = 0;
                    try {
                        favoriteID = Integer.parseInt(source);
                    } catch (Exception e) {
                        //NOP
                    }
                    favorite = ConfigurationManager.sharedInstance().configuration.favoriteByFavoriteId(favoriteID);
                }
                if (favorite == null) {
                    Log.e(LOG_TAG, "Favorite not found: " + source);
                    return -1;
                }
                BulbManager.sharedInstance().applyFavoriteWithDelay(favorite);
                List<Device> favBulbList = new ArrayList<>();
                for (ILFavoriteDetail dtl : favorite.details.details) {
                    Device dev = ConfigurationManager.sharedInstance().configuration.deviceByObjectID(dtl.deviceObjectID);
                    if (dev != null) {
                        favBulbList.add(dev);
                    }
                }
                commandObj.setBulbs(favBulbList);
            } break;
            // Blinks each group with the payload color and the fixed argument 5, on the 600 ms
            // stagger.
            case GROUP_BLINK: {
                int i = 0;
                for (final Group group : targetGroupList) {
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BulbManager.sharedInstance().blinkGroup(group, newColor, 5);
                        }
                    }, i * 600);
                    i++;
                }
                addBulbsFromGroupsToCommand(commandObj, targetGroupList);
            } break;
            // Blinks each target device immediately, with the same color and argument as
            // GROUP_BLINK.
            case DEVICE_BLINK: {
                for (Device dev : targetDeviceList) {
                    BulbManager.sharedInstance().blinkBulb(dev, newColor, 5);
                }
                commandObj.setBulbs(targetDeviceList);
            } break;
            // Other actions, including the schedule and _OFF types, change no devices. They are
            // still added to history below, so a repeat of the same uid is ignored.
            default:
                break;
        }

        // Recording here, after dispatch, is what lets the duplicate check at the top reject a
        // second delivery of the same uid.
        CommandsHistoryManager.sharedInstance().addCommand(commandObj);
        int availableDevices = 0;
        for(Device device : commandObj.getBulbs()) {
            if(BulbManager.sharedInstance().isDeviceConnected(device)) {
                availableDevices++;
            }
        }
        // The result counts bulbs that were not connected when the command was handled. With 5
        // bulbs of which 3 are connected it returns 2. When all are connected, or the list is
        // empty, it returns 0, and the poller then deletes the message.
        if(availableDevices == commandObj.getBulbs().size()) {
            return 0;
        }
        return commandObj.getBulbs().size()-availableDevices;
    }

    /**
     * Flattens the non-deleted devices of every group into a new list for the command. A device in
     * two groups appears twice, and a null group list gives an empty list.
     */
    private void addBulbsFromGroupsToCommand(Command commandObj, List<Group> targetGroupList) {
        List<Device> bulbList = new ArrayList<>();
        if(targetGroupList != null) {
            for (Group group : targetGroupList) {
                List<Device> bulbs = group.nonDeletedDevices();
                for (Device dev : bulbs) {
                    bulbList.add(dev);
                }
            }
        }
        commandObj.setBulbs(bulbList);
    }

    /**
     * Uppercase digits, so encoded bytes are always sent as uppercase hex.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two characters, high nibble first. The & 0xFF mask turns byte -1 into 255,
     * giving "FF". Without it, the sign-extended int would shift to an index past the table. An
     * empty array returns "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Action names that match the "action" strings in queued messages. Only sVal is kept from the
     * constructor arguments, so lookups go by the string.
     */
    public static enum ActionType {
        DEVICE_ON(0, "DEVICE_ON", "Turn ON"), DEVICE_OFF(1, "DEVICE_OFF", "Turn OFF"),
        GROUP_ON(2, "GROUP_ON", "Turn ON"), GROUP_OFF(3, "GROUP_OFF", "Turn OFF"),

        DEVICE_EFFECT(4, "DEVICE_EFFECT", "Set Effect"), DEVICE_EFFECT_OFF(5, "DEVICE_EFFECT_OFF", "Set Effect"),
        GROUP_EFFECT(6, "GROUP_EFFECT", "Set Effect"), GROUP_EFFECT_OFF(7, "GROUP_EFFECT_OFF", "Set Effect OFF"),

        DEVICE_PRESET(8, "DEVICE_PRESET", "Set Preset"), DEVICE_PRESET_OFF(9, "DEVICE_PRESET_OFF", "Set Preset OFF"),
        GROUP_PRESET(10, "GROUP_PRESET", "Set Preset"), GROUP_PRESET_OFF(11, "GROUP_PRESET_OFF", "Set Preset OFF"),

        FAVORITE(12, "FAVORITE", "Set Favorite"), FAVORITE_OFF(13, "FAVORITE_OFF", "Set Favorite OFF"),

        DEVICE_SET_COLOR(14, "DEVICE_SET_COLOR", "Set Color"), GROUP_SET_COLOR(15, "GROUP_SET_COLOR", "Set Color"),
        DEVICE_SET_DEFAULT(16, "DEVICE_SET_DEFAULT", "Set Color"), GROUP_SET_DEFAULT(16, "GROUP_SET_DEFAULT", "Set Color"),

        DEVICE_BLINK(16, "DEVICE_BLINK", "Blink"), GROUP_BLINK(17, "GROUP_BLINK", "Blink"),

        GROUP_BRIGHTNESS(18, "GROUP_BRIGHTNESS", "Set Brightness"),
        DEVICE_BRIGHTNESS(19, "DEVICE_BRIGHTNESS", "Set Brightness"),

        SET_SCHEDULE(20, "SET_SCHEDULE", "Set Schedule"), UPDATE_SCHEDULE(21, "UPDATE_SCHEDULE", "Update Schedule"), DELETE_SCHEDULE(22, "DELETE_SCHEDULE", "Delete Schedule"),

        GROUP_CANDLE_EFFECT(23, "GROUP_CANDLE_EFFECT", "Set Candle Effect"),
        DEVICE_CANDLE_EFFECT(24, "DEVICE_CANDLE_EFFECT", "Set Candle Effect");

        String sVal;

        ActionType(int code, String sVal, String label) {
            this.sVal = sVal;
        }

        /**
         * Returns the wire string, which sendSchedulePayloadWithId and the delete sender put
         * straight into the message.
         */
        public String sVal() {return sVal;}

        //this method converts JSON message type code to ActionType
        public static ActionType actionTypeFor(String sVal){
            // Scans in declaration order and returns the first case-insensitive match. A null or
            // unknown string returns null, because equalsIgnoreCase(null) is false.
            for (ActionType actionType: ActionType.values()) {
                if (actionType.sVal().equalsIgnoreCase(sVal)){
                    return actionType;
                }
            }
            return null;
        }
    }
}
