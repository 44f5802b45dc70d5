package com.intel.internal.communication;

import android.os.Bundle;

import com.intel.common.Logger;
import com.intel.common.Settings;
import com.intel.exception.RestException;
import com.intel.util.JSONable;
import com.intel.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an internal class that has the main logic to use the syncro REST services.
 * 
 */
public class SyncroRestService {

	private String baseService;

	private String urlEntityName;

	private String urlProperty;

	private String urlEntityId;

	private Map<String, String> headers;

	private List<NameValuePair> params;

	private Map<String, String> namedParams;

	private Object entity;

	public static final int GET = 1;

	public static final int POST = 2;

	public static final int PUT = 3;

	public static final int DELETE = 4;

	private static final String URL_SEPARATOR = "/";

	private static final String GET_TOKEN = "?";

	private static final String EQUALS_TOKEN = "=";

	private static final String AND_TOKEN = "&";

	public static final int HTTP_OK = 200;
	public static final int HTTP_CREATED = 201;
	public static final int HTTP_NO_CONTENT = 204;
	public static final int HTTP_INVALID_REQUEST = 400;

	public static final int HTTP_CONFLICT = 409;

	private StringBuilder contents = new StringBuilder();
	/**
	 * Shared across calls, so one instance must not process two responses at once. readContents
	 * always asks for Settings.BUFFER_SIZE chars, so this array must be at least that long.
	 */
	private char[] buffer = new char[Settings.BUFFER_SIZE];

	/**
	 * Creates a SyncroRestService object.
	 */
	public SyncroRestService() {
		headers = new HashMap<String, String>();
		params = new ArrayList<NameValuePair>();
		namedParams = new HashMap<String, String>();
	}

	/**
	 * Creates a SyncroRestService object with the provided base service.
	 * 
	 * @param baseService
	 *            a String representing the URL service name path.
	 */
	public SyncroRestService(String baseService) {
		this();
		this.baseService = baseService;
	}

	/**
	 * Targets a collection URL, base/entityName.
	 */
	public SyncroRestService(String baseService, String urlEntityName) {
		this(baseService);
		this.urlEntityName = urlEntityName;
	}

	/**
	 * Constructor used for an entity id definition. i.e. organizations (<EntityName>) / {organizationId} (<EntityId>)
	 * 
	 * @param baseService
	 * @param entityName
	 * @param entityId
	 */
	public SyncroRestService(String baseService, String entityName, String entityId) {
		this(baseService, entityName);
		this.urlEntityId = entityId;
	}

	/**
	 * Constructor used for an entity id definition for a custom method. i.e. organization (<EntityName>) /
	 * {organizationId} (<EntityId>) / archive (<Property>)
	 * 
	 * @param baseService
	 * @param entityName
	 * @param entityId
	 */
	public SyncroRestService(String baseService, String entityName, String entityId, String property) {
		this(baseService, entityName, entityId);
		this.urlProperty = property;
	}

	/**
	 * Builds and sends one request for GET, POST, PUT or DELETE, using the URL from getUrl and the
	 * params, headers and entity set on this instance.
	 */
	public HttpResponse execute(int method) throws ClientProtocolException, IOException {
		HttpResponse response = null;

		String completeURL = getUrl();

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds, which is the
		// timeout for waiting for data.
		int timeoutSocket = 150000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient client = getNewHttpClient(httpParameters);

		Object request = null;
		// selecting the correct execution mode
		switch (method) {
		case GET:
			StringBuilder queryString = new StringBuilder();

			// Only values are URL-encoded; keys are appended as given, in the order added, so params
			// a=x and b=y z give "?a=x&b=y+z". A name added twice is sent twice.
			if (!this.params.isEmpty()) {
				queryString.append(GET_TOKEN);

				Iterator<NameValuePair> entries = this.params.iterator();
				NameValuePair param;
				while (entries.hasNext()) {
					param = entries.next();

					queryString.append(param.getName());
					queryString.append(EQUALS_TOKEN);
					queryString.append(URLEncoder.encode(param.getValue(), "UTF-8"));

					if (entries.hasNext()) {
						queryString.append(AND_TOKEN);
					}
				}
			}
			Logger.debug("GET Complete URL: " + completeURL + queryString.toString());
			request = new HttpGet(completeURL + queryString.toString());

			break;
		case POST:
			// A request with a body of its own sends its params in the query string.
			if (this.entity != null && !this.params.isEmpty()) {
				completeURL += GET_TOKEN + URLEncodedUtils.format(this.params, "UTF-8");
			}
			request = new HttpPost(completeURL);

			// Add parameter if any
			if (!this.params.isEmpty()) {
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(getNameValuePairs(), "utf-8"));
			}

			// The entity must be a String, or the cast throws ClassCastException. When params are
			// also set, this body replaces the form-encoded one set just above; they went in the URL.
			if (this.entity != null) {
				Logger.debug("POST Json Data:" + (String) this.entity);
				StringEntity stringEntity = new StringEntity((String) this.entity, "utf-8");
				((HttpPost) request).setEntity(stringEntity);
			}
			break;

		case PUT:
			request = new HttpPut(completeURL);

			if (!this.params.isEmpty()) {
				((HttpPut) request).setEntity(new UrlEncodedFormEntity(getNameValuePairs(), "utf-8"));
			}

			// Same rule as POST: a String entity is required, and it overrides any form
			// parameters.
			if (this.entity != null) {
				Logger.debug("PUT Json Data:" + (String) this.entity);
				StringEntity stringEntity = new StringEntity((String) this.entity, "utf-8");
				((HttpPut) request).setEntity(stringEntity);
			}
			break;

		case DELETE:
			// DELETE puts params in the query string like GET, and can still carry a body through
			// HttpDeleteWithBody.
			if (!this.params.isEmpty()) {
				StringBuilder strBldr = new StringBuilder();
				strBldr.append(GET_TOKEN);

				Iterator<NameValuePair> entries = this.params.iterator();
				NameValuePair param;
				while (entries.hasNext()) {
					param = entries.next();

					strBldr.append(param.getName());
					strBldr.append(EQUALS_TOKEN);
					strBldr.append(URLEncoder.encode(param.getValue(), "UTF-8"));

					if (entries.hasNext()) {
						strBldr.append(AND_TOKEN);
					}
				}

				completeURL += strBldr.toString();
			}

			Logger.debug("DELETE Complete URL: " + completeURL);

			 request = new HttpDeleteWithBody(completeURL);
			 
			 if (this.entity != null) {
				  Logger.debug("Delete Json Data:" + (String) this.entity);
				  StringEntity stringEntity = new StringEntity((String) this.entity, "utf-8");
				  ((HttpDeleteWithBody) request).setEntity(stringEntity);
				}

			break;
		default:
		}
		// An unknown method code leaves request null, and execute returns null without any network
		// call.
		if (request != null) {
			((HttpRequestBase) request).addHeader("Accept", "application/json");

			// SDK version sent as the X-CSDKVersion request header
			((HttpRequestBase) request).addHeader("X-CSDKVersion", "Android-1.0.1174");

			// Setting headers here
			for (Entry<String, String> entry : this.headers.entrySet()) {
				((HttpRequestBase) request).addHeader(entry.getKey(), entry.getValue());
			}

			Logger.debug("Before to REST calling...");
			response = client.execute((HttpUriRequest) request);

			Logger.debug("\t>> Response Status Code: " + response.getStatusLine().getStatusCode());
			Logger.debug("\t>> Response Reason Phrase: " + response.getStatusLine().getReasonPhrase());
			Logger.debug("After to REST calling...");
		}

		return response;
	}

	public ServiceResponse executeResponse(int method) throws ClientProtocolException, IOException, JSONException {
		HttpResponse httpResponse = this.execute(method);
		return processHttpResponse(httpResponse);
	}

	/**
	 * Executes the request.
	 * 
	 * @param <T>
	 *            A class that implements JSONable.
	 * @param method
	 *            The method to be used in the request.
	 * @return It is the JSONable implemented type that I was provided.
	 * @throws RestException
	 */
	public <T> T executeResponse(int method, Class<T> type) throws RestException {
		ServiceResponse sResponse = null;
		T result = null;
		try {
			sResponse = executeResponse(method);
		} catch (Exception e) {
			// Network, I/O and JSON failures are all wrapped in one RestException, with the cause
			// kept.
			throw new RestException("REST Generic Error...", e);
		}

		// Only 200 and 201 are parsed into a new instance of type. type needs a public no-arg
		// constructor and must implement JSONable.
		if (sResponse.getResponseCode() == HTTP_OK || sResponse.getResponseCode() == HTTP_CREATED) {
			try {
				JSONable jsonObj = (JSONable) type.newInstance();
				jsonObj.jsonToObject(sResponse.getJson());
				result = type.cast(jsonObj);
			} catch (IllegalAccessException illegalAccessException) {
				illegalAccessException.printStackTrace();
				throw new RestException("REST Generic Error...", illegalAccessException);
			} catch (InstantiationException instantiationException) {
				instantiationException.printStackTrace();
				throw new RestException("REST Generic Error...", instantiationException);
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
				throw new RestException("REST Generic Error...", jsonException);
			}
		} else if (sResponse.getResponseCode() >= HTTP_INVALID_REQUEST) {
			try {
				Utils.errorMessage(sResponse);
			} catch (Exception e) {
				throw new RestException(e.getMessage());
			}
		}

		return result;
	}

	public void addHeader(String name, String value) {
		this.headers.put(name, value);
	}

	public void addParam(String name, String value) {
		this.params.add(new BasicNameValuePair(name, value));
	}

	public void addNamedParam(String name, String value) {
		this.namedParams.put(name, value);
	}

	public void setObject(Object aObject) {
		this.entity = aObject;
	}

	/**
	 * Joins the non-null segments in order: base/entityName/entityId/property. A null baseService
	 * appends the text "null".
	 */
	private String getUrl() {
		StringBuilder url = new StringBuilder();
		url.append(baseService);

		if (urlEntityName != null) {
			url.append(URL_SEPARATOR);
			url.append(urlEntityName);
		}

		if (urlEntityId != null) {
			url.append(URL_SEPARATOR);
			url.append(urlEntityId);
		}

		if (urlProperty != null) {
			url.append(URL_SEPARATOR);
			url.append(urlProperty);
		}

		String stringUrl = url.toString();

		// Named params are applied after the path is built, so placeholders can sit in any
		// segment. They are formatted through an android Bundle keyed by name.
		if (!namedParams.isEmpty()) {
			Bundle uriFormatter = new Bundle();
			for (Entry<String, String> entry : this.namedParams.entrySet()) {
				uriFormatter.putString(entry.getKey(), entry.getValue());
			}

			stringUrl = Utils.formatUrl(url.toString(), uriFormatter);
		}

		Logger.debug("REST Complete URL: " + stringUrl);

		return stringUrl;
	}

	/**
	 * The params as name/value pairs for a form-encoded body, in the order added.
	 */
	private List<NameValuePair> getNameValuePairs() {
		return new ArrayList<NameValuePair>(this.params);
	}

	/**
	 * Turns the response into a ServiceResponse. The body stream is consumed here and cannot be
	 * read again.
	 */
	public ServiceResponse processHttpResponse(HttpResponse httpResponse) throws IllegalStateException, IOException, JSONException {
		ServiceResponse serviceResponse = null;
		HttpEntity entity = httpResponse.getEntity();

		// Grabbing the response code
		int responseCode = httpResponse.getStatusLine().getStatusCode();

		// Need to read the inputstream inmediately because
		// you have only time to read it.
		String processedResponse = null;

		if (entity != null) {
			// After returning we can't read the inputstream again
			this.contents.delete(0, this.contents.length());

			final InputStream inStream = entity.getContent();

			readContents(contents, buffer, inStream);
			processedResponse = this.contents.toString();
		}

		Logger.debug("processHttpResponse = " + processedResponse);
		if (processedResponse != null) {
			// if has values
			if (processedResponse.indexOf("[") == 0) {
				// with the correct response we need to parse it to an object
				JSONArray data = new JSONArray(processedResponse);

				// A top-level array is wrapped as {"items": [...]}, so callers always receive a
				// JSONObject.
				JSONObject json = new JSONObject();
				json.put("items", data);

				serviceResponse = new ServiceResponse(json, responseCode);
			} else if (processedResponse.indexOf("{") == 0) {
				// with the correct response we need to parse it to an object
				JSONObject json = new JSONObject(processedResponse);
				serviceResponse = new ServiceResponse(json, responseCode);
			} else {
				// The response is treated as a simple string and wrapped under "data"
				JSONObject json = new JSONObject();
				// Any other body, including an empty one, becomes {"data": "<body>"}.
				json.put("data", processedResponse);

				serviceResponse = new ServiceResponse(json, responseCode);
			}
		} else if (responseCode == HTTP_NO_CONTENT) {
			serviceResponse = new ServiceResponse(null, responseCode);
		}

		return serviceResponse;
	}

	/**
	 * Decodes the body as UTF-8 whatever charset the response declares, and appends to contents
	 * without clearing it first.
	 */
	public void readContents(StringBuilder contents, final char[] buffer, InputStream inputStream) throws IOException {
		final int bufferLength = Settings.BUFFER_SIZE;
		int readBytes = 0;

		Reader reader = new InputStreamReader(inputStream, "UTF-8");

		// appending to the StringBuilder the buffer
		while ((readBytes = reader.read(buffer, 0, bufferLength)) > 0) {
			contents.append(buffer, 0, readBytes);
		}
	}

	/**
	 * Creates an HTTP client supporting both http and https schemes.
	 * 
	 * @param params the timeouts the client is to keep
	 * @return
	 */
	private HttpClient getNewHttpClient(HttpParams params) {
		// Registers http on port 80 and https on port 443 with a connection manager that can be
		// shared across threads.
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If building the configured client throws, this falls back to a default client
			// with the given params but without the custom scheme registry.
			return new DefaultHttpClient(params);
		}
	}
}
