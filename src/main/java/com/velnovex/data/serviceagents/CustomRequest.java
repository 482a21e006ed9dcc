package com.velnovex.data.serviceagents;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Volley request whose body is the custom object (a JSONObject, JSONArray, String or byte[]) and
 * whose result is the parsed response: a JSONObject or JSONArray for JSON text (an empty body gives
 * an empty JSONObject), a String for other text, and the raw bytes for any other content type.
 */
public class CustomRequest extends Request<Object> {

    private final Object customObject;
    private final Map<String, String> headers;
    private final Response.Listener<Object> listener;

    public CustomRequest(int method, String url, Object customObject, Map<String, String> headers,
                         Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.customObject = customObject;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    public String getBodyContentType() {
        String type = headers != null ? headers.get("Content-Type") : null;
        return type != null ? type : "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        if (customObject == null) return null;
        if (customObject instanceof byte[]) return (byte[]) customObject;
        return customObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        String type = response.headers != null ? response.headers.get("Content-Type") : null;
        byte[] data = response.data != null ? response.data : new byte[0];
        if (type != null && !type.contains("json") && !type.startsWith("text/")) {
            return Response.success((Object) data, HttpHeaderParser.parseCacheHeaders(response));
        }
        try {
            String text = new String(data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            String trimmed = text.trim();
            Object result;
            if (trimmed.isEmpty()) result = new JSONObject();
            else if (trimmed.startsWith("{")) result = new JSONObject(trimmed);
            else if (trimmed.startsWith("[")) result = new JSONArray(trimmed);
            else result = text;
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        if (listener != null) listener.onResponse(response);
    }
}
