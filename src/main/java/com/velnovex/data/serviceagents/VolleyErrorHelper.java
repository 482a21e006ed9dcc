/*
 * Turns an exception, mostly a Volley error, into a short message string for
 * ServiceAgentBase.extractErrorMessage. getMessage tests the error type in a fixed order and
 * returns the text for the first match; server errors are passed to handleServerError. Errors of
 * any other type get the non-empty default, or else a message built from the localized message and
 * the response body.
 */
package com.velnovex.data.serviceagents;

import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

public class VolleyErrorHelper {
    /**
     * Returns appropriate message which is to be displayed to the user
     * against the specified error object.
     * 
     * @param error the error to describe
     * @param defaultMessage message used when no specific one applies
     * @return the message for the error
     */
    public static String getMessage(Exception error, String defaultMessage) {
        // NoConnectionError extends NetworkError in Volley, so the first test already catches it;
        // both give "offline".
        if (isNetworkProblem(error)) {
            return "offline";
        } else if (isNoConnectionError(error)) {
            return"offline";
        }else if (error instanceof UnknownHostException) {
            return"Invalid server address";
        } else if (isTimeoutError(error)) {
            return"timeout";
        } else if (isAuthFailureError(error)) {
            return"Invalid login credentials";
        } else if (isServerProblem(error)) {
            // handleServerError returns the error's message, the body, or "unknown", so the null
            // fallback to defaultMessage is never used on this path.
            String networkResponseError = handleServerError(error);
            return networkResponseError == null ? defaultMessage : networkResponseError;
        }
        // ServiceAgentBase passes a null default, so for its calls the text is built below. For
        // example, message "Bad" with body "x" gives "Bad - x", and a null message with body "x"
        // gives "x".
        if (defaultMessage != null && defaultMessage.isEmpty() == false)
            return defaultMessage;

        String errorMessage = error.getLocalizedMessage();
        if (errorMessage == null) errorMessage = "";

        VolleyError volleyError = (error instanceof VolleyError) ? (VolleyError)error : null;
        if (volleyError != null && volleyError.networkResponse != null) {
            errorMessage += (errorMessage.length() > 0) ? " - " : "";
            errorMessage += new String(volleyError.networkResponse.data);
        }
        return errorMessage;
    }

    private static boolean isAuthFailureError(Exception error) {
        return error instanceof AuthFailureError;
    }

    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError);
    }

    private static boolean isTimeoutError(Object error) {
        return (error instanceof TimeoutError);
    }

    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError);
    }

    private static boolean isNoConnectionError(Object error) {
        return error instanceof NoConnectionError;
    }

    /**
     * getMessage calls this only for a ServerError, so the cast succeeds. The method prefers the
     * localized message and falls back to the body decoded as UTF-8. It returns "unknown" when
     * there is no response or the decoding fails.
     */
    private static String handleServerError(Object error) {
        VolleyError volleyError = (VolleyError) error;

        NetworkResponse response = volleyError.networkResponse;

        if (response != null) {
            int serverCode = response.statusCode;

            try {
                if (TextUtils.isEmpty(volleyError.getLocalizedMessage())) {
                    return new String(volleyError.networkResponse.data,"UTF-8");
                }
                return volleyError.getLocalizedMessage();

            } catch (UnsupportedEncodingException e1) {
                Log.e(VolleyLog.TAG, "onErrorResponse: ", e1);
            }
        }

        return "unknown";
    }
}
