/*
 * Registers a watch with the remote watches service, then polls it for new items until
 * deactivated. activate checks the interval, POSTs the contextType, owner and provider under
 * "data", and keeps the returned id; it then starts a Timer whose task GETs the new-items endpoint
 * every interval milliseconds. Each response is passed to a Handler, which builds Item objects and
 * hands them to the callback. deactivate DELETEs the watch by its stored id and stops the timer,
 * so it only makes sense after a successful activate.
 */
package com.intel.core.context;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.intel.api.Intel;
import com.intel.common.Logger;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Watch {
	/**
	 * Server-assigned id, set by a successful activate and used by deactivate to address the
	 * watch.
	 */
	private String id;
	private String contextType;
	private String owner;
	private String provider;
	/**
	 * Boxed so that an interval never set stays null, which activate rejects; it also serves as
	 * the polling period in milliseconds.
	 */
	private Integer interval;
	/**
	 * Set on every activate call, even one that then fails, and read by the handler when items
	 * arrive.
	 */
	private Callback callback;
	/**
	 * Runs the polling task on its own background thread; null until the first successful
	 * activate.
	 */
	private Timer timer;

	
	public String getId() {
		return id;
	}

	public String getContextType() {
		return contextType;
	}

	public void setContextType(String contextType) {
		this.contextType = contextType;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getProvider() {
		return provider;
	}
	
	public void setProvider(String provider) {
		this.provider = provider;
	}
	

	/**
	 * Unboxes the field, so calling this before setInterval ends in a NullPointerException.
	 */
	public int getInterval() {
		return interval;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public void activate(Callback callback) throws ContextException {
		this.callback = callback;
		// The interval is checked before the watch is registered, since newItems() needs it.
		if (interval != null && interval.intValue() > 0){
			//interval is ok
		}else{
			throw new ContextException(
					"Invalid parameter. 'interval' is required field, stating a positive value.");
		}
		String authorization = "";
		
		try {
			// A missing three-legged login becomes a ContextException before any request is sent.
			authorization = Intel.auth
					.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new ContextException(
					"Authentication required to perform this action", ex);
		}
		
		try {
			SyncroRestService service = new SyncroRestService(Settings.getWatchesURL());
			service.addHeader("authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			
			// Null fields are left out of the body, e.g. only contextType "x" gives
			// {"data":{"contextType":"x"}}.
			JSONObject jWatch = new JSONObject();

			if (contextType != null){
				jWatch.put("contextType", contextType);
			}
			if (owner != null){
				jWatch.put("owner", owner);
			}
			if (provider != null){
				jWatch.put("provider", provider);
			}
		
			JSONObject aRoot = new JSONObject();
			aRoot.put("data", jWatch);
			
			Logger.debug("watch: "+aRoot.toString());
			
			service.setObject(aRoot.toString());
			ServiceResponse serviceResponse = service.executeResponse(SyncroRestService.POST);
			// Only 201 counts as a created watch.
			if (serviceResponse.getResponseCode() != SyncroRestService.HTTP_CREATED) {
				Utils.errorMessage(serviceResponse);
			}else{
				// extracting data
				JSONObject jRoot = serviceResponse.getJson();
				JSONObject jData = jRoot.getJSONObject("data");
				id = jData.getString("id");
				
				// Creating a new interval for checking new items
				newItems();
			}
		} catch (RestException e) {
			// A RestException is wrapped as is; any other failure, such as a missing "data" or
			// "id" in the reply, gets the generic message.
			throw new ContextException(e);
		} catch (Exception e) {
			throw new ContextException("Error to perform this action", e);
		}
		
	}
	
	private void newItems() {
		// TimerTask that fetches new items and hands them to the handler
		TimerTask checkItems = new TimerTask(){
			public void run(){
				// If authorization fails here the error is only logged, and the request still goes
				// out with an empty Authorization header.
				String authorization = "";
				try {
					authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
				} catch (NotAuthenticatedException ex) {
					Logger.error(ex.getMessage());
				}
				SyncroRestService service = new SyncroRestService(Settings.getWatchesURL()+"/newitems");
				service.addHeader("Authorization", authorization);
				try {
					ServiceResponse response = service.executeResponse(SyncroRestService.GET);
					// The response is handed to the handler so parsing and the callback run on the
					// handler's thread, not on the timer thread.
					Message msg = new Message();
					msg.obj = response;
					handler.sendMessage(msg);
				} catch (Exception e){
					Logger.error(e.getMessage());
				}
			}
		};
		
		// A second activate stops the first timer before starting its own.
		if (timer != null){
			timer.cancel();
		}
		timer = new Timer();
		// First poll runs immediately (delay 0), then every interval milliseconds.
		timer.scheduleAtFixedRate(checkItems, 0, interval);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	try {
        		ServiceResponse response = (ServiceResponse) msg.obj;
        		// Only a 200 reply with a non-empty data.items array reaches the callback; empty
        		// polls are dropped silently.
        		if (response.getResponseCode() == SyncroRestService.HTTP_OK){
        			if (response.getJson().getJSONObject("data").getJSONArray("items").length() > 0){
        				List<Item> listItems = new ArrayList<Item>();
        				JSONArray jItems = response.getJson().getJSONObject("data").getJSONArray("items");
        				for (int i=0; i<jItems.length(); i++){
        					listItems.add(new Item(jItems.getJSONObject(i)));
        				}
        				callback.onNotification(listItems);
        			}
        		}
			} catch (Exception e) {
				// Errors while parsing items or inside the callback are logged and not rethrown,
				// so polling goes on.
				Logger.error(e.getMessage());
			}
         }
     };

	public void deactivate() throws ContextException {
		
		String authorization = "";
		
		try {
			authorization = Intel.auth
					.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new ContextException(
					"Authentication required to perform this action", ex);
		}
		
		try {
			// The id is added to the watches URL as a path segment.
			SyncroRestService service = new SyncroRestService(Settings.getWatchesURL(), this.id);
			service.addHeader("authorization", authorization);
			ServiceResponse serviceResponse = service.executeResponse(SyncroRestService.DELETE);
			// On a reply other than 204 Utils.errorMessage throws first, so polling keeps running.
			if (serviceResponse.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT) {
				Utils.errorMessage(serviceResponse);
			}
			if (timer!=null){
				// cancel stops future runs of the task, and purge removes cancelled tasks from the
				// timer's queue.
				timer.cancel();
				timer.purge();
			}
		} catch (RestException e) {
			throw new ContextException(e);
		} catch (Exception e) {
			throw new ContextException("Error to perform this action", e);
		}
		
	}

}
