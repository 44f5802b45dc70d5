package com.intel.internal.communication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import com.intel.common.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to create an service REST request.<br>
 * Usage:<br>
 *
 * <pre>
 * Service service = new Service(handler, context, &quot;https://api.example/resource&quot;, Service.GET);
 * service.execute();
 * </pre>
 *
 */
public class Service {

    /**
     * These codes travel as the "method" intent extra and come back as the ResultReceiver result
     * code.
     */
    public static final int GET = 1;
    public static final int POST = 2;

    private final Handler mHandler;

    private String url;
    private HashMap<String, String> headers;
    private HashMap<String, String> params;
    private int requestType;

    private Context mContext;

    /**
     * Initialize a new Object of Service.
     *
     * @param handler
     *            Handler that receives the service response.
     * @param context
     * @param url
     *            URL to the REST service.
     * @param requestType
     *            Service.GET or Service.POST type of REST communication.
     */
    public Service(Handler handler, Context context, String url, int requestType) {
        mHandler = handler;
        mContext = context;
        this.url = url;
        this.requestType = requestType;
        headers = new HashMap<String, String>();
        params = new HashMap<String, String>();
        // Every request carries these two headers; later addHeader calls with the same name
        // replace them.
        headers.put("X-CSDKVersion", "Android-1.0.1174");
        headers.put("Accept", "application/json");
    }

    /**
     * Add a HTTP parameter for the service.
     *
     * @param key
     *            Name of the param.
     * @param value
     *            Value of the param.
     */
    public void addParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Add a HTTP header for the service.
     *
     * @param name
     *            Name of the header.
     * @param value
     *            Value of the header.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Execute the service.
     */
    public void execute() {

        // The result is delivered on the thread of mHandler's looper.
        ResultReceiver receiver = new ResultReceiver(mHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                ServiceResponse serviceResponse = null;
                int responseCode = resultData.getInt("responseCode");
                try {

                    String response = resultData.getString("result");

                    JSONObject json = new JSONObject();
                    // Only a body starting with "{" is parsed; anything else, such as an array or
                    // plain text, gives an empty JSONObject with the real status code.
                    if (response.indexOf("{") == 0) {
                        json = new JSONObject(response);
                    }

                    serviceResponse = new ServiceResponse(json, responseCode);
                } catch (JSONException e) {
                    Logger.debug("Error receiver " + e.getMessage());
                    e.printStackTrace();
                }

                Message msg = new Message();
                msg.obj = serviceResponse;
                Service.this.mHandler.sendMessage(msg);
            }
        };

        // No "entity" extra is set, so requests sent through this class never carry a raw body.
        Intent intent = new Intent(mContext, ExecuteRequest.class);
        intent.putExtra("headers", headers);
        intent.putExtra("params", params);
        intent.putExtra("url", url);
        intent.putExtra("receiver", receiver);
        intent.putExtra("method", requestType);
        mContext.startService(intent);
    }

}
