package com.intel.util;

import com.intel.common.Logger;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON utilities.
 */
public class JSONUtils
{
    private static final String INTEGER = "Integer";
    private static final String STRING = "String";
    private static final String BIGDECIMAL = "BigDecimal";
    private static final String BOOLEAN = "Boolean";
    private static final String JSONARRAY = "JsonArray";

    /**
     * Gets an Integer for the property in the jsonobject.
     * 
     * @param jobj JSONObject from which Integer value is to be extracted
     * @param property the property name for which Integer value is to be retrieved
     * @return {@link Integer}
     */
    public static Integer getInteger(JSONObject jobj, String property)
    {
        // The cast matches what getObject returns for INTEGER; it returns null when the property
        // is missing or fails to convert.
        return (Integer) getObject(jobj, property, INTEGER);
    }

    /**
     * Gets a String for the property in the jsonobject.
     * 
     * @param jobj JSONObject from which String value is to be extracted
     * @param property the property name for which String value is to be retrieved
     * @return {@link String}
     */
    public static String getString(JSONObject jobj, String property)
    {
        return (String) getObject(jobj, property, STRING);
    }

    /**
     * Gets a BigDecimal for the property in the jsonobject.
     * 
     * @param jobj JSONObject from which BigDecimal value is to be extracted
     * @param property the property name for which BigDecimal value is to be retrieved
     * @return {@link BigDecimal}
     */
    public static BigDecimal getBigDecimal(JSONObject jobj, String property)
    {
        return (BigDecimal) getObject(jobj, property, BIGDECIMAL);
    }

    /**
     * Gets a Boolean for the property in the jsonobject.
     * 
     * @param jobj JSONObject from which Boolean value is to be extracted
     * @param property the property name for which Boolean value is to be retrieved
     * @return {@link Boolean}
     */
    public static Boolean getBoolean(JSONObject jobj, String property)
    {
        return (Boolean) getObject(jobj, property, BOOLEAN);
    }

    /**
     * Gets a JSONArray for the property in the jsonobject.
     * 
     * @param jobj JSONObject from which JSONArray value is to be extracted
     * @param property the property name for which JSONArray value is to be retrieved
     * @return {@link JSONArray}
     */
    public static JSONArray getJSONArray(JSONObject jobj, String property)
    {
        return (JSONArray) getObject(jobj, property, JSONARRAY);
    }

    /**
     * Gets an Object for the property in the jsonobject.
     * 
     * @param jobj JSONObject from which Object value is to be extracted
     * @param property the property name for which Object value is to be retrieved
     * @param type the type of the object to be extracted
     * @return {@link Object}
     */
    public static Object getObject(JSONObject jobj, String property, String type)
    {
        Object result = null;
        try
        {
            // A missing property gives null rather than an exception, and callers must handle that
            // null.
            if (jobj.has(property))
            {
                // The type must be one of the constants above; any other string leaves result as
                // null without logging anything.
                if (INTEGER.equals(type))
                {
                    // Reading through getString accepts both a JSON number and a numeric string
                    // such as "42". A value like "4.2" fails to parse and is logged, and null is
                    // returned.
                    result = Integer.valueOf(jobj.getString(property));
                }
                else if (STRING.equals(type))
                {
                    result = jobj.getString(property);
                }
                else if (BIGDECIMAL.equals(type))
                {
                    // The value goes through double first, so very large or very precise decimals
                    // can lose digits before they become a BigDecimal.
                    result = BigDecimal.valueOf(jobj.getDouble(property));
                }
                else if (BOOLEAN.equals(type))
                {
                    result = jobj.getBoolean(property);
                }
                else if (JSONARRAY.equals(type))
                {
                    result = jobj.getJSONArray(property);
                }
            }
            else
            {
                Logger.debug("JSONUtils: property [" + property + "] not found.");
            }
        }
        catch (Exception ex)
        {
            // Every conversion failure, including a null jobj, is reduced to a debug log entry and
            // a null result.
            Logger.debug("JSONUtils: Failed to convert to [" + type + "]");
        }
        return result;
    }

}
