package com.selnelix.itranslation;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON request (GET without a body, POST with one) that keeps the session cookie the server
 * sets in MainInterfaceActivity.cookie ("name=value" pairs joined by "; "). Callers save that
 * field with FileService and send it back by overriding getHeaders().
 */
public class mJsonRequest extends JsonObjectRequest {

    public mJsonRequest(String url, JSONObject jsonRequest,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(jsonRequest == null ? Request.Method.GET : Request.Method.POST, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        StringBuilder cookie = new StringBuilder();
        if (response.allHeaders != null) {
            for (Header header : response.allHeaders) {
                if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                    if (cookie.length() > 0) cookie.append("; ");
                    cookie.append(header.getValue().split(";")[0]);
                }
            }
        }
        // A response without Set-Cookie keeps the cookie held so far.
        if (cookie.length() > 0) {
            MainInterfaceActivity.cookie = cookie.toString();
        }
        return super.parseNetworkResponse(response);
    }
}
