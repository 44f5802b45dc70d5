/*
 * Holds one entry of a recommendation or feedback list, filled from a JSON object by jsonToObject
 * and read through getters. It can be filled through the constructor or on an empty instance. Four
 * keys are required and the rest are copied only when present, so absent optional values stay null
 * on a new instance.
 */
package com.intel.core.recommendation;

import com.intel.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RecommendationItem object represents one entry of a recommendation or
 * feedback list returned from the API.
 */
public class RecommendationItem implements JSONable {
	
	private String id;
	private String apiKey;
	private String userID;
	private String sourceItemId;
	private String targetItemId;
	private String targetItemUri;
	/**
	 * Boxed so that null can mean the key was absent rather than a value of zero.
	 */
	private Double similarityFactor;
	private Double userEstimatedRate;
	private String source;	
	/**
	 * Kept as raw JSON objects; their contents are not checked or converted.
	 */
	private JSONObject targetItem;
	private JSONObject actionPayload;

	public RecommendationItem () {}
	
	/**
	 * Fails with JSONException if any of the required keys read in jsonToObject is missing.
	 */
	public RecommendationItem(JSONObject aJsonObject) throws JSONException{
		jsonToObject(aJsonObject);		
	}
	
	/**
	 * _id, ApiKey, Source and TargetItemId are read with getString, which throws JSONException
	 * when a key is missing, leaving earlier assignments in place. Optional keys are guarded by
	 * has(). When an optional key is absent the field keeps whatever value it had, so reusing one
	 * instance for a second object can carry values over.
	 */
	public void jsonToObject(JSONObject aJsonObject) throws JSONException {
		id = aJsonObject.getString("_id");
		apiKey = aJsonObject.getString("ApiKey");
		source = aJsonObject.getString("Source");
		targetItemId = aJsonObject.getString("TargetItemId");
		if(aJsonObject.has("UserId"))
			userID = aJsonObject.getString("UserId");
		if(aJsonObject.has("SourceItemId"))
			this.sourceItemId = aJsonObject.getString("SourceItemId");
		if(aJsonObject.has("TargetItemUri"))
			this.targetItemUri = aJsonObject.getString("TargetItemUri");
		if(aJsonObject.has("SimilarityFactor"))
			similarityFactor = aJsonObject.getDouble("SimilarityFactor");
		if(aJsonObject.has("UserEstimatedRate"))
			userEstimatedRate = aJsonObject.getDouble("UserEstimatedRate");
		if(aJsonObject.has("TargetItem"))
			this.targetItem = aJsonObject.getJSONObject("TargetItem");
		if(aJsonObject.has("ActionPayload"))
			this.actionPayload = aJsonObject.getJSONObject("ActionPayload");
			
	}

	public JSONObject objectToJson() throws JSONException {
		return null;
	}

	/*
	 * getters and setters
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}


	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public String getTargetItemId() {
		return targetItemId;
	}
	
	public void setTargetItemId(String targetItemId) {
		this.targetItemId = targetItemId;
	}

	public Double getUserEstimatedRate() {
		return userEstimatedRate;
	}

	public void setUserEstimatedRate(Double estimatedItemRate) {
		this.userEstimatedRate = estimatedItemRate;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceItemId() {
		return sourceItemId;
	}

	public void setSourceItemId(String sourceItemId) {
		this.sourceItemId = sourceItemId;
	}

	public String getTargetItemUri() {
		return targetItemUri;
	}

	public void setTargetItemUri(String targetItemUri) {
		this.targetItemUri = targetItemUri;
	}

	public Double getSimilarityFactor() {
		return similarityFactor;
	}

	public void setSimilarityFactor(Double similarityFactor) {
		this.similarityFactor = similarityFactor;
	}

	public JSONObject getTargetItem() {
		return targetItem;
	}

	public void setTargetItem(JSONObject targetItem) {
		this.targetItem = targetItem;
	}

	public JSONObject getActionPayload() {
		return actionPayload;
	}

	public void setActionPayload(JSONObject actionPayload) {
		this.actionPayload = actionPayload;
	}

}
