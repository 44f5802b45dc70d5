/*
 * Holds a user profile parsed from JSON: the id, the validated value as text, a list of emails and
 * a list of accounts. The JSON constructor keeps the object and calls jsonToObject, which needs
 * the keys userId, validated, emails and accounts. It throws JSONException if any key is missing
 * or holds the wrong type. After the no-argument constructor the lists stay null until set.
 */
package com.intel.core.user;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails {

	/**
	 * Starts as an empty object, so calling jsonToObject after the no-argument constructor throws
	 * JSONException on the first missing key.
	 */
	private JSONObject userDetailsJson = new JSONObject();
	private String userId;
	private String validated;
	private List<String> emails;
	private List<Account> accounts;

	public UserDetails() {
		super();
	}

	public UserDetails(JSONObject userDetails) throws JSONException {
		super();
		// Stores a reference to the caller's object, so later changes to it show in this field.
		this.userDetailsJson = userDetails;

		jsonToObject();
	}

	public void jsonToObject() throws JSONException {

		this.userId = userDetailsJson.getString("userId");
		this.validated = userDetailsJson.getString("validated");

		JSONArray jEmails = userDetailsJson.getJSONArray("emails");
		this.emails = new ArrayList<String>();
		int index = 0;
		for (index = 0; index < jEmails.length(); index = index + 1) {
			// Each element is read with getString, and array order is kept.
			this.emails.add(jEmails.getString(index));
		}

		JSONArray jAccounts = userDetailsJson.getJSONArray("accounts");
		this.accounts = new ArrayList<Account>();
		for (index = 0; index < jAccounts.length(); index = index + 1) {
			// Each element must be a JSON object; it is handed to Account in array order.
			this.accounts.add(new Account(jAccounts.getJSONObject(index)));
		}
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getValidated() {
		return this.validated;
	}

	public void setValidated(String validated) {
		this.validated = validated;
	}

	public List<String> getEmails() {
		return this.emails;
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

	public List<Account> getAccounts() {
		return this.accounts;
	}

	public void setAccounts(List<Account> accounts) {
		this.accounts = accounts;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("UserDetails [userId=");
		builder.append(this.userId);
		builder.append(", validated=");
		builder.append(this.validated);
		builder.append(", emails=");
		final StringBuffer mails = new StringBuffer();
		// Emails are joined with no separator, so ["a@x", "b@y"] prints as a@xb@y.
		for (final String email : this.emails) {
			mails.append(email);
		}
		builder.append(mails);
		builder.append(", accounts=");
		final StringBuffer acc = new StringBuffer();
		for (final Account account : this.accounts) {
			acc.append(account.toString());
		}
		builder.append(acc);
		builder.append("]");
		return builder.toString();
	}
}
