package com.intel.core.catalog;

import com.intel.util.JSONable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schema implements JSONable {

	private String name;
	private String serverModifiedTime;
	private String visibility;
	private String owner;
	private Integer version;
	private String link;
	private boolean active;
	private JSONArray usedBy;
	private JSONObject schema;

	public Schema() {
	}

	/**
	 * Visibility defaults to "private" when not given.
	 */
	public Schema(String name, JSONObject schema) {
		this.name = name;
		this.schema = schema;
		this.visibility = "private";
	}

	public Schema(String name, JSONObject schema, String visibility) {
		this.name = name;
		this.schema = schema;
		this.visibility = visibility;
	}

	/*
	 * Convert JSON to Schema object
	 * @see
	 * com.intel.util.JSONable#jsonToObject(org.json.JSONObject)
	 */

	@Override
	public void jsonToObject(JSONObject aJsonObject) throws JSONException {
		// Every key is required; a missing one throws JSONException, leaving the fields set so far
		// already updated.
		this.name = aJsonObject.getString("name");
		this.serverModifiedTime = aJsonObject.getString("server_modified_time");
		this.visibility = aJsonObject.getString("visibility");
		this.owner = aJsonObject.getString("owner");
		this.version = aJsonObject.getInt("version");
		this.link = aJsonObject.getString("link");
		this.active = aJsonObject.getBoolean("active");
		this.usedBy = aJsonObject.getJSONArray("usedBy");
		this.schema = aJsonObject.getJSONObject("schema");
	}

	/**
	 * Only schema and visibility are sent, wrapped as {"data":{...}}. Visibility is lower-cased,
	 * and a null value falls back to "private". Name, version and the server-set fields are never
	 * included.
	 */
	@Override
	public JSONObject objectToJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("schema", this.schema);
		data.put("visibility", this.visibility != null ? this.visibility.toLowerCase() : "private");

		JSONObject json = new JSONObject();
		json.put("data", data);

		return json;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the visibility
	 */
	public String getVisibility() {
		return visibility;
	}

	/**
	 * @param visibility
	 *            the visibility to set
	 */
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	/**
	 * @return the version
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * @return the schema
	 */
	public JSONObject getSchema() {
		return schema;
	}

	/**
	 * @param schema
	 *            the schema to set
	 */
	public void setSchema(JSONObject schema) {
		this.schema = schema;
	}

	/**
	 * @return the serverModifiedTime
	 */
	public String getServerModifiedTime() {
		return serverModifiedTime;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @return the active
	 */
	public boolean getActive() {
		return active;
	}

	/**
	 * @return the usedBy
	 */
	public JSONArray getUsedBy() {
		return usedBy;
	}

}
