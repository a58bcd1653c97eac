package com.eldevel.patient.alvorio;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import alvorio.sdk.http.ConnectionChangeReceiver;
import alvorio.sdk.http.NetRestClient;

import org.apache.http.entity.StringEntity;

import java.io.UnsupportedEncodingException;

/**
 * The vendor cloud's requests: relative addresses under NetRestClient.BASE_URL + VER, sent through
 * NetRestClient's client while the network is up.
 */
public class HttpClient {
    /**
     * Same values as NetRestClient's paths; pass them as relative addresses.
     */
    public static final String interface_usersign_isbind = NetRestClient.interface_usersign_isbind;
    public static final String interface_url_cloudcheck = NetRestClient.interface_url_check;
    public static final String interface_data_details = NetRestClient.interface_result_detail;
    public static final String param_usertoken = "usertoken";

    public static void post(Context context, String relative, RequestParams params, AsyncHttpResponseHandler handler) {
        // Connectivity is not checked at this level.
        NetRestClient.post(context, NetRestClient.getAbsoluteUrl(relative), params, handler);
    }

    public static void postJson(Context context, String relative, String json, AsyncHttpResponseHandler handler) {
        // With no network the request is dropped and only a toast shows; the handler gets no
        // callback.
        if (ConnectionChangeReceiver.connectionFla) {
            try {
                NetRestClient.client.post(context, NetRestClient.getAbsoluteUrl(relative),
                        new StringEntity(json, "UTF-8"), "application/json", handler);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this is not expected to run.
                throw new IllegalStateException(e);
            }
        } else {
            Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }
}
