/*
 * Holds a location and a time, and asks two behavior services what they predict for that point.
 * Both query methods follow the same order: they check that all three fields are set, get a
 * three-legged authorization, then send a GET with lat, lon and timestamp parameters. They parse
 * the "items" array only on HTTP_OK. Any other status goes to Utils.errorMessage, and if that
 * returns, the list comes back empty. Every failure leaves the method as a ContextException.
 */
package com.intel.core.context;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.ContextException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an Behavior entity to find some behavior types or Point Of Interest.
 */
public class Behavior {

	private Double latitude;
	private Double longitude;
	private String time;
	
	public Behavior(Double latitude, Double longitude, String time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	/**
	 * Returns a list of <b>NextDestination</b> objects for this behavior's
	 * latitude, longitude and time.
	 * 
	 * @return	NextDestination list.
	 * @throws	ContextException
	 */
	public List<NextDestination> getPossibleNextDestinations() throws ContextException {
		
		SyncroRestService service;
		ServiceResponse response;
		String authorization = "";		
		List<NextDestination> nextDestinations = new ArrayList<NextDestination>();
		
		// The check runs before authorization, so invalid input never asks for a token or sends a
		// request.
		if (latitude == null || longitude == null || time == null) {			
			throw new ContextException("Invalid parameter. 'latitude', 'longitude' and time are required fields.");
		}
		
		try {
			// A missing three-legged login becomes a ContextException rather than a
			// NotAuthenticatedException.
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new ContextException("Authentication required to perform this action", ex);
		}
		service = new SyncroRestService(Settings.getBehaviorPlaces());
		service.addHeader("authorization", authorization);
		// Double.toString formats the coordinates, so 45.5 is sent as "45.5".
		service.addParam("lat", latitude.toString());
		service.addParam("lon", longitude.toString());
		service.addParam("timestamp", time);
		try {
			response = service.executeResponse(SyncroRestService.GET);
			if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
				NextDestination nextDestination = null;
				JSONArray items = response.getJson().getJSONArray("items");
				JSONObject centroid = null;
				for (int i = 0; i < items.length(); i++) {
					nextDestination = new NextDestination();
					// Each item needs "poi-type", "weight", "distance-factor" and a "centroid"
					// object with "lat" and "lon". If one is missing, the resulting JSONException
					// lands in the generic catch below, and the whole call fails with no partial
					// list.
					nextDestination.setPoiType(items.getJSONObject(i).getString("poi-type"));
					nextDestination.setWeight(items.getJSONObject(i).getDouble("weight"));
					nextDestination.setDistanceFactor(items.getJSONObject(i).getDouble("distance-factor"));
					centroid = items.getJSONObject(i).getJSONObject("centroid");
					nextDestination.setLon(centroid.getDouble("lon"));
					nextDestination.setLat(centroid.getDouble("lat"));
					nextDestinations.add(nextDestination);
				}
			} else {
				// When errorMessage returns without throwing, execution falls through and the
				// still-empty list is returned.
				Utils.errorMessage(response);
			}
			return nextDestinations;
		} catch (RestException e) {
			throw new ContextException(e);
		} catch (Exception e) {
			throw new ContextException("Error to perform this action", e);
		}
	}
	
	/**
	 * Returns a list of <b>PointOfInterest</b> objects for this behavior's
	 * latitude, longitude and time.
	 * 
	 * @return	PointOfInterest list.
	 * @throws	ContextException
	 */
	public List<PointOfInterest> getPointOfInterestWeights() throws ContextException {
		
		SyncroRestService service;
		ServiceResponse response;
		String authorization = "";		
		List<PointOfInterest> points = new ArrayList<PointOfInterest>();
		
		if (latitude == null || longitude == null || time == null) {			
			throw new ContextException("Invalid parameter. 'latitude', 'longitude' and time are required fields.");
		}
		
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new ContextException("Authentication required to perform this action", ex);
		}
		// The same flow as getPossibleNextDestinations, but against the POI endpoint and with a
		// different item shape.
		service = new SyncroRestService(Settings.getBehaviorPOIsURL());
		service.addHeader("authorization", authorization);
		service.addParam("lat", latitude.toString());
		service.addParam("lon", longitude.toString());
		service.addParam("timestamp", time);
		try {
			response = service.executeResponse(SyncroRestService.GET);
			if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
				PointOfInterest point = null;
				JSONArray items = response.getJson().getJSONArray("items");
				JSONObject attributes = null;
				for (int i = 0; i < items.length(); i++) {
					point = new PointOfInterest();
					// The weight sits on the item itself, while cuisine and price sit in its
					// nested "attributes" object. A missing key fails the whole call.
					point.setWeight(items.getJSONObject(i).getDouble("weight"));
					attributes = items.getJSONObject(i).getJSONObject("attributes");
					point.setCuisine(attributes.getString("cuisine"));
					point.setPrice(attributes.getDouble("price"));
					points.add(point);
				}
			} else {
				Utils.errorMessage(response);
			}
			return points;
		} catch (RestException e) {
			throw new ContextException(e);
		} catch (Exception e) {
			throw new ContextException("Error to perform this action", e);
		}
	}
}
