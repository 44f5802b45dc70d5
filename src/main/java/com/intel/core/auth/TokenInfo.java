package com.intel.core.auth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validity details of the current user's access token, read from the token info reply:
 * isValid, freshness, secondsRemaining and scopes.
 */
public class TokenInfo {

	/**
	 * Boxed types, yet never null after construction, because the constructor requires every key.
	 */
	private Boolean isValid;
	private Integer freshness;
	private Integer secondsRemaining;
	private List<String> scopes;

	public TokenInfo(JSONObject tokenInfo) throws JSONException {
		super();

		// Every key is required: a missing key or wrong type throws JSONException. An empty
		// "scopes" array gives an empty list.
		this.isValid = tokenInfo.getBoolean("isValid");
		// getInt truncates a fractional number, so 12.7 gives 12.
		this.freshness = tokenInfo.getInt("freshness");
		this.secondsRemaining = tokenInfo.getInt("secondsRemaining");

		JSONArray jsonArrayScopes = tokenInfo.getJSONArray("scopes");
		this.scopes = new ArrayList<String>();
		for (int i = 0; i < jsonArrayScopes.length(); i = i + 1) {
			this.scopes.add(jsonArrayScopes.getString(i));
		}
	}

	public Boolean isValid() {
		return this.isValid;
	}

	public Integer getFreshness() {
		return this.freshness;
	}

	public Integer getSecondsRemaining() {
		return this.secondsRemaining;
	}

	/**
	 * Returns the list held here, not a copy, so changes made by the caller show in this object.
	 */
	public List<String> getScopes() {
		return this.scopes;
	}
}
