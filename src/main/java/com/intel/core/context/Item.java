package com.intel.core.context;

import com.intel.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an to-be-shared object.
 */
public class Item implements JSONable {

    /**
     * Identifier of the context information objects (hexadecimal id).
     */
    private String id;
    /**
     * Server modified time that shows the most recent time of the item.
     */
    private String serverModifiedTime;
    /**
     * Owner of the context information. Every authorized user can have its own historical user state.
     */
    private String owner;
    /**
     * Provider of the context information item.
     */
    private String provider;
    /**
     * Server created time of the historical state item.
     */
    private String serverCreatedTime;
    /**
     * Item Type.
     */
    private String contextType;
    /**
     * Client creation time on client time.
     */
    private String clientCreatedTime;
    /**
     * Context value.
     */
    private JSONObject value;

    /**
     * Extra information.
     */
    private JSONObject extension;


    /**
     * Item constructor.
     *
     * @param jsonObject to fill the item information.
     * @throws JSONException if a JSONException occurs.
     */
    public Item(final JSONObject jsonObject) throws JSONException {
        jsonToObject(jsonObject);
    }

    /**
     * Item constructor.
     *
     * @param contextType to define the context type of the item.
     */
    public Item(final Context.Types contextType) {
        // Only the context type is set. value stays null until setValue is called, and
        // objectToJson would then send it as absent.
        this.contextType = contextType.toString();
    }


    /**
     * This method converts the object to JSON.
     *
     * @return JSONObject, this object in JSON format.
     */
    public JSONObject objectToJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("contextType", contextType);
        // value is always written, unlike the optional fields below. The org.json library drops
        // the key when the value is null.
        json.put("value", value);
        if (extension != null) {
            json.put("extension", extension);
        }
        if (id != null) {
            json.put("id", id);
        }
        if (owner != null) {
            json.put("owner", owner);
        }
        if (provider != null) {
            json.put("provider", provider);
        }
        if (serverModifiedTime != null) {
            json.put("serverModifiedTime", serverModifiedTime);
        }
        if (serverCreatedTime != null) {
            json.put("serverCreatedTime", serverCreatedTime);
        }
        if (clientCreatedTime != null) {
            json.put("clientCreatedTime", clientCreatedTime);
        }
        return json;
    }

    /**
     * Json to Object.
     *
     * @param aJsonObject aJsonObject
     * @throws JSONException by convert json to object
     */
    public void jsonToObject(final JSONObject aJsonObject) throws JSONException {
        // All fields except extension are read with getString or getJSONObject, so any missing key
        // throws JSONException. Server responses must contain the full set.
        id = aJsonObject.getString("id");
        contextType = aJsonObject.getString("contextType");
        value = aJsonObject.getJSONObject("value");
        if (aJsonObject.has("extension")) {
            // extension is reset only when present. Otherwise a value from an earlier fill
            // survives a reparse of the same Item.
            extension = aJsonObject.getJSONObject("extension");
        }
        owner = aJsonObject.getString("owner");
        provider = aJsonObject.getString("provider");
        clientCreatedTime = aJsonObject.getString("clientCreatedTime");
        serverCreatedTime = aJsonObject.getString("serverCreatedTime");
        serverModifiedTime = aJsonObject.getString("serverModifiedTime");
    }

    /**
     * Identifier of the context information objects (hexadecimal id).
     *
     * @return the id
     */
    public String getId() {
        return id;
    }


    /**
     * Server modified time that shows the most recent time of the item.
     *
     * @return the ServerModifiedTime
     */
    public String getServerModifiedTime() {
        return serverModifiedTime;
    }

    /**
     * Server modified time that shows the most recent time of the item.
     *
     * @param serverModifiedTime the serverModifiedTime to set
     */
    public void setServerModifiedTime(final String serverModifiedTime) {
        this.serverModifiedTime = serverModifiedTime;
    }

    /**
     * Owner of the context information. Every authorized user can have its own historical user state.
     *
     * @return the Owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Owner of the context information. Every authorized user can have its own historical user state.
     *
     * @param owner the owner to set
     */
    public void setOwner(final String owner) {
        this.owner = owner;
    }

    /**
     * Provider of the context information item.
     *
     * @return the provider
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Provider of the context information item.
     *
     * @param provider the provider to set
     */
    public void setProvider(final String provider) {
        this.provider = provider;
    }

    /**
     * Server created time of the historical state item.
     *
     * @return the ServerCreatedTime
     */
    public String getServerCreatedTime() {
        return serverCreatedTime;
    }

    /**
     * Server created time of the historical state item.
     *
     * @param serverCreatedTime the serverCreatedTime to set
     */
    public void setServerCreatedTime(final String serverCreatedTime) {
        this.serverCreatedTime = serverCreatedTime;
    }

    /**
     * Item Type.
     *
     * @return the contextType
     */
    public String getContextType() {
        return contextType;
    }


    /**
     * Client creation time on client time.
     *
     * @return the ClientCreatedTime
     */
    public String getClientCreatedTime() {
        return clientCreatedTime;
    }

    /**
     * Client creation time on client time.
     *
     * @param clientCreatedTime the clientCreatedTime to set
     */
    public void setClientCreatedTime(final String clientCreatedTime) {
        this.clientCreatedTime = clientCreatedTime;
    }

    /**
     * Context value.
     *
     * @return the Value
     */
    public JSONObject getValue() {
        return value;
    }

    /**
     * Context value.
     *
     * @param value the value to set
     */
    public void setValue(final JSONObject value) {
        this.value = value;
    }

    /**
     * Extra information.
     *
     * @return the Extension
     */
    public JSONObject getExtension() {
        return extension;
    }

    /**
     * Extra information.
     *
     * @param extension the extension to set
     */
    public void setExtension(final JSONObject extension) {
        this.extension = extension;
    }
}
