package com.intel.util;

import android.os.Bundle;

import com.intel.common.Settings;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Contains utility functions.
 */
public class Utils
{

    /**
     * Constructor.
     */
    private Utils()
    {

    }

    /**
     * Gets authorization request uri to authorize via identity service.
     * 
     * @param clientId the client id of the device.
     * @param clientSecret the client secret of the device (not sent in the request).
     * @param redirectUri the redirect url for return of auth code.
     * @param state the value to be matched for verification.
     * @param scope the scope of access to be requested by the device.
     * @param provider the identity provider.
     * @param locale the client locale
     * @param action the action to be performed via identity service.
     * @return the authorization request uri
     */
    public static String getAuthorizationRequestUrl(String clientId, String clientSecret,
            String redirectUri, String state, String scope, String provider, String locale,
            String action)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(Settings.getCloudServiceEndpoint());
        sb.append("/identityui/v2/auth?");
        sb.append("client_id=");
        sb.append(getEncodedUrl(clientId));
        sb.append("&redirect_uri=");
        // Every value is URL-encoded, so spaces, "&" and "=" stay inside their parameter.
        sb.append(getEncodedUrl(redirectUri));
        sb.append("&state=").append(getEncodedUrl(state));
        sb.append("&scope=").append(getEncodedUrl(scope));
        // The provider parameter is left out completely when it is null, while a null locale or
        // action is appended as the literal text "null".
        if (provider != null)
        {
            sb.append("&provider=").append(getEncodedUrl(provider));
        }
        sb.append("&locale=").append(getEncodedUrl(String.valueOf(locale)));
        sb.append("&action=").append(getEncodedUrl(String.valueOf(action)));
        sb.append("&response_type=code");
        sb.append("&auto_register=true");

        return sb.toString();
    }

    /**
     * Gets random state parameter for authorization request.
     * 
     * @return the state parameter.
     */
    public static String getRandomState()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Gets encoded url for the input.
     * 
     * @param url the url that needs to be encoded.
     * @return the encoded url.
     */
    private static String getEncodedUrl(String url)
    {
        String encodedurl = "";
        try
        {
            // If encoding fails, this method returns an empty string instead of throwing.
            encodedurl = URLEncoder.encode(url, "UTF-8");
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
        return encodedurl;
    }

    /**
     * Gets encoded Url after $filter Param.
     * 
     * @param completeUrl complete url containing $filter query
     * @return encoded url
     */
    public static String encodeAfterFilterParam(String completeUrl)
    {
        String encodedUrl = completeUrl;
        String urlParam = "$filter=";
        String amp = "&";

        if (encodedUrl != null && encodedUrl.contains(urlParam))
        {
            int firstInd = 0;
            // Only the first "$filter=" is handled. For example, "a?$filter=x eq 1&top=5" becomes
            // "a?$filter=x+eq+1&top=5": only the text up to the next "&" is encoded.
            int filterParamInd = encodedUrl.indexOf(urlParam);
            int lastInd = encodedUrl.length();

            String beforeFilterParamUrl = encodedUrl.substring(firstInd, filterParamInd);
            String afterFilterParamUrl = encodedUrl.substring((filterParamInd + urlParam.length()),
                    lastInd);

            if (afterFilterParamUrl.contains(amp))
            {
                int ampInd = afterFilterParamUrl.indexOf(amp);

                String encodeAfterFilterParamUrl = afterFilterParamUrl.substring(0, ampInd);

                String ampAfterFilterParamUrl = afterFilterParamUrl.substring(ampInd,
                        afterFilterParamUrl.length());

                encodeAfterFilterParamUrl = getEncodedUrl(encodeAfterFilterParamUrl);

                afterFilterParamUrl = encodeAfterFilterParamUrl + ampAfterFilterParamUrl;
            }
            else
            {
                afterFilterParamUrl = getEncodedUrl(afterFilterParamUrl);
            }

            encodedUrl = beforeFilterParamUrl + urlParam + afterFilterParamUrl;
        }

        return encodedUrl;
    }

    /**
     * Format's Url or Endpoint by replacing the placeholders with the values passed in by caller
     * 
     * @param uri - The URI to be formatted
     * @param uriParams A Bundle containing the values of variables to be inserted into the uri
     * @return formatted URI
     */
    public static String formatUrl(String uri, Bundle uriParams)
    {
        String retValue = uri;

        try
        {
            // A null Bundle throws a NullPointerException here, because only
            // UnsupportedEncodingException is caught.
            for (String key : uriParams.keySet())
            {
                Object obj = uriParams.get(key);

                // A null value in the bundle throws a NullPointerException at getClass(). Types
                // other than String, Boolean, Integer and Double leave their placeholder
                // unreplaced.
                if (obj.getClass() == String.class || obj.getClass() == Boolean.class
                        || obj.getClass() == Integer.class
                        || obj.getClass() == Double.class)
                {
                    // Each placeholder is written as {key}. Every occurrence of it is replaced
                    // with the URL-encoded value, so "{id}" with id=5 becomes "5".
                    String arg = "{" + key + "}";
                    retValue =
                            retValue.replace(arg,
                                    URLEncoder.encode(obj.toString(), "UTF-8"));
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.getStackTrace();
        }

        return retValue;
    }

    /**
     * Throws error based on the service response.
     * 
     * @param aErrorResponse The failed servcie response that needs to be translated to an error
     */
    public static void errorMessage(ServiceResponse aErrorResponse) throws RestException, Exception
    {
        String message = "";
        final String ERROR = "error";
        int code = aErrorResponse.getResponseCode();
        JSONObject jsonError = aErrorResponse.getJson();

        // A nested "error" object produces a plain Exception without the response code, while the
        // other branches throw a RestException that carries it.
        if (jsonError.has(ERROR))
        {
            jsonError = jsonError.getJSONObject(ERROR);
            message = jsonError.getString("message");

            throw new Exception(message);
        }
        else
        {
            if (jsonError.has("Details"))
            {
                message = jsonError.getString("Details");

                throw new RestException(code, message);
            }
            else if (jsonError.has("message"))
            {
                message = jsonError.getString("message");
                throw new RestException(code, message);
            }
            else
            {
                // If none of the known fields is present, "data" is required, and getString throws
                // a JSONException when it is missing.
                message = jsonError.getString("data");
                // Trim the Error Part
                if (message.indexOf("Error:") >= 0)
                {
                    // This drops the "Error:" marker and a space after it, wherever it stands.
                    message = message.replaceFirst("Error: ?", "");
                }

                throw new RestException(code, message);
            }
        }
    }

    /**
     * Adds single quotes to the parameter passed.
     * 
     * @param aObj the value that needs quotes around it
     * @return the string with quotes around the parameter
     */
    public static String addQuotes(Object aObj)
    {
        StringBuilder result = new StringBuilder();
        // Only strings get quotes: "abc" becomes 'abc', 5 stays 5, and null becomes "null". A quote
        // inside the string is doubled, as OData escapes it: "O'Neil" becomes 'O''Neil'.
        if (aObj != null && aObj instanceof String)
        {
            result.append("'");
            result.append(aObj.toString().replace("'", "''"));
            result.append("'");
        }
        else
        {
            result.append(aObj);
        }

        return result.toString();
    }
}
