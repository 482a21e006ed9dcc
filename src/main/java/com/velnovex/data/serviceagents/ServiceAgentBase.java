/*
 * Sends HTTP requests through a Volley queue that is built on first use, adding an Authorization
 * header and common headers, resolving relative paths against a static base URL, and reporting
 * each outcome to a ServiceAgentCallback. sendJsonRequest adds a JSON content type and passes the
 * call to dispatchSubmitRequest. When the static OAuth token has expired, dispatchSubmitRequest
 * starts a refresh on a background thread and holds requests in a queue until the result comes
 * back on the main thread; processPendingSubmitRequests then replays each held request or fails
 * it. Configuration lives in static fields shared by every instance, so initialize must set the
 * context, base URL and OAuth credentials before any request is built. The per-call display flags
 * are put back to their defaults after a response, after an error response, or when the network is
 * unreachable.
 */
package com.velnovex.data.serviceagents;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.utils.AppHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.sdf.danielsz.OAuth2Client;
import org.sdf.danielsz.OAuthUtils;
import org.sdf.danielsz.Token;

public abstract class ServiceAgentBase {

    /**
     * Holds the application context rather than the context passed in, so this static field does
     * not hold on to the caller's short-lived context; because it is static, the last initialize
     * call applies to every instance.
     */
    protected static Context context;


    /**
     * Created by getRequestQueue on its first call and reused for every later request from this
     * instance.
     */
    private RequestQueue mRequestQueue;
    /**
     * Bound to the main looper, so refresh results and replayed requests run on the main thread,
     * where Volley also delivers responses.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays true while a refresh thread runs; dispatchSubmitRequest queues requests instead of
     * sending them while it is set, and the posted refresh result clears it.
     */
    private boolean mRefreshingCurrentToken = false;
    /**
     * Holds requests made during a refresh; processPendingSubmitRequests drains it in arrival
     * order.
     */
    private Queue<SubmitRequestRunnable> pendingSubmitRequestQueue = new ConcurrentLinkedQueue<>();

    public Context getContext() {
        return context;
    }

    /**
     * These one-shot flags apply to the next request, are combined with the per-call flags, and
     * are restored by resetDefaults.
     */
    public static Boolean silent = false;
    public static Boolean showRequestError = true;
    public static Boolean showRequestActivity = true;
    public static String requestActivityMessage = "";
    /**
     * Used as the Authorization value only when a request passes no explicit value and
     * currentToken is null.
     */
    public static String headerAuthToken = null;
    /**
     * Prefixed to any request path that does not start with "http".
     */
    public static String baseUrl = null;
    public static String oauthKeyID = null;
    public static String oauthKeySecret = null;
    public static String oauthClientName = null;
    /**
     * While non-null, its access token builds the Authorization header, and its expiry triggers a
     * refresh; a successful refresh replaces it.
     */
    public static Token currentToken = null;


    /**
     * Writes the static configuration through the instance, so every ServiceAgentBase subclass
     * sees the same values afterwards.
     */
    public void initialize(Context context, String baseUrl, String oauthKeyID, String oauthKeySecret, String oauthClientName) {
        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl;
        this.oauthKeyID = oauthKeyID;
        this.oauthKeySecret = oauthKeySecret;
        this.oauthClientName = oauthClientName;
    }

    /**
     * The HTTP stack wraps AndroidHttpClient with the app's user agent and overrides
     * performRequest to log the content type and body before delegating.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            CustomHttpClientStack customHttpClientStack =
                    new CustomHttpClientStack(AndroidHttpClient.newInstance(
                            AppHelper.getUserAgent(context))) {
                        @Override
                        public HttpResponse performRequest(Request<?> request, Map<String, String> map) throws IOException, AuthFailureError {
                            Log.v("ServiceAgentBase", "type -> " + request.getBodyContentType());
                            byte[] body = request.getBody();
                            // The body is null for requests without a payload; it is decoded with
                            // the platform charset only for the log line.
                            String s = body != null ? new String(body) : null;
                            Log.v("ServiceAgentBase", "body -> " + s);
                            return super.performRequest(request, map);
                        }
                    };
            mRequestQueue = Volley.newRequestQueue(context, customHttpClientStack);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag is replaced by "ServiceAgentBase", so every queued request carries a
        // tag that Volley can use to cancel groups of requests.
        request.setTag(TextUtils.isEmpty(tag) ? "ServiceAgentBase" : tag);
        getRequestQueue().add(request);
    }

    public static boolean checkReachability() {
        // Reads the flag from the ReachabilityManager singleton; submitRequest uses it to fail
        // before queueing.
        return ReachabilityManager.sharedInstance().isInternetReachable;
    }

    /**
     * Starts from the exception's localized message, or "" when ex is null, and replaces it with
     * VolleyErrorHelper's text for Volley errors. A null or empty result falls back to
     * defaultErrorMessage. For example, an AuthFailureError gives "Invalid login credentials", and
     * a plain exception with a null message and the default "Failed" gives "Failed".
     */
    public static String extractErrorMessage(Exception ex, String defaultErrorMessage) {
        String errorMessage = ((ex != null) ? ex.getLocalizedMessage() : "");

        if (ex instanceof VolleyError) {
            errorMessage = VolleyErrorHelper.getMessage(ex, null);
        }
        if (errorMessage == null || errorMessage.isEmpty()) {
            errorMessage = defaultErrorMessage;
        }

        return errorMessage;
    }

    /**
     * Only logs the title and the extracted message; nothing is shown on screen.
     */
    public static void showErrorMessage(String title, Exception ex, String defaultErrorMessage) {
        String errorMessage = extractErrorMessage(ex, defaultErrorMessage);
        Log.e("ServiceAgentBase", title + " - ERROR: " + errorMessage);

    }

    /**
     * Both branches log. With a callback, the callback also receives a new Exception that carries
     * the extracted message and wraps the original exception as its cause.
     */
    public static void callbackOnFailureOrShowError(String title, ServiceAgentCallback callback, Exception ex, String defaultErrorMessage) {
        if (callback != null) {
            String errorMessage = extractErrorMessage(ex, defaultErrorMessage);
            Log.e("ServiceAgentBase", title + " - ERROR: " + errorMessage);
            if (callback != null) callback.onFailure(new Exception(errorMessage, ex));
        } else {
            showErrorMessage(title, ex, defaultErrorMessage);
        }
    }

    /**
     * Called on the main thread after a successful refresh, with the new token and the static
     * client name, so that subclasses can persist them.
     */
    protected abstract void storeCredential(Token currentToken, String oauthClientName);

    /**
     * Restores the static one-shot flags so that settings made for one request do not carry over
     * to the next.
     */
    private void resetDefaults() {
        silent = false;
        showRequestError = true;
        showRequestActivity = true;
        requestActivityMessage = "";
    }

    /**
     * These are empty hooks for subclasses; submitRequest and the listeners call them only when
     * the silent and activity flags allow it.
     */
    public void showActivityIndicator() {

    }

    public void hideActivityIndicator() {

    }

    /**
     * Decides whether to send now or wait. With a null or still-valid token, the request is sent
     * at once. With an expired token and no refresh running, the method sets the flag and starts a
     * refresh thread, and then falls through to the queue branch, so this request waits as well.
     * For example, three calls made while the token is expired cause one refresh, and all three
     * wait in the queue.
     */
    private void dispatchSubmitRequest(final int method,
                                       final String urlPathLoc,
                                       final String authenticationHeaderValueLoc,
                                       final Object customObjectLoc,
                                       final String activityMessageLoc,
                                       final boolean showRequestActivityLoc,
                                       final boolean showRequestErrorLoc,
                                       final int timeOutLoc,
                                       final ServiceAgentCallback callbackLoc,
                                       final Map<String, String> specialHeadersForThisRequest) {
        if (currentToken != null && currentToken.isExpired()) {
            Log.v("ServiceAgentBase", "currentToken has expired! already refreshing? " + mRefreshingCurrentToken);
            if (mRefreshingCurrentToken == false) {
                mRefreshingCurrentToken = true;

                // The refresh runs on its own thread, and its outcome is posted to the main-thread
                // handler, so the token, the flag and the pending queue are updated from the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Up to three refresh attempts, then hand the result to the main thread
                        int attempts = 0;
                        do {
                            final Token refreshedToken = currentToken.refresh(new OAuth2Client(null, null, null, null, oauthKeyID, oauthKeySecret, baseUrl));

                            attempts++;
                            // A null result triggers another attempt; a non-null result ends the
                            // loop at once, even if that token is already expired. For example,
                            // three null results reach attempts == 3, and a failure is posted.
                            if (refreshedToken != null || attempts >= 3) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRefreshingCurrentToken = false;
                                        // Success needs a non-null token that has not expired;
                                        // anything else leaves currentToken unchanged.
                                        final boolean refreshSucceeded = (refreshedToken != null && refreshedToken.isExpired() == false);

                                        if (refreshSucceeded == true) {
                                            currentToken = refreshedToken;
                                            storeCredential(currentToken, oauthClientName);
                                        }

                                        // The flag is cleared before draining, so replayed
                                        // requests are sent rather than queued again.
                                        processPendingSubmitRequests(refreshSucceeded);
                                    }
                                });
                                // Returning ends the thread after the single result has been
                                // posted.
                                return;
                            }
                        } while (true);
                    }
                }).start();
            }
        }
        if (mRefreshingCurrentToken == false) {
            submitRequest(method, urlPathLoc, authenticationHeaderValueLoc, customObjectLoc, activityMessageLoc, showRequestActivityLoc, showRequestErrorLoc, timeOutLoc, callbackLoc, specialHeadersForThisRequest);
        } else {
            pendingSubmitRequestQueue.add(new SubmitRequestRunnable(method, urlPathLoc, authenticationHeaderValueLoc, customObjectLoc, activityMessageLoc, showRequestActivityLoc, showRequestErrorLoc, timeOutLoc, callbackLoc, specialHeadersForThisRequest));
        }
    }

    private void processPendingSubmitRequests(boolean refreshSucceeded) {
        if(refreshSucceeded == true) {
            Log.v("ServiceAgentBase", "Token refreshed successfully. Executing pending requests!");
        }
        else {
            Log.w("ServiceAgentBase", "Refreshing token failed! Propagate error to all calls");
        }

        do {
            if (pendingSubmitRequestQueue.isEmpty() == false) {
                final SubmitRequestRunnable runnable = pendingSubmitRequestQueue.poll();
                if (runnable != null) {
                    if (refreshSucceeded == true) {
                        handler.post(runnable);
                    }
                    else if (runnable.callbackLoc != null) {
                        runnable.callbackLoc.onFailure(new Exception("Could not refresh access token!"));
                    }
                }
                else {
                    Log.e("ServiceAgentBase", "We shouldn't reach here. How can runnable in pendingSubmitRequestQueue be null?");
                }
            }
            else {
                break;
            }
        } while(true);
    }

    private void submitRequest(final int method, final String urlPathLoc,
                               final String authenticationHeaderValueLoc,
                               final Object customObjectLoc,
                               final String activityMessageLoc,
                               final boolean showRequestActivityLoc,
                               final boolean showRequestErrorLoc,
                               final int timeOutLoc,
                               final ServiceAgentCallback callbackLoc,
                               final Map<String, String> specialHeadersForThisRequest) {

        Map<String, String> headers = new HashMap<String, String>();
        // The Authorization value is chosen in this order: the explicit value, then a header built
        // from currentToken's access token by OAuthUtils, then headerAuthToken; no header is added
        // when urlPathLoc is null.
        if (urlPathLoc != null) {
            if (authenticationHeaderValueLoc != null) {
                headers.put("Authorization", authenticationHeaderValueLoc);
            } else if (currentToken != null) {
                headers.put("Authorization", OAuthUtils.getAuthorizationHeaderForAccessToken(currentToken.getAccessToken()));
            } else if (headerAuthToken != null) {
                headers.put("Authorization", headerAuthToken);
            }
        }

        // The common headers go in first, and then the per-request map is copied over them, so its
        // entries replace any header of the same name.
        headers.put("Accept", "*/*");
        headers.put("Accept-Language", "en-US;q=1");
        headers.put("User-Agent", AppHelper.getUserAgent(context));
        headers.putAll(specialHeadersForThisRequest);

        String urlPath = urlPathLoc;


        // A path not starting with "http" gets baseUrl as a prefix, so base B and path "/items"
        // give B + "/items", while a full URL is used unchanged. When both are null or empty, the
        // callback receives an UnknownHostException, which VolleyErrorHelper reports as "Invalid
        // server address".
        if ((baseUrl != null && baseUrl.isEmpty() == false) || ((urlPathLoc != null) && urlPathLoc.isEmpty() == false)) {
            if (urlPath.startsWith("http") == false) {
                urlPath = baseUrl + urlPath;
            }
        } else {
            if (callbackLoc != null) {
                callbackLoc.onFailure(new UnknownHostException());
            }
            return;
        }

        // Fails before queueing with a NetworkError, which extractErrorMessage turns into
        // "offline"; the flags are reset here because no listener will run.
        if (checkReachability() == false) {
            if (callbackLoc != null) {
                callbackLoc.onFailure(new NetworkError());
            }
            resetDefaults();
            return;
        }

        // The indicator is shown only when silent is off and both the per-call and the static
        // activity flags are on.
        if (silent == false && showRequestActivityLoc == true && showRequestActivity == true) {
            showActivityIndicator();
        }

        // These final copies are captured by the listeners below for their log lines.
        final String methodStringLoc = methodString(method);
        final String urlLocPath = urlPath;

        CustomRequest jsObjRequest = new CustomRequest(method,
                urlPath,
                customObjectLoc,
                headers,
                new Response.Listener<Object>() {

                    @Override
                    public void onResponse(Object response) {
                        // Logging and hiding the indicator happen only when silent is off.
                        if (silent == false) {
                            Log.v("ServiceAgentBase", "\n\nRESPONSE <<<<< " + methodStringLoc + " " + urlLocPath + "\n" + response);
                            if (showRequestActivityLoc == true && showRequestActivity == true) {
                                hideActivityIndicator();
                            }
                        }

                        // The defaults are reset before onSuccess, so flags that the callback sets
                        // for a follow-up request are not cleared afterwards.
                        resetDefaults();

                        ServiceAgentCallback callback = callbackLoc;
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The flags are reset first, so the silent and display checks further down read
                // the default values.
                resetDefaults();

                if (error != null && error.networkResponse != null) {
                    String statusCode = String.valueOf(error.networkResponse.statusCode);
                    //get response body and parse with appropriate encoding
                    String body;
                    try {
                        // The error body is decoded as UTF-8 only for the debug log; a failed
                        // decode logs an empty body.
                        body = new String(error.networkResponse.data,"UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        Log.e("ServiceAgentBase", "onErrorResponse: ", e1);
                        body = "";
                    }
                    Log.d("SubmitRequest===>>> ", "statusCode -->> " + statusCode + " error body -->> " + body);
                } else {
                    Log.d("SubmitRequest===>>> ", "ERROR IS NULL");
                }

                if (error != null && error.networkResponse != null){
                    // On a 404 while an account is signed in, the handler asks AccountManager
                    // whether that account still exists. If the answer carries "exists" as false,
                    // it broadcasts an account-deleted notification and the original callback gets
                    // no call. Otherwise, or when the check itself fails, the callback receives
                    // the extracted error.
                    if (error.networkResponse.statusCode == 404) {
                        Account account = AccountManager.sharedInstance().account;
                        if (account != null) {
                            AccountManager.sharedInstance().checkIfAcountExists(account.emailAddress, new
                                    ServiceAgentCallback() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            super.onSuccess(result);
                                            // The check's result is cast to JSONObject, so it must
                                            // be one.
                                            JSONObject jsonObject = (JSONObject) result;
                                            if (jsonObject.has("exists") && !jsonObject.optBoolean("exists")) {
                                                AppHelper.sendBroadcast(context, "NOTIF_ACCOUNT_MANAGER_ACCOUNT_DELETED", "true");
                                            } else {
                                                String errorMessage = extractErrorMessage(error, "")
                                                        ;
                                                ServiceAgentCallback call = callbackLoc;
                                                if (call != null) {
                                                    call.onFailure(new Exception(errorMessage, error));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                            super.onFailure(e);

                                            String errorMessage = extractErrorMessage(error, "");
                                            ServiceAgentCallback call = callbackLoc;
                                            if (call != null) {
                                                call.onFailure(new Exception(errorMessage, error));
                                            }
                                        }
                                    });
                            // Returning skips the generic error handling below, because the
                            // account check now decides which callback to run.
                            return;

                        }
                    }

                }


                // When silent is off, the full error response is logged and the indicator is
                // hidden first. Both inner branches and the silent branch end with
                // callbackLoc.onFailure receiving the extracted message whenever a callback
                // exists.
                if (silent == false) {
                    if (error!=null && error.networkResponse != null) {
                        // The summary holds the status code, the message, the headers, and the
                        // body decoded with the platform charset.
                        String s = "[" + error.networkResponse.statusCode + "] " + error.getLocalizedMessage() + "\nHEADERS " + error.networkResponse.headers + "\n" + new String(error.networkResponse.data);

                        Log.v("ServiceAgentBase", "\n\nRESPONSE <<<<< Error" + methodStringLoc + " " + urlLocPath + "\n" + s);
                    }

                    if (showRequestActivityLoc == true && showRequestActivity == true) {
                        hideActivityIndicator();
                    }

                    if (showRequestErrorLoc == true && showRequestError == true) {
                        // error may be null, but that's it
                        callbackOnFailureOrShowError("submitRequest", callbackLoc, error, "");
                    } else {
                        String errorMessage = extractErrorMessage(error, "");
                        Log.e("ServiceAgentBase", "submitRequest - ERROR: " + errorMessage);
                        ServiceAgentCallback call = callbackLoc;
                        if (call != null) {
                            call.onFailure(new Exception(errorMessage, error));
                        }
                    }
                } else {
                    String errorMessage = extractErrorMessage(error, "");
                    Log.e("ServiceAgentBase", "submitRequest - ERROR: " + errorMessage);
                    ServiceAgentCallback call = callbackLoc;
                    if (call != null) {
                        call.onFailure(new Exception(errorMessage, error));
                    }
                }
            }
        });

        try {
            // The Authorization value is masked before the headers are logged
            Map<String, String> loggedHeaders = new HashMap<String, String>(headers);
            if (loggedHeaders.containsKey("Authorization")) {
                loggedHeaders.put("Authorization", "***");
            }
            Log.v("ServiceAgentBase", "\n\nREQUEST >>>>> " + methodStringLoc + " " + urlLocPath + "\nPAYLOAD " + customObjectLoc + "\nHEADERS " + loggedHeaders);
            // The tag is not empty, so addToRequestQueue keeps it instead of using its default.
            final String requestTag = "ServiceAgentRequestTag";
            jsObjRequest.setTag(requestTag);
            // Caching is turned off, so every call goes to the server.
            jsObjRequest.setShouldCache(false);
            // timeOutLoc is given in seconds, and 0 selects the 10-second default; for example, 30
            // becomes 30000 ms. With zero retries the request is tried once.
            int volleyTimeOut = 10 * 1000;
            if (timeOutLoc != 0)
                volleyTimeOut = timeOutLoc * 1000;
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(volleyTimeOut, 0, 1.0f));
            addToRequestQueue(jsObjRequest, requestTag);
        } catch (Exception ex) {
            Log.w("ServiceAgentBase", "Queueing request - ERROR: " + ex.getLocalizedMessage());
            if (callbackLoc != null) {
                callbackLoc.onFailure(ex);
            }
            return;
        }
    }

    /**
     * Maps the four Volley method constants to their names and returns null for any other method,
     * which then appears as "null" in log lines.
     */
    private static String methodString(int method) {
        String s = null;
        if (method == Request.Method.GET) {
            s = "GET";
        } else if (method == Request.Method.POST) {
            s = "POST";
        } else if (method == Request.Method.PUT) {
            s = "PUT";
        } else if (method == Request.Method.DELETE) {
            s = "DELETE";
        }
        return s;
    }

    public void sendJsonRequest(final int method,
                                final String urlPathLoc,
                                final String authenticationHeaderValueLoc,
                                final Object customObjectLoc,
                                final String activityMessageLoc,
                                final boolean showRequestActivityLoc,
                                final boolean showRequestErrorLoc,
                                final int timeOutLoc,
                                final ServiceAgentCallback callbackLoc) {

        // Each call builds its own header map, so the per-request headers are never shared between
        // requests.
        Map<String, String> specialHeadersForThisRequest = new HashMap<>();
        specialHeadersForThisRequest.put("Content-Type", "application/json");
        dispatchSubmitRequest(method, urlPathLoc, authenticationHeaderValueLoc, customObjectLoc, activityMessageLoc, showRequestActivityLoc, showRequestErrorLoc, timeOutLoc, callbackLoc, specialHeadersForThisRequest);
    }

    /**
     * Keeps every argument of a request held during a refresh. Its run method goes back through
     * dispatchSubmitRequest, so if the token has expired again by then, the request can start a
     * new refresh or wait once more.
     */
    private class SubmitRequestRunnable implements Runnable {

        final int method;
        final String urlPathLoc;
        final String authenticationHeaderValueLoc;
        final Object customObjectLoc;
        final String activityMessageLoc;
        final boolean showRequestActivityLoc;
        final boolean showRequestErrorLoc;
        final int timeOutLoc;
        /**
         * Left package-visible so that processPendingSubmitRequests can fail the request directly
         * when a refresh fails.
         */
        final ServiceAgentCallback callbackLoc;
        final Map<String, String> specialHeadersForThisRequest;

        private SubmitRequestRunnable(int method, String urlPathLoc, String authenticationHeaderValueLoc, Object customObjectLoc, String activityMessageLoc, boolean showRequestActivityLoc, boolean showRequestErrorLoc, int timeOutLoc, ServiceAgentCallback callbackLoc, Map<String, String> specialHeadersForThisRequest) {
            this.method = method;
            this.urlPathLoc = urlPathLoc;
            this.authenticationHeaderValueLoc = authenticationHeaderValueLoc;
            this.customObjectLoc = customObjectLoc;
            this.activityMessageLoc = activityMessageLoc;
            this.showRequestActivityLoc = showRequestActivityLoc;
            this.showRequestErrorLoc = showRequestErrorLoc;
            this.timeOutLoc = timeOutLoc;
            this.callbackLoc = callbackLoc;
            this.specialHeadersForThisRequest = specialHeadersForThisRequest;
        }

        @Override
        public void run() {
            Log.v("ServiceAgentBase", "Executing pending submitRequest after refreshed token is available!");

            dispatchSubmitRequest(method, urlPathLoc, authenticationHeaderValueLoc, customObjectLoc, activityMessageLoc, showRequestActivityLoc, showRequestErrorLoc, timeOutLoc, callbackLoc, specialHeadersForThisRequest);
        }
    }

}
