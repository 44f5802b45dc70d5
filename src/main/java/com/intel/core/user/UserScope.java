/*
 * Wraps the scope names from a JSON object's "scopes" array, copied in order into a new list. A
 * missing or non-array key throws JSONException. The no-argument constructor leaves the list null
 * until setScopes is called.
 */
package com.intel.core.user;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserScope {

	private List<String> scopes;

	public UserScope() {
		super();
	}

	public UserScope(JSONObject jsonScopes) throws JSONException {
		super();

		JSONArray jsonArrayScopes = jsonScopes.getJSONArray("scopes");

		this.scopes = new ArrayList<String>();
		for (int i = 0; i < jsonArrayScopes.length(); i = i + 1) {
			this.scopes.add(jsonArrayScopes.getString(i));
		}
	}

	public List<String> getScopes() {
		return this.scopes;
	}

	public void setScopes(List<String> scopes) {
		this.scopes = scopes;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("UserScope [scopes=");
		final StringBuffer sb = new StringBuffer();
		// Names are joined with no separator, so read and write print as readwrite.
		for (final String scope : this.scopes) {
			sb.append(scope);
		}
		builder.append(sb);
		builder.append("]");
		return builder.toString();
	}

}
