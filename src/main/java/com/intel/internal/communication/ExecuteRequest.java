/*
 * Runs one HTTP request per incoming intent on the IntentService worker thread and reports the
 * outcome through a ResultReceiver. onHandleIntent copies the extras into fields, execute builds a
 * GET or POST from them, and commit sends it and reads the body as UTF-8 text. commit then returns
 * a Bundle holding "result" and "responseCode", keyed under the method constant. A failure while
 * sending or reading is reported as status 400 with a fixed JSON body. Because all request state
 * lives in fields, execute and commit depend on onHandleIntent having set them first.
 */
package com.intel.internal.communication;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.intel.common.Logger;
import com.intel.common.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * This class has the methods to execute a REST request through the HTTP
 * protocol
 *
 */
public class ExecuteRequest extends IntentService {

    /**
     * IntentService handles intents one at a time on a single worker thread, so each request's
     * values overwrite the previous one's before use.
     */
    private ResultReceiver receiver;
    private HashMap<String, String> headers;
    private HashMap<String, String> params;
    private HttpRequestBase request;
    private String url;
    private int method;
    private String entity;
    private int responseCode;

    public ExecuteRequest() {
        // The string names the IntentService worker thread.
        super("executeRestRequest");

    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        params = (HashMap<String, String>) intent.getSerializableExtra("params");
        headers = (HashMap<String, String>) intent.getSerializableExtra("headers");
        url = intent.getStringExtra("url");
        receiver = intent.getParcelableExtra("receiver");
        // A missing method extra falls back to GET.
        method = intent.getIntExtra("method", Service.GET);
        entity = intent.getStringExtra("entity");
        try {
            // If an exception is thrown before commit, for example from a null params or headers
            // map, it is only printed and nothing is sent to the receiver.
            execute(method);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Execute the request according with the specified method
     *
     * @param method
     * @throws Exception
     */
    public void execute(int method) throws Exception {
        // A method value other than GET or POST matches no case, and the receiver gets nothing.
        switch (method) {
            case Service.GET:
                StringBuilder combinedParams = new StringBuilder();
                if (!params.isEmpty()) {
                    combinedParams.append("?");
                    Iterator<Entry<String, String>> entries = params.entrySet().iterator();
                    String paramString;

                    Entry<String, String> param;
                    while (entries.hasNext()) {
                        param = entries.next();
                        // Only values are URL-encoded as UTF-8; keys go in as given.
                        paramString = param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                        // After the "?" the builder has length 1, so the first pair goes in
                        // without "&". For example {a=1, b="x y"} gives ?a=1&b=x+y, in HashMap
                        // iteration order.
                        if (combinedParams.length() > 1) {
                            combinedParams.append("&").append(paramString);
                        } else {
                            combinedParams.append(paramString);
                        }
                    }
                }

                // With empty params the URL is used unchanged.
                request = new HttpGet(url + combinedParams.toString());
                Iterator<Entry<String, String>> entries = headers.entrySet().iterator();
                while (entries.hasNext()) {
                    Entry<String, String> header = entries.next();
                    request.addHeader(header.getKey(), header.getValue());
                }
                commit();
                break;
            case Service.POST:
                request = new HttpPost(url);
                // Reuses the variable declared in the GET case, because all cases of a switch
                // share one scope; it is reassigned here before use.
                entries = headers.entrySet().iterator();
                while (entries.hasNext()) {
                    Entry<String, String> header = entries.next();
                    request.addHeader(header.getKey(), header.getValue());
                }
                if (!params.isEmpty()) {
                    ((HttpPost) request).setEntity(new UrlEncodedFormEntity(getNameValuePairs(), HTTP.UTF_8));
                }
                // If both params and a non-empty entity are given, this second setEntity replaces
                // the form body, so only the entity string is sent.
                if (entity != null && entity.length() > 0) {
                    StringEntity se = new StringEntity(entity, HTTP.UTF_8);
                    ((HttpPost) request).setEntity(se);
                }
                commit();

                break;
            default:
                break;
        }
    }

    /**
     * Build the list of params for the HttpPost request
     *
     * @return
     */
    private List<NameValuePair> getNameValuePairs() {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        // Pairs follow HashMap iteration order, so field order in the body is not fixed.
        for (Entry<String, String> entry : params.entrySet()) {
            result.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Execute the request and obtain the response
     */
    private void commit() {
        HttpClient client = new DefaultHttpClient();
        Bundle responseBundle;
        try {
            HttpResponse httpResponse = client.execute(request);
            // The status is stored before the body is read, so a read failure below still ends in
            // the catch block's fixed 400.
            responseCode = httpResponse.getStatusLine().getStatusCode();
            Logger.debug("\t>> Response Status Code: " + responseCode);
            Logger.debug("\t>> Response Reason Phrase: " + httpResponse.getStatusLine().getReasonPhrase());
            HttpEntity entity = httpResponse.getEntity();
            // A response with no entity, such as a 204, is sent on with an empty result.
            String response = "";
            if (entity != null) {
                InputStream instream = entity.getContent();
                response = convertStreamToString(instream);
                instream.close();
            }
            responseBundle = new Bundle();
            responseBundle.putString("result", response);
            responseBundle.putInt("responseCode", responseCode);
            // The result code passed here is the method constant, not the HTTP status; the status
            // travels in the bundle.
            receiver.send(method, responseBundle);
        } catch (Exception e) {
            client.getConnectionManager().shutdown();
            responseBundle = new Bundle();
            JSONObject json = new JSONObject();
            try {
                json.put("data", "Connectivity has been lost.");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            responseBundle.putString("result", json.toString());
            // The status 400 and the body {"data":"Connectivity has been lost."} are sent whatever
            // the exception was, so the receiver cannot tell the causes apart.
            responseBundle.putInt("responseCode", 400);
            receiver.send(method, responseBundle);
        }
    }

    /**
     * Converts an InputStream into one String.
     *
     * @param is
     *            The input stream to convert.
     * @return A String with the InputStream content.
     * @throws IOException
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        StringBuilder contents = new StringBuilder();
        // The buffer is Settings.BUFFER_SIZE chars; read is bounded to that length so each chunk fits.
        char[] buffer = new char[Settings.BUFFER_SIZE];
        int readBytes = 0;
        Reader in = new InputStreamReader(is, HTTP.UTF_8);
        // read returns -1 at end of stream, which ends the loop; a 10-character body with a larger
        // buffer is read in one chunk, then -1 stops it.
        while ((readBytes = in.read(buffer, 0, Settings.BUFFER_SIZE)) >= 0) {
            contents.append(buffer, 0, readBytes);
        }
        Logger.debug("result service " + contents.toString());
        return contents.toString();
    }

}
