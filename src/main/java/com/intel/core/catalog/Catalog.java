/*
 * Serves as the catalog entry point: it hands out one shared CatalogAdmin and fetches a single
 * collection by dataset and collection id. The fetch checks both ids, gets a three-legged
 * authorization from Intel.auth, and sends a GET built from the catalog base URL, "datasets", the
 * dataset id and "collections/<collectionId>". It then turns the response's data object into a
 * CatalogCollection.
 */
package com.intel.core.catalog;

import com.intel.api.CatalogAPI;
import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.CatalogException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

/**
 * Entry point to the catalog service.
 */
public class Catalog implements CatalogAPI 
{
	/**
	 * Static, so every Catalog instance returns the same CatalogAdmin, which is created on the
	 * first getAdmin call.
	 */
	private static CatalogAdmin admin;
	
	/**
	 * Constructor
	 */
	public Catalog() 
	{

	}
	
	/**
	 * Get the CatalogAdmin object
	 */
	public CatalogAdmin getAdmin() 
	{
		if ( admin == null ){
			admin = new CatalogAdmin();
		}
		return admin;
	}

	
	/**
	 * Get the collection using datasetId and collectionId
	 */
	@Override
	public CatalogCollection getCollectionById( String datasetId, String collectionId ) throws CatalogException 
	{
		CatalogCollection collection = null;
		
		// Null and empty ids are both rejected before any authorization is requested.
		if ( datasetId == null || datasetId.length() == 0 || 
			 collectionId == null || collectionId.length() == 0 ) 
		{
			throw new CatalogException( "The datasetId and collectionId are required." );
		}
		
		String authorization = null;
		try {
			// A NotAuthenticatedException becomes a CatalogException that keeps it as the cause.
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}
		
		try 
		{
			StringBuilder collectionUri = new StringBuilder( "collections" );
			collectionUri.append( "/" );
			collectionUri.append( collectionId );
			
			SyncroRestService service = new SyncroRestService( Settings.getCatalogBaseURL() , 
					"datasets", datasetId, collectionUri.toString() );
			service.addHeader( "Authorization", authorization );
			service.addHeader( "Content-Type", "application/json" );
			
			ServiceResponse response = service.executeResponse( SyncroRestService.GET );
			// Only 200 OK counts as success; the collection is read from the response's data
			// object, not from the top level.
			if ( response.getResponseCode() == SyncroRestService.HTTP_OK ) {
				collection = new CatalogCollection( response.getJson().getJSONObject("data") );
			}
			else {
				// On a non-200 status errorMessage throws.
				Utils.errorMessage( response );
			}
		} 
		catch (RestException e) {
			// RestException is caught before the general Exception so its own message is kept
			// rather than the generic text, though the exception itself is not attached as the
			// cause.
			throw new CatalogException( e.getMessage() );
		} 
		catch (Exception e) {
			throw new CatalogException( "Error to perform this action" , e);
		}
	
		// Returns null if Utils.errorMessage returns without throwing.
		return collection;
	}

}
