package com.intel.core.user;

import org.json.JSONObject;

/**
 * One entry of the "accounts" array of the user details JSON. The service gives no fixed set of
 * keys for it, so the entry is kept as it arrived in accountJson.
 */
public class Account {

	private JSONObject accountJson;

	public Account(JSONObject account) {
		super();
		// The entry is kept by reference, not copied, so later edits to the caller's object show
		// here.
		this.accountJson = account;
	}

	public JSONObject getAccountJson() {
		return this.accountJson;
	}

	/**
	 * Prints every key of the entry as it arrived.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Account [");
		builder.append(this.accountJson);
		builder.append("]");
		return builder.toString();
	}
}
