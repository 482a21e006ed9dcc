/*
 * Turns each manager call into one REST request to the cloud backend, and the reply into a model
 * or raw JSON for the callback. The public methods build a path with path() and a body with json()
 * or a model's server representation, then hand both to send(). send() checks that a backend
 * address is known, sends through ServiceAgentBase's sendJsonRequest() and applies a Parse to the
 * reply before calling back. Sign-in bypasses send(): requestToken() fetches the token on a worker
 * thread and keeps it in currentToken and in the preferences. initialize(Context) must run first;
 * until then settings is null, only system properties can supply the address, and no stored token
 * is loaded.
 */
package com.velnovex.data.serviceagents;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.BspMetaData;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILAssetDescriptor;
import com.velnovex.data.models.ILAssetTokens;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetails;
import com.velnovex.data.models.Preset;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.models.Session;
import com.velnovex.data.models.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sdf.danielsz.OAuth2Client;
import org.sdf.danielsz.Token;

/**
 * The app's client of the cloud backend. Every call goes through ServiceAgentBase (Volley, OAuth
 * header, token refresh) except the token requests themselves, which OAuth2Client makes.
 *
 * The backend's address is a setting, read by initialize() and by changeBackendTo...() (and again by
 * a request while it is still unset): the string "base_url" (or "dev_base_url" for the development
 * backend, falling back to "base_url") in the SharedPreferences file "backend", or else the system
 * property "velnovex.base_url" / "velnovex.dev_base_url". The signed-in token is kept in the same
 * preferences file.
 */
public class velnovexServiceAgent extends ServiceAgentBase implements IServiceAccount, IServiceConfiguration, IServiceSession {

    public static final String SETTINGS_FILE = "backend";
    public static final String KEY_BASE_URL = "base_url";
    public static final String KEY_DEV_BASE_URL = "dev_base_url";
    private static final String KEY_TOKEN = "oauth_token";

    private static velnovexServiceAgent instance;

    /**
     * Token results are posted here so their callbacks run on the main thread, like Volley's.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences settings;
    /**
     * Only decides which key backendUrl() prefers; switching backends leaves the stored token in
     * place.
     */
    private String currentBackEnd = "prod_backend";

    /** Turns a parsed response into what the manager reads. */
    private interface Parse {
        /**
         * Anything thrown here turns into an "Invalid response" failure in send().
         */
        Object from(Object response) throws Exception;
    }

    public static synchronized velnovexServiceAgent sharedInstance() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (instance == null) instance = new velnovexServiceAgent();
        return instance;
    }

    public void initialize(Context context) {
        settings = context.getApplicationContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        // Settings are opened before the base-class initialize() so that backendUrl() can read
        // them; the address passed may be null when neither the preferences nor a system property
        // hold one, and hasBackend() reads the setting again on the next request.
        initialize(context, backendUrl(), "velnovex-android", null, "velnovex");
        // Restores the token saved by storeCredential(), so a restarted app can call
        // reestablishOAuthSession() without signing in again.
        currentToken = loadToken();
    }

    public void changeBackendToDev() {
        currentBackEnd = "dev_backend";
        // Re-reads the address at once; when no development address is set, this falls back to the
        // production one.
        baseUrl = backendUrl();
    }

    public void changeBackendToProduction() {
        currentBackEnd = "prod_backend";
        baseUrl = backendUrl();
    }

    public String getCurrentBackEnd() {
        return currentBackEnd;
    }

    public String getAppDocumentsDir() {
        return context != null ? context.getFilesDir().getAbsolutePath() : null;
    }

    private String backendUrl() {
        // Example: with "dev_backend" selected and only "base_url" stored, dev is null and the
        // production address is used; with "prod_backend" the development key is never read.
        String dev = "dev_backend".equals(currentBackEnd) ? setting(KEY_DEV_BASE_URL) : null;
        return dev != null ? dev : setting(KEY_BASE_URL);
    }

    /** The setting is read again when it was not there yet; false (and the callback told) when it still isn't. */
    private boolean hasBackend(ServiceAgentCallback callback) {
        if (baseUrl == null) baseUrl = backendUrl();
        if (baseUrl != null) return true;
        // Reports through the callback instead of throwing, so callers just return when this is
        // false.
        if (callback != null) callback.onFailure(new UnknownHostException("The backend address setting \"" + KEY_BASE_URL + "\" is not set"));
        return false;
    }

    private String setting(String key) {
        String value = settings != null ? settings.getString(key, null) : null;
        // A stored preference always overrides the system property, including one written while
        // the app runs, because preferences are read on every call.
        return value != null ? value : System.getProperty("velnovex." + key);
    }

    /* ---------------------------------------------------------------- token storage */

    @Override
    protected void storeCredential(Token token, String oauthClientName) {
        // Before initialize() there is nowhere to save to, so the token is not persisted.
        if (settings == null) return;
        try {
            // The refresh token and expiry are stored beside the access token so loadToken() can
            // rebuild a Token that still carries them.
            JSONObject json = new JSONObject()
                    .put("access", token.getAccessToken())
                    .put("refresh", token.getRefreshToken())
                    .put("expiresAt", token.getExpiresAt())
                    .put("client", oauthClientName);
            settings.edit().putString(KEY_TOKEN, json.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    private Token loadToken() {
        try {
            // A stored value that is not a JSON object with an "access" entry makes this return
            // null, which leaves currentToken unset, so reestablishOAuthSession() fails at once.
            JSONObject json = new JSONObject(settings.getString(KEY_TOKEN, ""));
            // A missing refresh token becomes null, and a missing expiry becomes 0.
            return new Token(json.getString("access"), json.optString("refresh", null), json.optLong("expiresAt"));
        } catch (JSONException e) {
            return null;
        }
    }

    private void clearCredential() {
        // Clears the token in memory and in storage together, so a restart cannot bring back a
        // closed session.
        currentToken = null;
        if (settings != null) settings.edit().remove(KEY_TOKEN).apply();
    }

    /* ---------------------------------------------------------------- request helpers */

    private void send(int method, String path, Object body, final Parse parse, final ServiceAgentCallback callback) {
        // Stops before any network work when no address is known; the callback has already been
        // told.
        if (!hasBackend(callback)) return;
        sendJsonRequest(method, path, null, body, "", true, true, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                // A null callback still lets the request run; only the result is discarded.
                if (callback == null) return;
                Object result;
                try {
                    // Without a Parse, the callback receives the reply exactly as ServiceAgentBase
                    // delivers it.
                    result = parse != null ? parse.from(response) : response;
                } catch (Exception e) {
                    // A reply of the wrong shape, for example a JSONArray where a Parse casts to
                    // JSONObject, arrives here as a failure instead of an exception on the main
                    // thread.
                    callback.onFailure(new Exception("Invalid response", e));
                    return;
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception ex) {
                if (callback != null) callback.onFailure(ex);
            }
        });
    }

    private void get(String path, Parse parse, ServiceAgentCallback callback) {
        // GET requests never carry a body.
        send(Method.GET, path, null, parse, callback);
    }

    /** Joins the segments into a path, each one encoded; a segment may itself hold slashes. */
    private static String path(Object... segments) {
        // Example: path("accounts/me/mobile-devices", "a b") gives
        // "/accounts/me/mobile-devices/a%20b". Segments are split on slashes and empty parts are
        // skipped. Each part is form-encoded, then "+" is turned back into %20 so spaces suit a
        // URL path; a literal "+" has already become %2B and stays that way.
        StringBuilder sb = new StringBuilder();
        for (Object segment : segments) {
            for (String part : String.valueOf(segment).split("/")) {
                if (part.isEmpty()) continue;
                try {
                    sb.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
                } catch (IOException e) {
                    // UnsupportedEncodingException, an IOException, cannot arise here because
                    // every Java runtime supports UTF-8.
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Takes alternating keys and values, for example json("email", e, "url", u). Keys must
            // be Strings, and a null value leaves its key out. A NaN or infinite double makes
            // put() throw, which surfaces as IllegalArgumentException.
            for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONArray ints(int[] values) {
        JSONArray array = new JSONArray();
        // A null array becomes an empty JSON array rather than an error.
        if (values != null) for (int value : values) array.put(value);
        return array;
    }

    /**
     * Shared converters from a JSON object reply to each model; a reply that is not a JSONObject
     * fails the cast and becomes an "Invalid response" failure.
     */
    private static final Parse ACCOUNT = r -> Account.objectWithJSON((JSONObject) r);
    private static final Parse CONFIGURATION = r -> Configuration.objectWithJSON((JSONObject) r);
    private static final Parse GROUP = r -> Group.objectWithJSON((JSONObject) r);
    private static final Parse DEVICE = r -> Device.objectWithJSON((JSONObject) r);
    private static final Parse BEHAVIOR = r -> DeviceBehavior.objectWithJSON((JSONObject) r);
    private static final Parse SCHEDULE = r -> ScheduleItem.objectWithJSON((JSONObject) r);
    private static final Parse FAVORITE = r -> ILFavorite.objectWithJSON((JSONObject) r);

    /** After a change that the manager answers with the whole configuration, fetch it. */
    private ServiceAgentCallback thenConfiguration(final String configUid, final ServiceAgentCallback callback) {
        return new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                getConfigurationByUID(configUid, callback);
            }

            @Override
            public void onFailure(Exception ex) {
                if (callback != null) callback.onFailure(ex);
            }
        };
    }

    /* ---------------------------------------------------------------- sessions */

    @Override
    public void createOAuthSession(String username, String password, ServiceAgentCallback callback) {
        if (!hasBackend(callback)) return;
        // The token request goes to baseUrl with the client key pair held by ServiceAgentBase; the
        // username is kept for the Session handed back.
        requestToken(new OAuth2Client(username, password, null, null, oauthKeyID, oauthKeySecret, baseUrl), username, callback);
    }

    @Override
    public void createOAuthSessionWithExternalProvider(String externalProvider, String externalToken, ServiceAgentCallback callback) {
        if (!hasBackend(callback)) return;
        // No username or password is sent; the provider name and its token take their place, and
        // the resulting Session has a null username.
        requestToken(new OAuth2Client(null, null, externalProvider, externalToken, oauthKeyID, oauthKeySecret, baseUrl), null, callback);
    }

    /** Runs the blocking token request on a worker thread and reports on the main thread. */
    private void requestToken(final OAuth2Client client, final String username, final ServiceAgentCallback callback) {
        // Fails at once with a NetworkError, without starting a thread, when checkReachability()
        // says no.
        if (!checkReachability()) {
            if (callback != null) callback.onFailure(new NetworkError());
            return;
        }
        new Thread(() -> {
            Token token = null;
            VolleyError error = null;
            try {
                token = client.getAccessToken();
            } catch (HttpResponseException e) {
                // An HTTP status below 500, for example 400 or 401 for a wrong password, counts as
                // an authentication failure; a 5xx status becomes a plain VolleyError.
                error = e.getStatusCode() < 500 ? new AuthFailureError(e.getMessage()) : new VolleyError(e.getMessage());
            } catch (IOException e) {
                // Any other I/O problem, such as a timeout, is reported as a network error.
                error = new NetworkError(e);
            }
            // Copied into final variables so the main-thread runnable can read them.
            final Token result = token;
            final VolleyError failure = error;
            mainHandler.post(() -> {
                if (result == null) {
                    // Every failure, including a missing token, goes through
                    // callbackOnFailureOrShowError() with the error captured above.
                    callbackOnFailureOrShowError("createOAuthSession", callback, failure, "");
                    return;
                }
                // The token is set in memory before it is stored and before the callback runs, so
                // a request made from onSuccess is already authorised.
                currentToken = result;
                storeCredential(result, oauthClientName);
                Session session = new Session();
                session.sessionType = Session.SessionType.OAUTH2;
                session.username = username;
                if (callback != null) callback.onSuccess(session);
            });
        }, "oauth-token").start();
    }

    /** Checks the stored token with the server; ServiceAgentBase refreshes it first if it expired. */
    @Override
    public void reestablishOAuthSession(ServiceAgentCallback callback) {
        // Without a token, for example when loadToken() found nothing, this fails at once instead
        // of contacting the server.
        if (currentToken == null) {
            if (callback != null) callback.onFailure(new Exception("No stored credentials"));
            return;
        }
        get("/sessions/current", r -> {
            // The Session is built from the server's reply, not from local data.
            Session session = new Session();
            session.updateWithJSON((JSONObject) r);
            return session;
        }, callback);
    }

    /** Revokes the token on the server; the local token is dropped whatever the outcome. */
    @Override
    public void closeOAuthSession(final ServiceAgentCallback callback) {
        if (currentToken == null) {
            // There is nothing to revoke, so this succeeds at once with a null result.
            clearCredential();
            if (callback != null) callback.onSuccess(null);
            return;
        }
        send(Method.DELETE, "/sessions/current", null, null, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                clearCredential();
                if (callback != null) callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception ex) {
                clearCredential();
                if (callback != null) callback.onFailure(ex);
            }
        });
    }

    @Override
    public void resetPassword(String emailAddress, ServiceAgentCallback callback) {
        send(Method.POST, "/accounts/password-reset", json("email", emailAddress), null, callback);
    }

    /* ---------------------------------------------------------------- accounts and networks */

    @Override
    public void getAccountByUID(String uid, ServiceAgentCallback callback) {
        get(path("accounts", uid), ACCOUNT, callback);
    }

    @Override
    public void getCurrentAccount(ServiceAgentCallback callback) {
        get("/accounts/me", ACCOUNT, callback);
    }

    @Override
    public void createAccount(Account account, ServiceAgentCallback callback) {
        // Accounts from an external provider use their own representation; all others carry the
        // password in the body.
        Object body = account.isExternalProvider() ? account.jsonExternalProviderRepresentation()
                : account.jsonCreateAccountRepresentation(account.password);
        send(Method.POST, "/accounts", body, ACCOUNT, callback);
    }

    @Override
    public void deleteAccountByUID(String uid, String password, String url, ServiceAgentCallback callback) {
        // The password and url travel in the body of the DELETE request.
        send(Method.DELETE, path("accounts", uid), json("password", password, "url", url), null, callback);
    }

    /** Hands the callback {"exists": true|false}. */
    @Override
    public void checkIfAcountExists(String emailAddress, ServiceAgentCallback callback) {
        get("/accounts/exists?email=" + Uri.encode(emailAddress), null, callback);
    }

    @Override
    public void deleteMobileDevice(String uid, ServiceAgentCallback callback) {
        // The fixed prefix contains slashes, which path() splits into separate encoded segments.
        send(Method.DELETE, path("accounts/me/mobile-devices", uid), null, null, callback);
    }

    /** The network calls hand the callback the account JSON, which AccountManager merges. */
    @Override
    public void addNetwork(String networkName, String description, ServiceAgentCallback callback) {
        send(Method.POST, "/networks", json("name", networkName, "description", description), null, callback);
    }

    @Override
    public void renameNetwork(String networkUidEx, String networkName, String id, ServiceAgentCallback callback) {
        // Only the new name is sent; the path names the network through networkUidEx.
        send(Method.PUT, path("networks", networkUidEx), json("name", networkName), null, callback);
    }

    @Override
    public void deleteNetwork(String networkUidEx, ServiceAgentCallback callback) {
        send(Method.DELETE, path("networks", networkUidEx), null, null, callback);
    }

    /** SelectNetworkFragment passes the invitee's name as networkName and the configuration UID as userName. */
    @Override
    public void inviteUser(String email, String networkName, String userName, Uri photoUrl, int rpLevel, int shareType, ServiceAgentCallback callback) {
        // A null photoUrl leaves "photoUrl" out of the body, because json() drops null values.
        send(Method.POST, "/invitations", json("email", email, "shareeName", networkName, "configurationUid", userName,
                "photoUrl", photoUrl != null ? photoUrl.toString() : null, "privilegeType", rpLevel, "shareType", shareType), null, callback);
    }

    @Override
    public void acceptInvitation(String uid, String accountId, String accountName, ServiceAgentCallback callback) {
        // Example: uid "i7" posts to /invitations/i7/accept.
        send(Method.POST, path("invitations", uid, "accept"), json("accountId", accountId, "accountName", accountName), null, callback);
    }

    /** JSONArray of the invitations sent to this account. */
    @Override
    public void getReceivedInvitations(ServiceAgentCallback callback) {
        get("/invitations/received", null, callback);
    }

    /** JSONArray of the accepted shares of the current configuration. */
    @Override
    public void getSharedConfigurations(ServiceAgentCallback callback) {
        get(path("configurations", ConfigurationManager.currentConfigUid, "shares"), null, callback);
    }

    /** JSONArray of the pending invitations to the current configuration. */
    @Override
    public void getUnAcceptedSharedConfigurations(ServiceAgentCallback callback) {
        get(path("configurations", ConfigurationManager.currentConfigUid, "invitations"), null, callback);
    }

    /** Access level 3 marks a pending invitation; any other level an accepted share. */
    @Override
    public void deleteSharedConfigurations(int type, String uid, ServiceAgentCallback callback) {
        // Example: type 3 with uid "x" deletes /invitations/x; type 1 deletes /networks/x.
        send(Method.DELETE, path(type == 3 ? "invitations" : "networks", uid), null, null, callback);
    }

    @Override
    public void changePermission(String uid, int rpLevel, ServiceAgentCallback callback) {
        // A share is addressed like a network, so changing its level is a PUT on /networks/{uid}.
        send(Method.PUT, path("networks", uid), json("privilegeType", rpLevel), null, callback);
    }

    @Override
    public void renameUser(String sharedUserId, String userName, ServiceAgentCallback callback) {
        send(Method.PUT, path("networks", sharedUserId), json("otherName", userName), null, callback);
    }

    /* ---------------------------------------------------------------- configurations */

    @Override
    public void getConfigurationByUID(String configUid, ServiceAgentCallback callback) {
        get(path("configurations", configUid), CONFIGURATION, callback);
    }

    @Override
    public void updateConfigurationLatLng(Configuration configuration, double latitude, double longitude, ServiceAgentCallback callback) {
        // The reply is the updated Configuration, so the caller can replace its copy in one step.
        send(Method.PUT, path("configurations", configuration.getUID()), json("latitude", latitude, "longitude", longitude), CONFIGURATION, callback);
    }

    @Override
    public void enableDisableConfigurationDevices(Configuration configuration, int[] deviceIds, boolean forGroups, ServiceAgentCallback callback) {
        // Example: deviceIds {3, 5} with forGroups true send {"deviceIds":[3,5],"forGroups":true}.
        send(Method.PUT, path("configurations", configuration.getUID(), "enabled-devices"),
                json("deviceIds", ints(deviceIds), "forGroups", forGroups), CONFIGURATION, callback);
    }

    @Override
    public void updateEffectCustomColors(String configUid, List<CustomEffectColor> colors, ServiceAgentCallback callback) {
        JSONArray array = new JSONArray();
        // An empty list sends an empty array under "configurationEffectColors".
        for (CustomEffectColor color : colors) array.put(color.jsonRepresentation());
        send(Method.PUT, path("configurations", configUid), json("configurationEffectColors", array), CONFIGURATION, callback);
    }

    /** ArrayList of State. */
    @Override
    public void getConfigurationStatesByUID(String configUid, ServiceAgentCallback callback) {
        get(path("configurations", configUid, "states"), r -> {
            JSONArray array = (JSONArray) r;
            ArrayList<State> states = new ArrayList<>();
            // Expects a JSON array reply; an object reply fails the cast and reaches the callback
            // as an invalid response.
            for (int i = 0; i < array.length(); i++) states.add(State.objectWithJSON(array.getJSONObject(i)));
            return states;
        }, callback);
    }

    @Override
    public void updateStates(JSONArray states, ServiceAgentCallback callback) {
        // The array itself is the request body, with no wrapping object.
        send(Method.PUT, "/states", states, null, callback);
    }

    @Override
    public void sendHearBeat(String configUid, ServiceAgentCallback callback) {
        // The POST carries an empty JSON object; the configuration UID in the path is all the
        // server receives.
        send(Method.POST, path("configurations", configUid, "heartbeat"), new JSONObject(), null, callback);
    }

    /** Hands the callback {"lastHeartbeat": "yyyy-MM-ddTHH:mm:ssZ"} once a heartbeat was sent. */
    public void getGatewayStatus(String configUid, ServiceAgentCallback callback) {
        get(path("configurations", configUid, "gateway-status"), null, callback);
    }

    /* ---------------------------------------------------------------- groups and devices */

    @Override
    public void createGroup(Group group, ServiceAgentCallback callback) {
        // New groups are posted under their configuration; later changes address the group by its
        // own UID.
        send(Method.POST, path("configurations", group.getConfigurationUID(), "groups"), group.jsonServerRepresentation(), GROUP, callback);
    }

    @Override
    public void updateGroup(Group group, ServiceAgentCallback callback) {
        send(Method.PUT, path("groups", group.getUID()), group.jsonServerRepresentation(), GROUP, callback);
    }

    @Override
    public void deleteGroupByUID(String groupUid, ServiceAgentCallback callback) {
        send(Method.DELETE, path("groups", groupUid), null, null, callback);
    }

    @Override
    public void enableDisableGroupDevices(Group group, int[] deviceIds, boolean forGroups, ServiceAgentCallback callback) {
        send(Method.PUT, path("groups", group.getUID(), "enabled-devices"),
                json("deviceIds", ints(deviceIds), "forGroups", forGroups), GROUP, callback);
    }

    @Override
    public void createVirtualGroup(Group group, ServiceAgentCallback callback) {
        String configUid = group.getConfigurationUID();
        // The callback receives the refreshed Configuration fetched by thenConfiguration() after
        // the create succeeds; a failure of either request reaches the callback.
        send(Method.POST, path("configurations", configUid, "virtual-groups"), group.jsonServerRepresentation(), null,
                thenConfiguration(configUid, callback));
    }

    @Override
    public void updateVirtualGroup(Group group, ServiceAgentCallback callback) {
        send(Method.PUT, path("virtual-groups", group.getUID()), group.jsonServerRepresentation(), null,
                thenConfiguration(group.getConfigurationUID(), callback));
    }

    @Override
    public void deleteVirtualGroupByUID(String groupUid, ServiceAgentCallback callback) {
        // Unlike create and update, deletion hands back the raw reply without fetching the
        // configuration again.
        send(Method.DELETE, path("virtual-groups", groupUid), null, null, callback);
    }

    @Override
    public void createDevice(Device device, ServiceAgentCallback callback) {
        // Devices are created under their group, so getGroupUID() must already hold that group's
        // server UID.
        send(Method.POST, path("groups", device.getGroupUID(), "devices"), device.jsonServerRepresentation(), DEVICE, callback);
    }

    @Override
    public void updateDevice(Device device, ServiceAgentCallback callback) {
        send(Method.PUT, path("devices", device.getUID()), device.jsonServerRepresentation(), DEVICE, callback);
    }

    @Override
    public void deleteDeviceByUID(String deviceUid, ServiceAgentCallback callback) {
        send(Method.DELETE, path("devices", deviceUid), null, null, callback);
    }

    @Override
    public void moveDeviceWithUID(String deviceUid, String targetGroupUid, ServiceAgentCallback callback) {
        // Moving is a PUT on the device's group link, and the reply is the moved Device.
        send(Method.PUT, path("devices", deviceUid, "group"), json("groupUid", targetGroupUid), DEVICE, callback);
    }

    @Override
    public void createDeviceBehavior(DeviceBehavior behavior, ServiceAgentCallback callback) {
        // Behaviors belong to their device, and getDeviceUID() names that device in the path.
        send(Method.POST, path("devices", behavior.getDeviceUID(), "behaviors"), behavior.jsonServerRepresentation(), BEHAVIOR, callback);
    }

    @Override
    public void updateDeviceBehavior(DeviceBehavior behavior, ServiceAgentCallback callback) {
        send(Method.PUT, path("behaviors", behavior.getUID()), behavior.jsonServerRepresentation(), BEHAVIOR, callback);
    }

    @Override
    public void deleteDeviceBehaviorByUID(String behaviorUid, ServiceAgentCallback callback) {
        send(Method.DELETE, path("behaviors", behaviorUid), null, null, callback);
    }

    /* ---------------------------------------------------------------- schedules and favourites */

    /** Schedules carry no configuration UID; they go to the current configuration. */
    @Override
    public void createScheduleItem(ScheduleItem item, ServiceAgentCallback callback) {
        send(Method.POST, path("configurations", ConfigurationManager.currentConfigUid, "schedules"), item.jsonServerRepresentation(), SCHEDULE, callback);
    }

    @Override
    public void updateScheduleItem(ScheduleItem item, ServiceAgentCallback callback) {
        send(Method.PUT, path("schedules", item.getUID()), item.jsonServerRepresentation(), SCHEDULE, callback);
    }

    @Override
    public void deleteScheduleItemByUID(String itemUid, ServiceAgentCallback callback) {
        send(Method.DELETE, path("schedules", itemUid), null, null, callback);
    }

    @Override
    public void createFavorite(ILFavorite favorite, ServiceAgentCallback callback) {
        // Favorites are created under their own configuration, unlike schedules.
        send(Method.POST, path("configurations", favorite.getConfigurationUID(), "favorites"), favorite.jsonServerRepresentation(), FAVORITE, callback);
    }

    @Override
    public void updateFavorite(ILFavorite favorite, ServiceAgentCallback callback) {
        send(Method.PUT, path("favorites", favorite.getUID()), favorite.jsonServerRepresentation(), FAVORITE, callback);
    }

    @Override
    public void deleteFavoriteByUID(String favoriteUid, ServiceAgentCallback callback) {
        send(Method.DELETE, path("favorites", favoriteUid), null, null, callback);
    }

    @Override
    public void createFavoriteDetails(ILFavoriteDetails details, ServiceAgentCallback callback) {
        // Posts the local representation rather than a server one, and hands back a fresh
        // ILFavoriteDetails read from the reply.
        send(Method.POST, path("favorites", details.getFavoriteUID(), "details"), details.jsonRepresentation(), r -> {
            ILFavoriteDetails result = new ILFavoriteDetails();
            result.updateWithJSON((JSONObject) r);
            return result;
        }, callback);
    }

    /* ---------------------------------------------------------------- subscriptions and IFTTT (raw JSON) */

    @Override
    public void verifyGoogleSubscriptionReceipt(String configUid, String token, ServiceAgentCallback callback) {
        // The store's purchase token is sent as "receipt", with store "google".
        send(Method.POST, path("configurations", configUid, "subscription"), json("store", "google", "receipt", token), null, callback);
    }

    @Override
    public void getExistingSubscriptionPlans(ServiceAgentCallback callback) {
        get("/subscriptions/plans", null, callback);
    }

    @Override
    public void fetchSubscriptionDetails(String configUid, ServiceAgentCallback callback) {
        get(path("configurations", configUid, "subscription"), null, callback);
    }

    @Override
    public void updateIftttLinkedEmail(String email, ServiceAgentCallback callback) {
        send(Method.PUT, "/accounts/me/ifttt", json("email", email), null, callback);
    }

    public void getIftttCategories(ServiceAgentCallback callback) {
        get("/ifttt/categories", null, callback);
    }

    /**
     * Example: categoryId "c 1" gives /ifttt/categories/c%201/services.
     */
    public void getIftttServices(String categoryId, ServiceAgentCallback callback) {
        get(path("ifttt/categories", categoryId, "services"), null, callback);
    }

    public void getIftttApplets(String serviceId, ServiceAgentCallback callback) {
        get(path("ifttt/services", serviceId, "applets"), null, callback);
    }

    public void enableIftttApplet(String appletId, ServiceAgentCallback callback) {
        // Both toggles post an empty object; the path alone decides between enabling and
        // disabling.
        send(Method.POST, path("ifttt/applets", appletId, "enable"), new JSONObject(), null, callback);
    }

    public void disableIftttApplet(String appletId, ServiceAgentCallback callback) {
        send(Method.POST, path("ifttt/applets", appletId, "disable"), new JSONObject(), null, callback);
    }

    /* ---------------------------------------------------------------- effects and presets */

    /** List of Effect. */
    public void getEffectsFromServer(ServiceAgentCallback callback) {
        get("/effects", r -> {
            // Each entry becomes a new Effect filled by updateWithJSON(), so reading the list
            // leaves existing models untouched.
            JSONArray array = (JSONArray) r;
            List<Effect> effects = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Effect effect = new Effect();
                effect.updateWithJSON(array.getJSONObject(i));
                effects.add(effect);
            }
            return effects;
        }, callback);
    }

    /** List of Preset. */
    public void getPresetsFromServer(ServiceAgentCallback callback) {
        get("/presets", r -> {
            JSONArray array = (JSONArray) r;
            List<Preset> presets = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Preset preset = new Preset();
                preset.updateWithJSON(array.getJSONObject(i));
                presets.add(preset);
            }
            return presets;
        }, callback);
    }

    /* ---------------------------------------------------------------- configuration message queue */

    public void sendConfigurationQueueMessageWithConfigurationID(String configUid, JSONObject message, ServiceAgentCallback callback) {
        // The message is posted as given to the configuration's queue.
        send(Method.POST, path("queues", configUid, "messages"), message, null, callback);
    }

    /** Hands the callback {"queueUrl": ..., "messages": [...]}. */
    public void getConfigurationQueue(String configUid, ServiceAgentCallback callback) {
        get(path("queues", configUid), null, callback);
    }

    public void acknowledgeSqsMessage(String configUid, String receiptHandle, ServiceAgentCallback callback) {
        // receiptHandle goes through path() like any other segment, so it is percent-encoded; for
        // example, a space becomes %20.
        send(Method.DELETE, path("queues", configUid, "messages", receiptHandle), null, null, callback);
    }

    /* ---------------------------------------------------------------- assets, firmware and gateway BSP */

    public void getAssetTokens(ServiceAgentCallback callback) {
        get("/assets/tokens", r -> {
            ILAssetTokens tokens = new ILAssetTokens();
            tokens.updateWithJSON((JSONObject) r);
            return tokens;
        }, callback);
    }

    /** List of ILAssetDescriptor. */
    public void getAllFirmwareDetails(ServiceAgentCallback callback) {
        get("/assets/firmware", r -> {
            JSONArray array = (JSONArray) r;
            List<ILAssetDescriptor> descriptors = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                ILAssetDescriptor descriptor = new ILAssetDescriptor();
                // Firmware entries are read with updateWithJSONFromServer() rather than
                // updateWithJSON().
                descriptor.updateWithJSONFromServer(array.getJSONObject(i));
                descriptors.add(descriptor);
            }
            return descriptors;
        }, callback);
    }

    /**
     * Downloads every file of the given assets from /files/{bucket}/{location} into the
     * descriptors, reporting each file to onProgress, then hands the descriptors to onSuccess.
     */
    public void getFirmwareWithAccessTokens(ILAssetTokens tokens, List<ILAssetDescriptor> assets, ServiceAgentProgressCallback callback) {
        // Each entry is {descriptor, kind, location}; kind is the position in the locations array
        // below and tells downloadAssetFile() which setter receives the bytes.
        List<Object[]> files = new ArrayList<>();
        for (ILAssetDescriptor asset : assets) {
            // This order fixes the kind numbers: 0 is the main file, 1 the preload file, 2 the
            // bootloader and 3 the preload bootloader.
            String[] locations = {asset.getFileLocation(), asset.getPreloadFileLocation(),
                    asset.getBootloaderFileLocation(), asset.getPreloadBootLoaderFileLocation()};
            for (int kind = 0; kind < locations.length; kind++) {
                // Null or empty locations are skipped. Example: two assets, the first with a main
                // and a bootloader file and the second with only a main file, give three entries
                // with kinds 0, 2 and 0.
                if (locations[kind] != null && !locations[kind].isEmpty()) files.add(new Object[]{asset, kind, locations[kind]});
            }
        }
        // The whole assets list is the final result, so onSuccess receives the same descriptors,
        // now holding their data.
        downloadAssetFile(files, 0, assets, callback);
    }

    /**
     * Downloads one file at a time, starting each request from the previous one's success; index
     * counts the files already finished.
     */
    private void downloadAssetFile(final List<Object[]> files, final int index, final Object result, final ServiceAgentProgressCallback callback) {
        // With no files at all, this succeeds at once with the unchanged descriptors.
        if (index == files.size()) {
            callback.onSuccess(result);
            return;
        }
        final ILAssetDescriptor asset = (ILAssetDescriptor) files.get(index)[0];
        final int kind = (Integer) files.get(index)[1];
        final String location = (String) files.get(index)[2];
        get(path("files", asset.getBucket(), location), null, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                byte[] data = bytes(response);
                // The kind picks the setter; for example, kind 2 stores the bytes through
                // setBootloaderData().
                if (kind == 0) asset.setAssetData(data);
                else if (kind == 1) asset.setAssetPreloadData(data);
                else if (kind == 2) asset.setBootloaderData(data);
                else asset.setBootloaderPreloadData(data);
                // Reports index + 1, so with three files onProgress sees 1, 2 and 3, each with
                // that file's location.
                callback.onProgress(index + 1, location);
                downloadAssetFile(files, index + 1, result, callback);
            }

            @Override
            public void onFailure(Exception ex) {
                // The chain stops at the first failure; files already fetched stay set on their
                // descriptors, and onSuccess is never called.
                callback.onFailure(ex);
            }
        });
    }

    private static byte[] bytes(Object response) {
        // A byte[] reply passes through unchanged; a text reply is turned back into UTF-8 bytes.
        return response instanceof byte[] ? (byte[]) response : String.valueOf(response).getBytes(StandardCharsets.UTF_8);
    }

    /** BspMetaData of the gateway BSP image on offer. */
    public void getBspMetadataFromServer(ServiceAgentCallback callback) {
        get("/gateway/bsp", r -> {
            BspMetaData meta = new BspMetaData();
            meta.updateWithJSON((JSONObject) r);
            return meta;
        }, callback);
    }

    /** Downloads /files/bsp/{fileName} into the documents directory and hands the callback the File. */
    public void getBspFileFromServer(final BspMetaData meta, final ServiceAgentProgressCallback callback) {
        get(path("files/bsp", meta.getFileName()), r -> {
            // The file is written inside the Parse, so a file error thrown here reaches the
            // callback as an "Invalid response" failure; the file takes the BSP's name, and each
            // download overwrites it.
            File file = new File(getAppDocumentsDir(), meta.getFileName());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes(r));
            }
            // Progress is reported once, before onSuccess, because the file arrives in a single
            // response.
            callback.onProgress(1, meta.getFileName());
            return file;
        }, callback);
    }
}
