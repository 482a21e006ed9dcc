/*
 * Keeps one line-based TCP connection to a lighting gateway and turns app actions into the
 * gateway's framed JSON commands. sharedManager builds the singleton with one HandlerThread whose
 * looper runs the connect task, including its blocking read loop, and the delayed reconnect tasks.
 * Every command is a map wrapped in a one-element JSONArray, placed between "#" marks and written
 * by sendMessasgeToGateway, which drops it when no writer exists. isSocketEnabled, mGatewayMac,
 * the skip flag and the stored BLE-mode preference decide whether the socket or BLE is used. A
 * Timer heartbeat and a separate two-minute Timer that polls the cloud gateway status run
 * alongside, and enableSocket or changeSocket must run before connectToGateway does anything.
 */
package com.velnovex.data.managers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavoriteDetail;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.models.SocketDetails;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.data.utils.AstroHelper;
import com.velnovex.data.utils.CommandHelper;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    /**
     * Lazily created by sharedManager, which also starts the socket thread and both handlers; an
     * instance made with the public constructor has null handlers, so connect and disconnect would
     * throw on it.
     */
    private static SocketManager instance;

    /**
     * When true, isSocketConnected and isSQSAvailable report false even with an open socket, so
     * callers fall back to other paths; setSkippingSocketOn sets it and also switches the BLE scan
     * flag.
     */
    public boolean isSkippingSocketOn = false;


    /**
     * Guards the read loop in connect; disconnect clears it, and closing the socket there makes
     * the blocked readLine fail so the loop ends.
     */
    private boolean running;
    /**
     * Autoflushing writer over the socket's output; null means no connection, and
     * sendMessasgeToGateway then drops every message.
     */
    private PrintWriter writer = null;
    private BufferedReader reader = null;
    /**
     * Non-null from the moment a socket is opened until disconnect; most "connected" checks in
     * this class test only this field.
     */
    private Socket mSocket;
    private InetAddress mHost;
    private int mPort;

    private String incomingMsg;
    private static final String TAG = "SocketManager";

    /**
     * Both this and mConnectHandler post to the same socket-thread looper. connect's task holds
     * that looper for as long as the connection lives, so every other task posted to either
     * handler waits until the read loop ends.
     */
    private Handler mHandler;
    private Handler mConnectHandler;
    /**
     * Heartbeat timer; stopHeartBeatLoop cancels and nulls it, and checkSocketConnection creates a
     * new one when it is null.
     */
    private Timer mTimer;
    /**
     * Non-null means gateway status polling has been started; isGatewayStatusStarted reports
     * exactly this.
     */
    private Timer mGatewayStatusTimer;
    private Context context;
    /**
     * Boxed so null can mean unknown: stopGatewayStatus resets it to null, and fetchGatewayStatus
     * sets true or false.
     */
    private Boolean gatewayStatus;
    /**
     * Handshake flags; the read loop parses incoming lines only while at least one of these four
     * is true.
     */
    private boolean waitingForCredentialRes = false;
    private boolean waitingForConfigFetchRes = false;
    private boolean waitingForInternetConRes = false;
    private boolean waitingForHeartbeatRes = false;

    /**
     * Created by the field initializer with no Looper argument, so it binds to the looper of the
     * thread that first constructs the instance; that thread must have a Looper or the Handler
     * constructor throws.
     */
    private Handler mGatewayStatusHandler = new Handler();
    /**
     * Static MAC of the selected gateway: "" after disableSocket or connectDefaultGateway, and
     * "notFound" when getDefaultGatewayMac finds no gateway device.
     */
    private static String mGatewayMac;
    private boolean isSocketEnabled;
    /**
     * Lets startHeartBeatIfSocketNotConnected start only one reconnect loop; a successful connect
     * and disableSocket both reset it.
     */
    private boolean isHeartbeatLoopStarted = false;
    /**
     * Time of the last heartbeat reply; it starts at 0, so the first check after connecting
     * disconnects unless a reply was read within the 7 s window.
     */
    private static long heartbeatTimeStamp = 0;
    private HandlerThread thread;

    public SocketManager() {
    }


    /**
     * Not synchronized; the first call creates the instance, starts the "socket_thead"
     * HandlerThread and binds mHandler and mConnectHandler to its looper, and later calls return
     * the same instance.
     */
    public static SocketManager sharedManager() {
        if (instance == null) {
            instance = new SocketManager();
            instance.thread = new HandlerThread("socket_thead");
            instance.thread.start();
            instance.mHandler = new Handler(instance.thread.getLooper());
            instance.mConnectHandler = new Handler(instance.thread.getLooper());
        }
        return instance;
    }

    /**
     * Returns null until a status fetch has finished and again after stopGatewayStatus.
     */
    public Boolean getGatewayStatus() {
        return gatewayStatus;
    }

    
    /**
     * Digits indexed by nibble value 0 to 15 for bytesToHex.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte is masked to 0..255 so negative bytes map correctly, then written as high nibble
     * and low nibble; e.g. {0x0A, -1} becomes "0AFF". Output is twice the input length, and an
     * empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * The context is used for every broadcast and, in the "5" reply branch, for its main looper,
     * so it must be set before a connection is made.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Safe to call twice: the read loop's catch calls it again after this close makes readLine
     * fail, and the second call finds the fields already null and only repeats the finally block.
     */
    public void disconnect() {
        Log.v(TAG, "-->> disconnect");
        try {
            Log.v(TAG, "disconnect socket");
            // Cleared before closing so the read loop does not try another readLine after the
            // socket fails.
            running = false;
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            Log.v(TAG, "disconnect reader");
            if (reader != null) {
                reader.close();
                reader = null;
            }

            Log.v(TAG, "disconnect writer");
            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (SocketException e) {
            Log.e(TAG, "-->> disconnect failed to close socket" + mHost, e);
        } catch (IOException e) {
            Log.e(TAG, "-->> disconnect failed to close" + mHost, e);
        } finally {
            mSocket = null;
            reader = null;
            writer = null;
            Log.e(TAG, "-->> disconnect finally");
            // Drops queued mHandler tasks, including pending connectToGateway retries;
            // mConnectHandler's reconnect tasks are not removed here, only in disableSocket.
            mHandler.removeCallbacksAndMessages(null);
            mHost = null;
            mPort = -1;
            stopHeartBeatLoop();
            AppHelper.sendBroadcast(context, "NOTIF_GATEWAY_SOCKET_DISCONNECTED", mGatewayMac);
            // Asks BulbManager to report the new network state right away unless its own status
            // timer is already running.
            if (!BulbManager.sharedInstance().isNetworkStatusTimer()) {
                BulbManager.sharedInstance().sendNetworkConnectionStatus();
            }
        }
    }


    /**
     * Returns at once; the connection and the read loop run on the socket thread, and the
     * macAddress is used only for the connected broadcast.
     */
    public void connect(final InetAddress host, final int port, final String macAddress) {

        Log.d(TAG, "-->> connected to:" + macAddress + " with Incoming message: "+ host+":"+port );
        // Relaxes StrictMode for the calling thread only; the socket work itself runs on the
        // HandlerThread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

            // This task does not return while the connection lives, because it loops on readLine,
            // so it occupies the shared looper until the connection fails.
            mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Refuses to replace a live socket; a caller that wants a new host must call
                // disconnect first.
                if (mSocket != null) {
                    Log.i(TAG, "Call disconnect before setting new host");
                    return;
                }
                mHost = host;
                mPort = port;

                try {

                    // Blocks until the TCP connection is made or fails; a failure goes to the
                    // outer catch, which restarts discovery and tears down.
                    mSocket = new Socket(mHost, mPort);
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
                    reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                    Log.d(TAG, "Socket Connected");
                    // Reset so that a later drop can start a fresh reconnect loop through
                    // startHeartBeatIfSocketNotConnected.
                    isHeartbeatLoopStarted = false;
                    Log.d(TAG, "Socket Connected2");
                    AppHelper.sendBroadcast(context, "NOTIF_GATEWAY_SOCKET_CONNECTED", macAddress);
                    BulbManager.sharedInstance().sendNetworkConnectionStatus();
                    // Sends the first heartbeat before the read loop starts; its reply is read by
                    // the loop below, and the timer check follows 7 s later.
                    checkSocketConnection();
                    running = true;
                    while (running) {
                        incomingMsg = reader.readLine();
                        Log.d(TAG, "Received message: "+incomingMsg);
                        // A null from readLine means the gateway closed the stream; throwing sends
                        // it down the same cleanup path as any other failure.
                        if (incomingMsg == null) {
                            throw new IOException("Connection closed by gateway");
                        } else {

                            // Every line is broadcast unchanged first, whether or not it is parsed
                            // below.
                            AppHelper.sendBroadcast(context, "NOTIF_INCOMING_MESSAGE_FROM_GATEWAY", incomingMsg);
                            // Replies are parsed only during a handshake step or a pending
                            // heartbeat; the line must be a JSON array whose first object has a
                            // "cmd" string, and anything that fails to parse is ignored by the
                            // empty catch.
                            if (waitingForCredentialRes ||waitingForConfigFetchRes|| waitingForInternetConRes|| waitingForHeartbeatRes) {
                                try {
                                    String cmd_data = new JSONArray(incomingMsg).getJSONObject(0).getString("cmd");
                                    // Reply "1" moves to waiting for credentials; "3" ends that
                                    // wait and sends command 5; "5" sends command 1 after a delay;
                                    // "9" is the heartbeat reply and records its time.
                                    switch (cmd_data) {
                                        case "1":
                                            waitingForInternetConRes = false;
                                            waitingForCredentialRes = true;
                                            break;
                                        case "3":
                                            waitingForCredentialRes = false;
                                            waitingForConfigFetchRes = true;
                                            sendDataWithType(1, 5, "");
                                            break;
                                        case "5":
                                            // Posted to the main looper so the 5000 ms delay does
                                            // not hold up the socket thread's read loop; this
                                            // needs a non-null context.
                                            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    waitingForConfigFetchRes = false;
                                                    sendDataWithType(1, 1, "");// Internet con status
                                                }
                                            }, 5000);
                                            break;
                                        case "9":
                                            Log.d(TAG, "Incoming message 9, waitingForHeartbeatRes== " + waitingForHeartbeatRes);
                                            // The heartbeat timer compares the current time with
                                            // this stamp.
                                            heartbeatTimeStamp = System.currentTimeMillis();
                                            waitingForHeartbeatRes = false;
                                            break;
                                    }
                                } catch (Exception e) {

                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "failed to connect to " + mHost, e);
                    VelnovexNsdManager.sharedManager().startDiscovery();
                    running = false;
                    disconnect();
                    return;
                }
            }
        }
       );
    }

    /**
     * Sends a heartbeat even when no socket exists, in which case sendMessasgeToGateway drops it,
     * and schedules the check only when isSocketConnected is true. Each check that passes calls
     * this method again, so the cycle repeats every 7 s until a check fails or stopHeartBeatLoop
     * cancels the timer.
     */
    public void checkSocketConnection() {
        Log.d(TAG, "checkSocketConnection called: " + isSocketConnected());
        Log.d(TAG, "Sending heartbeat message");
        waitingForHeartbeatRes = true;
        sendDataWithType(1, 9, "");
        if (isSocketConnected()) {
            // One Timer is reused for every cycle; after stopHeartBeatLoop cancels and nulls it,
            // the next call builds a fresh one.
            if (mTimer == null) {
                mTimer = new Timer();
            }
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Example: heartbeat sent at T, reply read at T+0.3 s, check at T+7 s gives
                    // 6.7 s, so another heartbeat goes out; with no reply, the gap is measured
                    // from the older reply, exceeds 7 s, and the timer thread disconnects.
                    if (System.currentTimeMillis() - heartbeatTimeStamp > 7000) {
                        Log.d(TAG, "checkSocketConnection: disconnect()");
                        disconnect();
                    } else {
                        Log.d(TAG, "checkSocketConnection: reconnect");
                        checkSocketConnection();
                    }

                }
            }, 7000);
        }
    }

    /**
     * Starts the reconnect loop once; later calls return until disableSocket or a successful
     * connect clears the flag.
     */
    public void startHeartBeatIfSocketNotConnected() {
        if(this.isHeartbeatLoopStarted){
            return;
        }
        Log.d(TAG, "-->> startHeartBeatIfSocketNotConnected: ");
        startHeartBeatLoopForSocket();
    }

    /**
     * Every 7 s, while the socket is enabled, tries connectToGateway for mGatewayMac with attempt
     * 1. connect only queues its work behind this task on the same looper, so the check below sees
     * the state before this attempt and a first try always queues another task. That task then
     * waits behind the read loop while connected and runs once the connection drops, which makes
     * it a reconnect after each drop.
     */
    private void startHeartBeatLoopForSocket() {
        if (!this.isSocketEnabled) {
            return;
        }
        this.isHeartbeatLoopStarted = true;
        mConnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "-->> Connecting.. Gateway ");
                connectToGateway(mGatewayMac, SharedPrefManager.sharedManager().getPassword(), 1, context);
                // Also false in BLE mode or while skipping, so the loop keeps rescheduling in
                // those modes as long as the socket is enabled.
                if (!isSocketConnected()) {
                    Log.d(TAG, "-->> Still Not connected ");
                    startHeartBeatLoopForSocket();
                }
            }
        }, 7000);
    }

    /**
     * Does nothing unless enableSocket or changeSocket has set isSocketEnabled. Only an attempt of
     * 0 stops it here, and retries pass the same attempt value on.
     */
    public void connectToGateway(final String macAddress, final String password, final int attempt, final Context context) {
        Log.d(TAG, "-->> connectToGateway calling:" + macAddress);
        if (!this.isSocketEnabled) {
            return;
        }
        if (attempt == 0) {
            Log.w(TAG, "Couldn't connect to gateway, tried 3 times");
            return;
        }

        // Null means NSD has not resolved the gateway yet; discovery is restarted and the call
        // retried after 10 s on mHandler, and disconnect clears such pending retries.
        final SocketDetails socketDetails = VelnovexNsdManager.sharedManager().getSocketDetailsForMacAddress(macAddress);
        Log.i(TAG, "Socket detail to connect" + socketDetails);
        if (socketDetails == null) {
            Log.w(TAG, "Bonjour service is not discovered, trying in 5 seconds");
            VelnovexNsdManager.sharedManager().startDiscovery();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "-->> connectToGateway Loop 1:" + macAddress);
                    connectToGateway(macAddress, password, attempt, context);
                }
            }, 10000);
        } else {
            // Stores the caller's context for later broadcasts before connecting.
            this.context = context;
            // Compares InetAddress references with ==, so a different object for the same address
            // does not match; connect is then called and returns inside its task because mSocket
            // is already set.
            if (mSocket != null && mHost == socketDetails.ipAddress) return;
            Log.d(TAG, "-->> connectToGateway: Loop2" + macAddress);
            connect(socketDetails.ipAddress, socketDetails.port, macAddress);
        }
    }

    /**
     * Needs a gateway device in the configuration and a counted connection. The waiting flag is
     * set before the account check, so it stays set even when no account exists and nothing is
     * sent.
     */
    public void sendCredentialToGateway() {
        if (this.isGatewayConfigured() && this.isSocketConnected()) {
            waitingForCredentialRes = true;
            if (AccountManager.sharedInstance().account != null) {
                Log.d(TAG, "setting companyId");
                Log.d(TAG, "sendCredential");
                String password = SharedPrefManager.sharedManager().getPassword();
                sendCredentialCommand(AccountManager.sharedInstance().account.emailAddress, password);
            }
        }
    }

    /**
     * Not read-only: whenever an open socket counts as connected, it also turns the shared BLE
     * scan flag off. BLE mode and the skip flag both override an open socket.
     */
    public boolean isSocketConnected() {
        if (getBleMode()) {
            return false;
        }
        if (isSkippingSocketOn) {
            return false;
        }
        if (mSocket != null) {
            setBleScanRunning(false);
            return true;
        }
        return false;
    }

    /**
     * Raw socket check that ignores BLE mode and the skip flag, unlike isSocketConnected.
     */
    public boolean isSocketConnectionEstablished() {
        return mSocket != null;
    }

    /**
     * Turning skipping on also turns BLE scanning on, and turning it off turns scanning off.
     */
    public void setSkippingSocketOn(boolean skippingSocket) {
        isSkippingSocketOn = skippingSocket;
        setBleScanRunning(skippingSocket);
    }

    /**
     * Reads the SDK singleton's shouldBleScanRun flag, which isSocketConnected, isSQSAvailable and
     * shouldUseBle also change.
     */
    public boolean isBleScanRunning() {
        return VelnovexSDK.sharedManager().shouldBleScanRun;
    }

    public void setBleScanRunning(boolean running) {
        VelnovexSDK.sharedManager().shouldBleScanRun = running;
    }

    /**
     * Cancelling the timer also discards a pending heartbeat check, so no later disconnect or
     * heartbeat comes from it.
     */
    private void stopHeartBeatLoop() {
        Log.v(TAG, "stopHeartBeatLoop");
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer = null;
        }
    }


    /**
     * Sends the bytes as uppercase hex in a type 2, cmd 1 message; e.g. {0x01, 0xAB} goes out as
     * payload "01AB".
     */
    public void sendMessage(byte[] data) {
        try {
            Log.d(TAG, "Calling sendRawData"+data);
            sendRawData(2, 1, data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * checkError flushes and reports any earlier write failure, so once a write has failed every
     * later message on that writer is dropped. println ends each message with the line separator,
     * one message per line.
     */
    public void sendMessasgeToGateway(String msg) {
        if (writer != null && !writer.checkError()) {
            writer.println(msg);
            writer.flush();
        }
    }

    /**
     * Not wrapped in a try, so a null configuration or a JSON failure throws to the caller. The
     * fixed company_id, api and version values are sent exactly as written.
     */
    private void sendCredentialCommand(String customerEmail, String pwd) {
        //generate data to send
        Map<String, Object> baseJsonMap = new HashMap<String, Object>();
        baseJsonMap.put("type", 1);
        baseJsonMap.put("cmd", 3);


        Map<String, Object> payloadJsonMap = new HashMap<String, Object>();
        payloadJsonMap.put("username", customerEmail);
        payloadJsonMap.put("password", pwd);
        payloadJsonMap.put("company_id", 64206);
        payloadJsonMap.put("configuid", ConfigurationManager.sharedInstance().configuration.getUID());
        payloadJsonMap.put("timezone", TimeZone.getDefault().getID());
        payloadJsonMap.put("api", "https://api.lighting.example");
        payloadJsonMap.put("version", "/api/v1");
        // 1 only when the default zone uses daylight time but is not in it now; e.g. a DST zone in
        // winter gives 1, the same zone in summer gives 0, and a zone without DST always gives 0.
        payloadJsonMap.put("dst_needed", (TimeZone.getDefault().useDaylightTime() && !TimeZone.getDefault().inDaylightTime(new Date()) ? 1 : 0));

        baseJsonMap.put("payload", payloadJsonMap);

        JSONObject jSONObject = new JSONObject(baseJsonMap);

        JSONArray jsonDataArray = new JSONArray();
        jsonDataArray.put(jSONObject);

        // Framing shared by every command: the array text between "#" marks, e.g.
        // #[{"type":1,"cmd":3,"payload":{...}}]#. Key order inside objects follows the HashMap and
        // is not fixed.
        String outMsg = "#" + jsonDataArray.toString() + "#";
        Log.d(TAG, "Sending credential command");

        sendMessasgeToGateway(outMsg);

    }

    /**
     * cmd 15; every payload value, including the SDK network key and group id, is sent as a
     * string.
     */
    public void sendDeleteGroup(int groupId) {
        Map<String, String> payloadFields = new HashMap<String, String>();
        payloadFields.put("action", "DELETE_GROUP");
        payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
        payloadFields.put("gid", String.valueOf(groupId));
        JSONObject payload = new JSONObject(payloadFields);
        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 15);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending type command: for delete group" + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 16 with only the action and the network key in the payload.
     */
    public void sendDeleteGateway() {
        Map<String, String> payloadFields = new HashMap<String, String>();
        payloadFields.put("action", "DELETE_GATEWAY");
        payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
        JSONObject payload = new JSONObject(payloadFields);
        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 16);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending type command: delete gateway" + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 26, with the same payload layout as the delete-gateway command apart from the action
     * string.
     */
    public void sendRebootGateway() {
        Map<String, String> payloadFields = new HashMap<String, String>();
        payloadFields.put("action", "REBOOT_GATEWAY");
        payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
        JSONObject payload = new JSONObject(payloadFields);
        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 26);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending type command: delete gateway" + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * Unlike the action commands, the payload here is a plain string; e.g. sendDataWithType(1, 9,
     * "") sends #[{"type":1,"cmd":9,"payload":""}]#, ignoring key order.
     */
    public void sendDataWithType(int type, int cmd, String payloadMessage) {
        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", type);
        baseFields.put("cmd", cmd);
        baseFields.put("payload", payloadMessage);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "Sending type command:" + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * Converts the bytes with bytesToHex and puts the hex text as the string payload; a null array
     * throws at the size log line.
     */
    private void sendRawData(int type, int cmd, byte[] data) throws UnsupportedEncodingException {

        Log.d(TAG, "Data Size: " + data.length);

        String dataString = bytesToHex(data);
        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", type);
        baseFields.put("cmd", cmd);
        baseFields.put("payload", dataString);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "Sending type command:" + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 18; "65535" is the same id the schedule code uses as the device key for network-wide
     * schedules, and unix_t is whole seconds, e.g. 12345678 ms becomes "12345".
     */
    public void sendCheckRtcDataWithAction() {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", "CHECK_RTC");
            payloadFields.put("gid", "65535");
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
            payloadFields.put("unix_t", String.valueOf(System.currentTimeMillis() / 1000));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 18);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }


    /**
     * cmd 17; scheduleId and actionId are JSON arrays built by ScheduleItem, while gid and the
     * network key are strings.
     */
    public void sendCheckScheduleDataWithAction(ScheduleItem scheduleItem, int groupId) {

        Map<String, Object> payloadFields = new HashMap<String, Object>();
        payloadFields.put("action", "CHECK_SCHEDULE");

        try {
            payloadFields.put("action", "CHECK_SCHEDULE");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("scheduleId", scheduleItem.getJsonArray(scheduleItem.scheduleIds));
            payloadFields.put("actionId", scheduleItem.getJsonArray(scheduleItem.actionIds));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 17);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 20; every value is stringified and placed under the key written next to it.
     */
    public void sendSensorConfig(int groupId, int isEnable, int sampleRate, int duration, int period, int threshold, int maxPwmValue) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", "SENSOR_CONFIG");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("isActive", String.valueOf(isEnable));
            payloadFields.put("opMode", String.valueOf(sampleRate));
            payloadFields.put("perChange", String.valueOf(duration));
            payloadFields.put("thresholdLux", String.valueOf(period));
            payloadFields.put("holdTime", String.valueOf(threshold));
            payloadFields.put("updateRate", String.valueOf(maxPwmValue));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 20);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 21; all six values and the network key are sent as strings.
     */
    public void sendCaliSensorConfig(
            int groupId,
            int isEnable,
            int suppliedPpfd,
            int thresholdPpfd,
            int dimmingMode,
            int sampleRate) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", "SENSOR_CONFIG_ADC");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("isEnable", String.valueOf(isEnable));
            payloadFields.put("sampleRate", String.valueOf(sampleRate));

            payloadFields.put("suppliedPpfd", String.valueOf(suppliedPpfd));
            payloadFields.put("thresholdPpfd", String.valueOf(thresholdPpfd));
            payloadFields.put("dimmingMode", String.valueOf(dimmingMode));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 21);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 33; isEnable is sent as the string of whatever int the caller passes.
     */
    public void sendStreetLightSensorConfig(int groupId, int isEnable) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", "STREET_LIGHT_SENSOR_CONFIG");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("isEnable", String.valueOf(isEnable));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 33);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 34 with the brightness value stringified unchanged.
     */
    public void setStreetLightBrightness(int groupId, int brightness) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", "SET_STREET_LIGHT_BRIGHTNESS");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("streetLightBrightness", String.valueOf(brightness));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 34);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 35; the boolean becomes "1" for disable and "0" for enable.
     */
    public void setStreetLightDisable(int groupId, boolean isDisable) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", "ENABLE_DISABLE_STREETLIGHT");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("isDisable", String.valueOf((isDisable ? 1 : 0)));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 35);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 36 with the threshold stringified unchanged.
     */
    public void setStreetLightSensorThreshold(int groupId, int threshold) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", "SET_STREET_LIGHT_THRESHOLD");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("streetLightThreshold", String.valueOf(threshold));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 36);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }


    /**
     * Both overloads send the same SET_SCHEDULE command with cmd 8 through
     * sendScheduleDataWithAction.
     */
    public void sendScheduleData(ScheduleItem scheduleItem, List<DeviceBehavior> deviceBehaviors, Group group) {
        sendScheduleDataWithAction(scheduleItem, group, "SET_SCHEDULE");
    }

    public void sendScheduleData(ScheduleItem scheduleItem, Group group) {
        sendScheduleDataWithAction(scheduleItem, group, "SET_SCHEDULE");
    }

    /**
     * Steps run in a fixed order: shared fields, the per-type branch, removal of end fields, ids,
     * then the astro, smart-plug and street-light or AC PWM overrides, then the devices map. Later
     * steps overwrite "type", so the last match wins; e.g. an astro street-light item gets "10"
     * first and then "14". Any exception inside the try skips the remaining fields, but the
     * partial payload is still sent as cmd 8.
     */
    private void sendScheduleDataWithAction(ScheduleItem scheduleItem, Group group, String action) {
        Map<String, Object> payloadFields = new HashMap<String, Object>();
        payloadFields.put("action", action);

        // Computed outside the try, so a failure here throws to the caller and nothing is sent.
        final long startTimeVal = scheduleItem.calculateStartTime();
        final long endTimeVal = scheduleItem.calculateEndTime();

        String startTime = null;
        String endTime = null;
        long duration;

        try {

            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
            payloadFields.put("uid", scheduleItem.getRandomUid());

            // For astroTimeType 2, a start that formats as 00:00 UTC is moved one minute later, so
            // it goes out as …T00:01:00Z instead of …T00:00:00Z.
            if (scheduleItem.isAstroSchedule() && scheduleItem.astroTimeType == 2) {

                if (isTimeInUTCZeroHours(startTimeVal)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(startTimeVal);
                    cal.add(Calendar.MINUTE, 1);

                    startTime = getTimeInUTC(cal.getTimeInMillis());
                } else {
                    startTime = getTimeInUTC(startTimeVal);
                }
            } else {
                startTime = getTimeInUTC(startTimeVal);
            }

            payloadFields.put("startTime", startTime);

            int daysOfWeek = scheduleItem.calculateDaysOfWeekToSend();
            payloadFields.put("daysOfWeek", String.valueOf(daysOfWeek));

            int actionType = scheduleItem.type;
            payloadFields.put("type", String.valueOf(actionType));
            // Values mix strings and JSON objects; e.g. calFlag is the number 1, while daysOfWeek
            // and type are strings.
            payloadFields.put("reapply", scheduleItem.getReApply());

            // Set calFlag
            payloadFields.put("calFlag", 1);

            // Set startDay
            payloadFields.put("startDay", String.valueOf(scheduleItem.getStartDateValue(scheduleItem.isDaily, scheduleItem.getStartDateInMillis())));

            // Set endDay
            payloadFields.put("endDay", String.valueOf(scheduleItem.getEndDateValue(scheduleItem.isDaily, scheduleItem.getEndDateInMillis())));

            // Set year_range
            payloadFields.put("year_range", scheduleItem.getCalenderRange());

            // Type 0 sends the item's own colour when present, its brightness, the computed end
            // time and the stored duration.
            if (actionType == 0) {
                if (scheduleItem.color != null) {
                    payloadFields.put("color", scheduleItem.color.getColorString());
                }
                payloadFields.put("brightness", String.valueOf(scheduleItem.brightness));
                endTime = getTimeInUTC(endTimeVal);
                payloadFields.put("endTime", endTime);
                duration = scheduleItem.duration;
                payloadFields.put("duration", String.valueOf(duration));

            }

            else if (actionType == 1) {
                // Type 1 looks up the colour by the item's "whites_name" meta value; when the
                // lookup returns null, no colour key is sent.
                ILColor whites = WhitesManager.getColorFor(scheduleItem.metaObjectValueForKey("whites_name"));
                if (whites != null) {
                    payloadFields.put("color", whites.getColorString());
                }
                payloadFields.put("brightness", String.valueOf(scheduleItem.brightness));
                endTime = getTimeInUTC(endTimeVal);
                payloadFields.put("endTime", endTime);
                duration = scheduleItem.duration;
                payloadFields.put("duration", String.valueOf(duration));
            }

            else if (actionType == 5 || actionType == 12 || actionType == 6) {
                endTime = getTimeInUTC(startTimeVal + 60000);
                payloadFields.put("endTime", endTime);
                duration = 60;
                payloadFields.put("duration", String.valueOf(duration));
            }

            else if (actionType == 4) {

                // Type 4 is sent as type 0; colour and brightness come from the first favorite
                // detail whose group id matches the target group, and with no match neither key is
                // sent.
                actionType = 0;
                payloadFields.put("type", String.valueOf(actionType));

                endTime = getTimeInUTC(endTimeVal);
                payloadFields.put("endTime", endTime);

                duration = scheduleItem.duration;
                payloadFields.put("duration", String.valueOf(duration));

                if (scheduleItem.getFavorite() != null) {
                    for (ILFavoriteDetail detail : scheduleItem.getFavorite().details.details) {
                        if (detail.groupId == group.getGroupID()) {
                            payloadFields.put("color", detail.color.getColorString());
                            payloadFields.put("brightness", String.valueOf(detail.brightness));
                            break;
                        }
                    }
                }
            }

            else if (actionType == 3) {

                // Type 3 is also sent as type 0, with the colour from the item's "preset" meta
                // value and the item's own brightness.
                actionType = 0;
                payloadFields.put("type", String.valueOf(actionType));

                endTime = getTimeInUTC(endTimeVal);
                payloadFields.put("endTime", endTime);

                duration = scheduleItem.duration;
                payloadFields.put("duration", String.valueOf(duration));

                payloadFields.put("color", scheduleItem.getPresetColor(scheduleItem.metaObjectValueForKey("preset")).getColorString());
                payloadFields.put("brightness", String.valueOf(scheduleItem.brightness));

            }

            else if (actionType == 2) {
                // Type 2 sends the effect's index from ServerEffectManager when the effect parses;
                // MR16 items change type to "11", and custom-colour strip items to "16".
                Effect effect = scheduleItem.parseEffect();
                if (effect != null) {
                    int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
                    payloadFields.put("scene_idx", String.valueOf(effectIndex));
                }
                endTime = getTimeInUTC(endTimeVal);
                payloadFields.put("endTime", endTime);
                duration = scheduleItem.duration;
                payloadFields.put("duration", String.valueOf(duration));
                payloadFields.put("brightness", String.valueOf(scheduleItem.brightness));
                if (scheduleItem.isMr16EffectSchedule()) {
                    payloadFields.put("type", String.valueOf(11));
                }
                if (scheduleItem.isStripEffectSchedule() || scheduleItem.isSpecialEffectSchedule()) {
                    payloadFields.put("speed_ms", String.valueOf(EffectsManager.getUpdatedSpeedForEffect(effect, scheduleItem.effectSpeedMs)));


                    // The index format is used only when the bulbs support it and the gateway BSP
                    // is above 50; otherwise the same array goes under "colors".
                    if (scheduleItem.isStripEffectSchedule() && BulbManager.sharedInstance().isNewStripEffectFormatSupported(scheduleItem.bulbs()) && SocketManager.sharedManager().isNewStripColorFeatureSupportedInThisBsp()) {
                        payloadFields.put("color_index", scheduleItem.getEffectColorIndexArray());
                    } else {
                        payloadFields.put("colors", scheduleItem.getEffectColorIndexArray());
                    }
                    payloadFields.put("color_segment_length", String.valueOf(scheduleItem.effectLength));
                    if (scheduleItem.isStripEffectSchedule() && scheduleItem.isCustomColorSupported()) {
                        payloadFields.put("type", String.valueOf(16));
                    }

                } else if (scheduleItem.isCandleLightEffectSchedule()) {
                    payloadFields.put("type", String.valueOf(9));
                    payloadFields.put("color", ILColor.yellowColor().getColorString());
                }
            }

            else if (actionType == 8) {
                // Type 8 adds the item's time slots array plus end time and duration.
                payloadFields.put("timeSlots", scheduleItem.getGatewaySlotsArray(scheduleItem.slots));
                endTime = getTimeInUTC(endTimeVal);
                payloadFields.put("endTime", endTime);
                duration = scheduleItem.duration;
                payloadFields.put("duration", String.valueOf(duration));
            }

            // Runs after every type branch, so an item with its end disabled never sends endTime
            // or duration, whatever the branch added.
            if (scheduleItem.getEndDisable()) {
                payloadFields.remove("endTime");
                payloadFields.remove("duration");
            }

            payloadFields.put("scheduleId", scheduleItem.getJsonArray(scheduleItem.scheduleIds));
            payloadFields.put("patternId", String.valueOf(scheduleItem.patternId));
            payloadFields.put("actionId", scheduleItem.getJsonArray(scheduleItem.actionIds));
            payloadFields.put("defaultBrightness", String.valueOf(group.getDefaultBrightness()));
            // The default colour is always the fixed "00000000"; the default brightness comes from
            // the target group.
            payloadFields.put("defaultColor", "00000000");

            // astroTimeType 0 gives schedType 2, 1 gives 1, and any other value gives 3; only
            // types other than 2 get an offset in seconds from the offset index, converted first
            // for old Android schedules. type is forced to "10", and actionType is stored as a
            // number, not a string.
            if (scheduleItem.isAstroSchedule()) {
                int schedType;
                int delta_sec;

                if (scheduleItem.astroTimeType == 0) {
                    schedType = 2;
                } else if (scheduleItem.astroTimeType == 1) {
                    schedType = 1;
                } else {
                    schedType = 3;
                }

                if (scheduleItem.astroTimeType != 2) {
                    int timeType = scheduleItem.timeOffsetIndex;
                    if (scheduleItem.isOldAndroidAstroSchedule()) {
                        timeType = AstroHelper.getCompatIndexForOldSchedule(scheduleItem.timeOffsetIndex);
                    }
                    delta_sec = AstroHelper.getOffsetSecondsFromValue(timeType);
                } else {
                    delta_sec = 0;
                }

                // Uses the ordinals of the packing enum's ASTRO_ON for type 6 and ASTRO_OFF
                // otherwise; when the item is not new-astro or the BSP is 51 or lower, the literal
                // 1 or 2 replaces them.
                actionType = scheduleItem.type == 6 ? VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_ON.ordinal() : VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_OFF.ordinal();

                if (!scheduleItem.isAstroNewSchedule() || !isNewAstroFeatureSupportedInThisBsp()) {
                    actionType = scheduleItem.type == 6 ? 1 : 2;  // Change for old astro on/off schedule.
                }

                payloadFields.put("actionType", actionType);
                payloadFields.put("schedType", schedType);
                payloadFields.put("delta_sec", delta_sec);
                payloadFields.put("type", String.valueOf(10));

                if (scheduleItem.isAstroNewSchedule()) {
                    payloadFields.put("astro_new", "1");
                }
            }

            // Runs after the astro block, so a type 6 smart-plug item on BSP above 49 goes out as
            // "12" even if the astro block set "10".
            if (scheduleItem.isSmartPlugSchedule() && scheduleItem.type == 6 && isNewSmartPlugScheduleFeatureSupportedInThisBsp()) {
                payloadFields.put("type", String.valueOf(12));
            }



            // Street-light and AC PWM items take actionType from type 6 (on), 5 (off) or anything
            // else (brightness). Unlike the astro block, the offset index is used without the
            // old-schedule conversion.
            if (scheduleItem.isStreetLightSchedule() || scheduleItem.isAcPwmSchedule()) {
                int schedType;
                int delta_sec;
                if (scheduleItem.type == 6) {
                    actionType = VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_ON.ordinal();
                } else if (scheduleItem.type == 5) {
                    actionType = VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_ASTRO_OFF.ordinal();
                } else {
                    actionType = VelnovexPacking.ScheduleBroadcastActionType.SCHEDULE_ACTION_STREET_LIGHT_BRIGHTNESS .ordinal();
                }

                if (scheduleItem.astroTimeType == 0) {
                    schedType = 2;
                } else if (scheduleItem.astroTimeType == 1) {
                    schedType = 1;
                } else {
                    schedType = 3;
                }

                if (scheduleItem.astroTimeType != 2) {
                    delta_sec = AstroHelper.getOffsetSecondsFromValue(scheduleItem.timeOffsetIndex);
                } else {
                    delta_sec = 0;
                }

                payloadFields.put("actionType", actionType);
                payloadFields.put("schedType", schedType);
                payloadFields.put("delta_sec", delta_sec);
                if (scheduleItem.isStreetLightSchedule()) {
                    payloadFields.put("type", String.valueOf(14));
                } else {
                    payloadFields.put("type", String.valueOf(15));
                }
                if (scheduleItem.isAcPwmSchedule()) {
                    // Brightness is scaled to 0..255 and truncated; e.g. a plain street-light
                    // brightness of 0.5 gives (int)127.5 = 127, while AC PWM first passes the
                    // value through the ILColor conversion.
                    int acPwm = (int) (ILColor.getCalculatedBrightnessForAcPwm(scheduleItem.brightness) * 255.0F);
                    payloadFields.put("streetLightBrightness", String.valueOf(acPwm));
                } else {
                    int brightness = (int) (scheduleItem.brightness * 255.0F);
                    payloadFields.put("streetLightBrightness", String.valueOf(brightness));
                }
            }

            // Keys are group ids as strings and each value is an empty array. Plain network
            // schedules use "65535". Category network schedules list every matching group in the
            // configuration except the gateway, virtual-group schedules list the schedule's
            // matching groups, and all others use the target group; an item in several categories
            // merges all their keys.
            Map<String, Object> devicesJsonMap = new HashMap<String, Object>();
            if (!scheduleItem.isAstroSchedule() && !scheduleItem.isStreetLightSchedule() && !scheduleItem.isAcPwmSchedule() && !scheduleItem.isSmartPlugSchedule()) {
                if (scheduleItem.isNetworkSchedule()) {
                    devicesJsonMap.put("65535", new JSONArray());
                } else {
                    if(scheduleItem.isVirtualGroupSchedule()){
                        devicesJsonMap.put(String.valueOf(scheduleItem.getVirtualGroupId()), new JSONArray());
                    }else {
                        devicesJsonMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                    }

                }
            } else {
                if (scheduleItem.isAstroSchedule()) {
                    if (scheduleItem.isNetworkSchedule()) {
                        if (ConfigurationManager.sharedInstance().configuration != null) {

                            for (Group tempGroup : ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway()) {
                                if (tempGroup.isAstroTimer()) {
                                    devicesJsonMap.put(String.valueOf(tempGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }

                    } else {
                        if(scheduleItem.isVirtualGroupSchedule()){
                            for(Group tempGroup : scheduleItem.groups()){
                                if (tempGroup.isAstroTimer()) {
                                    devicesJsonMap.put(String.valueOf(tempGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }else {
                            devicesJsonMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                        }
                    }
                }
                if (scheduleItem.isSmartPlugSchedule()) {
                    if (scheduleItem.isNetworkSchedule()) {
                        if (ConfigurationManager.sharedInstance().configuration != null) {

                            for (Group tempGroup : ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway()) {
                                if (tempGroup.isSmartPlug()) {
                                    devicesJsonMap.put(String.valueOf(tempGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }

                    } else {
                        if(scheduleItem.isVirtualGroupSchedule()){
                            for(Group tempGroup : scheduleItem.groups()){
                                if (tempGroup.isSmartPlug()) {
                                    devicesJsonMap.put(String.valueOf(tempGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }else {
                            devicesJsonMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                        }
                    }
                }
                if (scheduleItem.isStreetLightSchedule()) {
                    if (scheduleItem.isNetworkSchedule()) {
                        if (ConfigurationManager.sharedInstance().configuration != null) {

                            for (Group tempGroup : ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway()) {
                                if (tempGroup.isMeshtekStreetLight()) {
                                    devicesJsonMap.put(String.valueOf(tempGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }

                    } else {
                        if(scheduleItem.isVirtualGroupSchedule()){
                            for(Group tempGroup : scheduleItem.groups()){
                                if (tempGroup.isMeshtekStreetLight()) {
                                    devicesJsonMap.put(String.valueOf(tempGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }else {
                            devicesJsonMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                        }
                    }
                }
                if (scheduleItem.isAcPwmSchedule()) {
                    if (scheduleItem.isNetworkSchedule()) {
                        if (ConfigurationManager.sharedInstance().configuration != null) {

                            for (Group tempGroup : ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway()) {
                                if (tempGroup.isAcPwm()) {
                                    devicesJsonMap.put(String.valueOf(tempGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }

                    } else {
                        if(scheduleItem.isVirtualGroupSchedule()){
                            for(Group tempGroup : scheduleItem.groups()){
                                if (tempGroup.isAcPwm()) {
                                    devicesJsonMap.put(String.valueOf(tempGroup.getGroupID()), new JSONArray());
                                }
                            }
                        }else {
                            devicesJsonMap.put(String.valueOf(group.getGroupID()), new JSONArray());
                        }
                    }
                }
            }

            JSONObject devicesJsonObject = new JSONObject(devicesJsonMap);
            payloadFields.put("devices", devicesJsonObject);
        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }
        // Built even when the try stopped early, so the gateway receives whatever fields were set
        // before the failure.
        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 8);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending type command:" + action + " msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }


    /**
     * Arms a one-shot task for 120000 ms (2 * 60 * 1000) that, while a gateway is still
     * configured, calls this method again to create the next Timer and then fetches; otherwise it
     * stops polling. shouldSet marks the gateway online before any fetch result arrives.
     */
    public void startGatewayStatus(boolean shouldSet, boolean shouldFetch) {
        if (shouldSet) {
            this.gatewayStatus = true;
        }
        if (shouldFetch) {
            fetchGatewayStatus();
        }

        this.mGatewayStatusTimer = new Timer();
        this.mGatewayStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isGatewayConfigured()) {
                    startGatewayStatus(false, false);
                    fetchGatewayStatus();
                } else {
                    stopGatewayStatus();
                }
            }
        }, 2 * 60 * 1000);
    }


    /**
     * With no configuration it does nothing. While reachability is not ready, or after a failed
     * request, it retries every 5 s on mGatewayStatusHandler with no limit; stopGatewayStatus
     * removes those retries.
     */
    public void fetchGatewayStatus() {
        if (ConfigurationManager.sharedInstance().configuration == null) return;
        if (!ReachabilityManager.sharedInstance().isReady()) {
            mGatewayStatusHandler.postDelayed(() -> {
                Log.i(TAG, "fetching via handler");
                fetchGatewayStatus();
            }, 5000);
            return;
        }
        velnovexServiceAgent.sharedInstance().getGatewayStatus(ConfigurationManager.sharedInstance().configuration.getUID(), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                JSONObject jsonObject = null;
                // The service agent may return a JSONObject or a JSON string; any other result, or
                // a string that fails to parse, is treated as offline.
                if (result instanceof JSONObject) {
                    jsonObject = (JSONObject)result;
                } else if (result instanceof String) {
                    try {
                        jsonObject = new JSONObject((String)result);
                    } catch (JSONException e) {
                        Log.w(CommandHelper.LOG_TAG, "Invalid json received!");
                    }
                }
                if (jsonObject == null) {
                    Log.e(CommandHelper.LOG_TAG, "Invalid response. Cannot proceed");
                    gatewayStatus = false;
                    sendingGatewayStatus();
                    return;
                }
                try {
                    String hb = jsonObject.getString("lastHeartbeat");
                    // Only the UTC form yyyy-MM-dd'T'HH:mm:ss'Z' parses; any other lastHeartbeat,
                    // or a missing key, lands in the catch and sets the status to false.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date heartBeat = sdf.parse(hb);
                    Log.i(TAG, "date for status:"+new Date(heartBeat.getTime()));
                    Log.i(TAG, "date for current:"+new Date());

                    // More than 300000 ms (5 minutes) since the last heartbeat counts as offline;
                    // e.g. a heartbeat 4 minutes old gives 240000 ms and sets true.
                    if (heartBeat != null && System.currentTimeMillis() - heartBeat.getTime() > 300000) {
                        gatewayStatus = false;
                        Log.i(TAG, "False");
                    } else {
                        gatewayStatus = true;
                        Log.i(TAG, "true");
                    }
                } catch (Exception e) {
                    gatewayStatus = false;
                    Log.e(TAG, e.getMessage());
                }
                sendingGatewayStatus();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                mGatewayStatusHandler.postDelayed(() -> {
                    Log.i(TAG, "fetching via handler");
                    fetchGatewayStatus();
                }, 5000);
            }

        });

    }


    /**
     * Broadcasts the status as the text "true" or "false" and asks BulbManager to resend the
     * combined network state.
     */
    private void sendingGatewayStatus() {

        AppHelper.sendBroadcast(context, "NOTIF_GATEWAY_STATUS", String.valueOf(gatewayStatus));
        BulbManager.sharedInstance().sendNetworkConnectionStatus();

    }



    public boolean isGatewayStatusStarted() {
        return mGatewayStatusTimer != null;
    }
    /**
     * Also removes pending fetch retries and resets the status to unknown, so getGatewayStatus
     * returns null afterwards.
     */
    public void stopGatewayStatus() {
        if (mGatewayStatusTimer != null) {
            mGatewayStatusTimer.cancel();
        }
        mGatewayStatusHandler.removeCallbacksAndMessages(null);
        mGatewayStatusTimer = null;
        gatewayStatus = null;
    }

    /**
     * Takes the group at scheduleIndex in the schedule's group list and resolves it by id in the
     * current configuration; an id not found there sends nothing, and an index out of range throws
     * to the caller.
     */
    public void deleteScheduleData(ScheduleItem scheduleItem, int scheduleIndex) {
        Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(scheduleItem.groups().get(scheduleIndex).getGroupID());
        if (group != null) {
            sendScheduleDataWithAction(scheduleItem, group, "DELETE_SCHEDULE");
        }
    }

    public void deleteAllSchedules(int scheduleId) {
        deleteAllSchedulesWithAction(scheduleId, "DELETE_ALL_SCHEDULES");
    }

    public void deleteAllGroupSchedules(int groupId) {
        deleteAllSchedulesWithAction(groupId, "DELETE_ALL_GROUP_SCHEDULES");
    }

    /**
     * Whatever id is passed goes under "gid", including a schedule id from deleteAllSchedules, in
     * a cmd 8 message like the schedule commands.
     */
    public void deleteAllSchedulesWithAction(int scheduleId, String action) {
        Map<String, String> payloadFields = new HashMap<String, String>();
        payloadFields.put("action", action);
        payloadFields.put("gid", String.valueOf(scheduleId));
        payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 8);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "deleteAllSchedule==>> Sending type command: for delete schedule" + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * One-shot per configuration: cmd 10 is sent only while a pending key exists for the current
     * config uid and the socket counts as connected. The key is then removed, and if not connected
     * it stays for a later call.
     */
    public void deleteGatewaySchedules() {
        String key = "delSchedules_" + ConfigurationManager.currentConfigUid;
        if (this.isSocketConnected() && SettingsManager.sharedInstance().valueExists(key)) {
            Log.d(TAG, "-->> Sending type command: for delete all gateway schedules");
            sendDataWithType(1, 10, "");
            SettingsManager.sharedInstance().removeValue(key);
        }
    }

    /**
     * Subtracts the DST saving when the device is in daylight time now, judged by the current
     * moment and not by val. It then moves the time to January 1 of the same year in the local
     * calendar and formats it in UTC. Example: a UTC+1 zone in summer, local 18:30 becomes 17:30
     * local on Jan 1, sent as …-01-01T16:30:00Z.
     */
    private String getTimeInUTC(long val) {
        Log.i("Handling Dst", "gettime:" + new Date(val));

        if (TimeZone.getDefault().inDaylightTime(new Date())) {
            val = val - TimeZone.getDefault().getDSTSavings();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(val);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Log.i("Handling Dst::", "gettime:" + new Date(val));

        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return gmt.format(cal.getTime());
    }

    /**
     * Uses the same DST and January 1 steps as getTimeInUTC and checks the UTC clock time; e.g. in
     * a UTC+1 zone in winter, local 01:00 becomes 00:00 UTC and returns true.
     */
    public boolean isTimeInUTCZeroHours(long val) {
        if (TimeZone.getDefault().inDaylightTime(new Date())) {
            val = val - TimeZone.getDefault().getDSTSavings();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(val);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        String timeToCheck = "00:00";
        SimpleDateFormat gmt = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Log.i(TAG, "checkng" + gmt.format(cal.getTime()));
        Log.i(TAG, "checkng" + timeToCheck.equals(gmt.format(cal.getTime())));
        return timeToCheck.equals(gmt.format(cal.getTime()));
    }

    /**
     * True only when BLE mode is off, the socket does not count as connected, skipping is off and
     * some group in the configuration is a gateway; a true result also turns BLE scanning off.
     */
    public boolean isSQSAvailable() {
        if (getBleMode()) {
            return false;
        }
        if (this.isSocketConnected() || this.isSkippingSocketOn) {
            return false;
        }
        if (ConfigurationManager.sharedInstance().configuration == null) return false;
        boolean isGwPresent = false;
        for (Group group : ConfigurationManager.sharedInstance().configuration.groups) {
            if (isGateway(group)) {
                isGwPresent = true;
                break;
            }
        }
        if (isGwPresent) {
            setBleScanRunning(false);
        }
        return isGwPresent;
    }

    private boolean isGateway(Group group) {
        return group.isGateway();
    }


    /**
     * Scans every device of every group and stops at the first gateway model.
     */
    public boolean isGatewayConfigured() {
        if (ConfigurationManager.sharedInstance().configuration == null) return false;
        for (Group group : ConfigurationManager.sharedInstance().configuration.groups) {
            for (Device dev : group.devices) {
                // 87 is the gateway model number
                if (dev.getModelNumber() == 87) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * BLE is chosen unless a gateway is configured, BLE mode is off and skipping is off; the
     * shared scan flag is set to match, so this call changes state.
     */
    public boolean shouldUseBle() {
        boolean shouldUseBle = false;

        if (isGatewayConfigured() && !getBleMode() && !isSkippingSocketOn) {
            shouldUseBle = false;
        } else {
            shouldUseBle = true;
        }
        if (shouldUseBle) {
            setBleScanRunning(true);
        } else {
            setBleScanRunning(false);
        }
        return shouldUseBle;
    }

    /**
     * Returns the first gateway device in group order, or the "notFound" text, which enableSocket
     * then stores as the MAC.
     */
    public String getDefaultGatewayMac() {
        if (ConfigurationManager.sharedInstance().configuration == null) return "notFound";

        for (Group group : ConfigurationManager.sharedInstance().configuration.groups) {
            for (Device dev : group.devices) {
                if (dev.getModelNumber() == 87) {
                    return dev.macAddressString();
                }
            }
        }
        return "notFound";
    }

    /**
     * Same search as getDefaultGatewayMac but converts the raw MAC bytes with the SDK's
     * bytesToString.
     */
    public String getInitialDefaultGatewayMac() {
        if (ConfigurationManager.sharedInstance().configuration == null) return "notFound";
        for (Group group : ConfigurationManager.sharedInstance().configuration.groups) {
            for (Device dev : group.devices) {
                if (dev.getModelNumber() == 87) {
                    return VelnovexSDK.bytesToString(dev.getMacAddress());
                }
            }
        }
        return "notFound";
    }


    /**
     * Refreshes the selected MAC and disconnects only when old and new are both non-empty, differ,
     * and the socket counts as connected; e.g. after disableSocket the old value is "", so nothing
     * is disconnected. It does not connect by itself; it only lets connectToGateway proceed.
     */
    public void enableSocket() {
        String old = mGatewayMac;
        mGatewayMac = getDefaultGatewayMac();
        if (!TextUtils.isEmpty(old) && !TextUtils.isEmpty(mGatewayMac) && !mGatewayMac.equals(old) && isSocketConnected()) {
            Log.i(TAG, "gateway mac is changed... disconnecting old gateway");
            disconnect();
        }
        Log.i(TAG, "Enabling socket for:" + mGatewayMac);
        sharedManager().setBleScanRunning(false);
        this.isSocketEnabled = true;
    }

    /**
     * Tears down the current connection and reconnect tasks, then re-enables the socket for the
     * given MAC and tries once with the stored context.
     */
    public void changeSocket(String macAddr) {
        disableSocket();
        this.isSocketEnabled = true;
        mGatewayMac = macAddr;
        connectToGateway(mGatewayMac, SharedPrefManager.sharedManager().getPassword(), 1, this.context);
        Log.i(TAG, "Change socket for:" + macAddr);
    }




    /**
     * The flag is cleared first so that a reconnect task already running returns early; then
     * queued reconnect tasks are removed and the connection closed.
     */
    public void disableSocket() {
        this.isSocketEnabled = false;
        mGatewayMac = "";
        mConnectHandler.removeCallbacksAndMessages(null);
        disconnect();
        this.isHeartbeatLoopStarted = false;
        Log.i(TAG, "Disabling socket for:" + mGatewayMac);
    }

    /**
     * The MAC is cleared before disconnect, so the disconnected broadcast carries "". It does not
     * set isSocketEnabled, so the connect attempt proceeds only when the socket is already
     * enabled.
     */
    public void connectDefaultGateway() {
        Log.i(TAG, "connect Default");
        mGatewayMac = "";
        disconnect();
        if (isGatewayConfigured()) {
            Log.i(TAG, "connect Default true");
            connectToGateway(getDefaultGatewayMac(), SharedPrefManager.sharedManager().getPassword(), 1, this.context);
        }
    }

    /**
     * Compares against the current selection ignoring case, so "aa:bb" matches "AA:BB"; null never
     * matches.
     */
    public boolean isGatewayConnected(String macAddr) {
        Log.i(TAG, "is gateway connected:" + macAddr+" default is"+mGatewayMac);
        if(macAddr == null){
            return false;
        }
        return macAddr.equalsIgnoreCase(mGatewayMac);
    }

    /**
     * Stored per configuration uid; with no configuration loaded nothing is saved.
     */
    public void setBleModeOn(boolean ble) {
        if (ConfigurationManager.sharedInstance().configuration != null) {
            String key = "BLE_MODE_" + ConfigurationManager.sharedInstance().configuration.getUID();
            SharedPrefManager.sharedManager().setSharedData(key, ble);
        }
    }

    /**
     * Looks up the per-configuration key first, then the global "BLE_MODE" value, and returns
     * false when neither holds a value.
     */
    public boolean getBleMode() {
        String key = null;
        if (ConfigurationManager.sharedInstance().configuration != null) {
            key = "BLE_MODE_" + ConfigurationManager.sharedInstance().configuration.getUID();
            if (SharedPrefManager.sharedManager().contains(key)) {
                if (SharedPrefManager.sharedManager().getSharedDataBoolean(key) != null) {
                    return SharedPrefManager.sharedManager().getSharedDataBoolean(key);
                }
            }
        }
        if (SharedPrefManager.sharedManager().getSharedDataBoolean("BLE_MODE") != null) {
            return SharedPrefManager.sharedManager().getSharedDataBoolean("BLE_MODE");
        }
        return false;
    }


    /**
     * The new colour format is chosen from the group's non-deleted devices; the group id goes
     * under "gid".
     */
    public void sendGroupStripEffectDataWithAction(Group group, int idx, int length, int speed, int brightness, int Beat, List<Integer> ids, boolean isCustom) {
        sendStripEffectDataWithAction("GROUP_SET_STRIP_EFFECT", String.valueOf(group.getGroupID()), idx, length, speed, brightness, Beat, ids, BulbManager.sharedInstance().isNewStripEffectFormatSupported(group.nonDeletedDevices()), isCustom);
    }

    /**
     * The device id is also sent under "gid", and the format is chosen from this one device.
     */
    public void sendDeviceStripEffectDataWithAction(Device device, int idx, int length, int speed, int brightness, int Beat, List<Integer> ids, boolean isCustom) {
        sendStripEffectDataWithAction("DEVICE_SET_STRIP_EFFECT", String.valueOf(device.getDeviceID()), idx, length, speed, brightness, Beat, ids, BulbManager.sharedInstance().isNewStripEffectFormatSupported(device), isCustom);
    }



    /**
     * cmd 19. In the new format the colour indexes are sent as strings under color_index, e.g. [3,
     * 7] becomes ["3","7"]; otherwise they are mapped through SwatchManager to RGB colour strings
     * under led_colors. A null or empty list in the new format sends an empty array.
     */
    public void sendStripEffectDataWithAction(String action, String id, int idx, int length, int speed, int brightness, int Beat, List<Integer> ids, boolean isNewFormat, boolean isCustom) {

        Map<String, Object> payloadFields = new HashMap<String, Object>();

        try {
            payloadFields.put("action", action);

            JSONArray colors = new JSONArray();
            if (isNewFormat) {
                if (ids != null && ids.size() > 0) {
                    for (int color : ids) {
                        colors.put(String.valueOf(color));
                    }
                }
                payloadFields.put("color_index", colors);
            } else {
                List<VelnovexSDK.StripRGBColor> rgbColors = SwatchManager.sharedManager().getStripRgbColorListFromIndexes(ids);
                for (VelnovexSDK.StripRGBColor cl : rgbColors) {
                    colors.put(cl.getColorString());
                }
                payloadFields.put("led_colors", colors);
            }
            payloadFields.put("is_custom", (isCustom ? "1" : "0"));
            payloadFields.put("effect_id", String.valueOf(idx));
            payloadFields.put("speed_ms", String.valueOf(speed));
            payloadFields.put("color_segment_length", String.valueOf(length));
            payloadFields.put("beet_frequency", String.valueOf(Beat));
            payloadFields.put("gid", id);
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
        Log.e(TAG, "Error setting payload" + e.getMessage());
    }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 19);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }


    public void sendGroupBulbEffectDataWithAction(Group group, int idx) {
        sendBulbEffectDataWithAction("GROUP_SET_BULB_EFFECT", String.valueOf(group.getGroupID()), idx);
    }

    public void sendDeviceBulbEffectDataWithAction(Device dev, int idx) {
        sendBulbEffectDataWithAction("DEVICE_SET_BULB_EFFECT", String.valueOf(dev.getDeviceID()), idx);
    }

    /**
     * cmd 25; the id goes under "gid" whether it is a group or a device id.
     */
    public void sendBulbEffectDataWithAction(String action, String id, int idx) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", action);
            payloadFields.put("effect_id", String.valueOf(idx));
            payloadFields.put("gid", id);
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 25);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    public void sendGroupSpecialEffectDataWithAction(Group group, int idx, int speed, List<VelnovexSDK.StripRGBColor> rgbArray) {
        sendSpecialEffectDataWithAction("GROUP_SET_SPECIAL_EFFECT", String.valueOf(group.getGroupID()), idx, speed, rgbArray);
    }

    public void sendDeviceSpecialEffectDataWithAction(Device dev, int idx, int speed, List<VelnovexSDK.StripRGBColor> rgbArray) {
        sendSpecialEffectDataWithAction("DEVICE_SET_SPECIAL_EFFECT", String.valueOf(dev.getDeviceID()), idx, speed, rgbArray);
    }


    /**
     * cmd 22; a null colour list throws inside the try, so effect_id, speed, gid and networkKey
     * are then left out.
     */
    public void sendSpecialEffectDataWithAction(String action, String id, int idx, int speed, List<VelnovexSDK.StripRGBColor> rgbArray) {

        Map<String, Object> payloadFields = new HashMap<String, Object>();

        try {
            payloadFields.put("action", action);

            JSONArray colors = new JSONArray();
            for (VelnovexSDK.StripRGBColor color : rgbArray) {
                colors.put(color.getColorString());
            }
            payloadFields.put("led_colors", colors);
            payloadFields.put("effect_id", String.valueOf(idx));
            payloadFields.put("speed", String.valueOf(speed));
            payloadFields.put("gid", id);
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 22);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    public void sendDeviceCandleLightDataWithAction(Device dev, int idx, ILColor color) {
        sendCandleLightDataWithAction("DEVICE_SET_CANDLELIGHT_EFFECT", String.valueOf(dev.getDeviceID()), idx, color.getColorString());
    }

    public void sendGroupCandleLightDataWithAction(Group group, int idx, ILColor color) {
        sendCandleLightDataWithAction("GROUP_SET_CANDLELIGHT_EFFECT", String.valueOf(group.getGroupID()), idx, color.getColorString());
    }

    /**
     * Shares cmd 22 with the special-effect commands; only the action string tells them apart.
     */
    public void sendCandleLightDataWithAction(String action, String id, int idx, String color) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", action);


            payloadFields.put("color", ILColor.yellowColor().getColorString());
            payloadFields.put("effect_id", String.valueOf(idx));
            payloadFields.put("gid", id);
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 22);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 27; the scheduleId argument is sent as "actionIdx", and enable becomes "1" or "0".
     */
    public void sendEnableDisableSchedule(boolean isEnable, int scheduleId, int groupId) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", "TURN_SCHEDULE");
            payloadFields.put("gid", String.valueOf(groupId));

            payloadFields.put("actionIdx", String.valueOf(scheduleId));
            payloadFields.put("enable", (isEnable ? "1" : "0"));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 27);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 28; addRemove and the node id are stringified exactly as passed.
     */
    public void sendAddRemoveDevice(int deviceId, String macAddress, int groupId, int addRemove) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", "ADD_REMOVE_DEVICE");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("mac", macAddress);

            payloadFields.put("add", String.valueOf(addRemove));
            payloadFields.put("nodeId", String.valueOf(deviceId));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));

        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 28);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 37; each colour is sent as its colour string under led_colors.
     */
    public void addCustomColorForEffect(int groupId, List<VelnovexSDK.StripRGBColor> rgbArray) {

        Map<String, Object> payloadFields = new HashMap<String, Object>();

        try {
            payloadFields.put("action", "SET_CUSTOM_COLORS");
            payloadFields.put("gid", String.valueOf(groupId));
            JSONArray colors = new JSONArray();
            for (VelnovexSDK.StripRGBColor color : rgbArray) {
                colors.put(color.getColorString());
            }
            payloadFields.put("led_colors", colors);
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 37);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * cmd 38. Unlike most builders, effect_id, segment length, beat, preview time and speed go in
     * as JSON numbers. led_color_count needs a non-null list, otherwise the catch leaves out every
     * later field.
     */
    public void checkEffectPreview(int groupId, boolean isNewFormat, int effectId, double speedMs, int segmentLength, int previewTime, int beatFrequency, List<Integer> rgbIndexes) {
        Map<String, Object> payloadFields = new HashMap<String, Object>();

        try {
            payloadFields.put("action", "PREVIEW_COLOR_OR_EFFECT");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("effect_id", effectId);
            payloadFields.put("color_segment_length", segmentLength);
            payloadFields.put("beet_frequency", beatFrequency);
            payloadFields.put("preview_time", previewTime);
            payloadFields.put("speed_ms", speedMs);
            payloadFields.put("led_color_count", rgbIndexes.size());

            JSONArray colors = new JSONArray();
            if (isNewFormat) {
                for (Integer index : rgbIndexes) {
                    colors.put(String.valueOf(index));
                }
                payloadFields.put("color_index", colors);
            } else {
                List<VelnovexSDK.StripRGBColor> rgbArray = SwatchManager.sharedManager().getStripRgbColorListFromIndexes(rgbIndexes);
                for (VelnovexSDK.StripRGBColor color : rgbArray) {
                    colors.put(color.getColorString());
                }
                payloadFields.put("led_colors", colors);
            }
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 38);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * Also cmd 38, with effect_id 0; the float brightness is sent as its string form, e.g. 0.75f
     * becomes "0.75".
     */
    public void checkColorPreview(int groupId, ILColor color, float finalBrightness, int previewTime) {
        Map<String, Object> payloadFields = new HashMap<String, Object>();

        try {
            payloadFields.put("action", "PREVIEW_COLOR_OR_EFFECT");
            payloadFields.put("gid", String.valueOf(groupId));
            payloadFields.put("effect_id", 0);
            payloadFields.put("color", color.getColorString());
            payloadFields.put("brightness", String.valueOf(finalBrightness));
            payloadFields.put("preview_time", previewTime);

            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", 38);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

    /**
     * For each gateway device, a non-empty UID and a name that does not contain its group's name
     * mark the name as a BSP number. E.g. a gateway named "53" in a group named "Gateway" gives 53
     * > 51, so true; a non-numeric name is skipped and the search continues.
     */
    public boolean isSocketColorCommandSupportedInThisBsp() {
        if (ConfigurationManager.sharedInstance().configuration == null) return false;
        for (Group group : ConfigurationManager.sharedInstance().configuration.groups) {
            for (Device dev : group.devices)
                if (dev.isGateway()) {
                    boolean isNewUid = !TextUtils.isEmpty(dev.getUID()) && !dev.getName().contains(group.getName());
                    int bspVersion = 0;
                    if (isNewUid) {
                        try {
                            bspVersion = Integer.parseInt(dev.getName());
                        } catch (Exception e) {
                            isNewUid = false;
                        }
                    }
                    if (isNewUid && bspVersion > 51) {
                        return true;
                    }
                }
        }
        return false;
    }

    /**
     * Returns the first gateway whose name parses as a BSP number under the same rule as the
     * colour check, or 0 when none does.
     */
    public int getBspVersion() {
        if (ConfigurationManager.sharedInstance().configuration == null) return 0;
        for (Group group : ConfigurationManager.sharedInstance().configuration.groups) {
            for (Device dev : group.devices)
                if (dev.isGateway()) {
                    boolean isNewUid = !TextUtils.isEmpty(dev.getUID()) && !dev.getName().contains(group.getName());
                    int bspVersion = 0;
                    if (isNewUid) {
                        try {
                            bspVersion = Integer.parseInt(dev.getName());
                        } catch (Exception e) {
                            isNewUid = false;
                        }
                    }
                    if (isNewUid) {
                        return bspVersion;
                    }
                }
        }
        return 0;
    }

    /**
     * Every feature gate compares with getBspVersion, which is 0 when no version is known, so all
     * gates are false then; e.g. version 51 passes this check and the multi-year check but not the
     * gates that need more than 51 or 52.
     */
    public boolean isNewStripColorFeatureSupportedInThisBsp() {
        return getBspVersion() > 50;
    }

    public boolean isNewStripEffectCustomColorFeatureSupportedInThisBsp() {
        return getBspVersion() > 52;
    }


    public boolean isMultiYearFeatureSupportedInThisBsp() {
        return getBspVersion() > 50;
    }

    public boolean isNewSmartPlugScheduleFeatureSupportedInThisBsp() {
        return getBspVersion() > 49;
    }

    public boolean isNewAstroFeatureSupportedInThisBsp() {
        return getBspVersion() > 51;
    }

    public boolean isStreetLightCommandSupportedInThisBsp() {
        return getBspVersion() > 52;
    }

    /**
     * The command number comes from the caller; the id is sent under "gid" and the int brightness
     * as a string.
     */
    public void writeColorMessageWithCmd(int cmd, String action, int id, String colorString, int brightness) {

        Map<String, String> payloadFields = new HashMap<String, String>();

        try {
            payloadFields.put("action", action);
            payloadFields.put("gid", String.valueOf(id));
            payloadFields.put("networkKey", String.valueOf(VelnovexSDK.sharedManager().getNetworkKey()));
            payloadFields.put("color", colorString);
            payloadFields.put("brightness", String.valueOf(brightness));
        } catch (Exception e) {
            Log.e(TAG, "Error setting payload" + e.getMessage());
        }

        JSONObject payload = new JSONObject(payloadFields);

        Map<String, Object> baseFields = new HashMap<String, Object>();
        baseFields.put("type", 1);
        baseFields.put("cmd", cmd);
        baseFields.put("payload", payload);
        JSONObject msg = new JSONObject(baseFields);

        JSONArray msgArray = new JSONArray();
        msgArray.put(msg);
        String outMsg = "#" + msgArray.toString() + "#";
        Log.d(TAG, "-->> Sending msg:  " + outMsg);
        sendMessasgeToGateway(outMsg);
    }

}
