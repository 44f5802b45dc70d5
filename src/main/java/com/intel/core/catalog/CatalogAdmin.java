/*
 * Administers the catalog service over REST: it creates, reads and deletes datasets and
 * collections, and creates, lists and deletes private schemas. Most methods check their arguments
 * first, then get a three-legged authorization from Intel.auth, build a SyncroRestService on the
 * catalog base URL with that Authorization header and run one request. An expected status code
 * leads to parsing the response, usually its data object, and any other status is handed to
 * Utils.errorMessage. The listing methods return a CatalogIterator tagged with a provider constant
 * and the option used. getCollectionByName reuses getCollections, and updatePrivateSchema reuses
 * createPrivateSchema.
 */
package com.intel.core.catalog;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.filter.Expression;
import com.intel.core.filter.FilterQuery;
import com.intel.exception.CatalogException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogAdmin
{

	/**
	 * Create Dataset
	 */
	public String createDataset(String name) throws CatalogException 
	{
		// Validation runs before the authorization call, so an empty name fails without calling
		// Intel.auth.
		if(name == null || name.length() == 0) {
			throw new CatalogException( "Invalid parameter. 'name' is required field.");
		}
		
		String result = null;
		String authorization = null;
		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}
		
		try 
		{
			// The body is wrapped as {"data":{"name":...}}, the same data envelope that successful
			// responses are read from.
			JSONObject postObj = new JSONObject();
			
			JSONObject dataObj = new JSONObject();
			dataObj.put("name", name);
			
			postObj.put( "data", dataObj );
			
			SyncroRestService service = new SyncroRestService( Settings.getCatalogBaseURL() ,  "datasets" );
			service.addHeader( "Authorization", authorization );
			service.addHeader( "Content-Type", "application/json" );
			service.setObject( postObj.toString() );
			
			ServiceResponse sResponse = service.executeResponse( SyncroRestService.POST );
			// Only 201 Created counts as success, and the new dataset's id is returned from
			// data.id. Any other status, 200 included, goes to Utils.errorMessage.
			if ( sResponse.getResponseCode() == SyncroRestService.HTTP_CREATED ) 
			{
				JSONObject data = sResponse.getJson().getJSONObject( "data" );
				result = data.getString( "id" );
			}
			else {
				// If errorMessage returns instead of throwing, result stays null and null is
				// returned.
				Utils.errorMessage( sResponse );
			}
			
		} catch (RestException e) {
			// RestException is caught ahead of Exception so it is wrapped directly, not under the
			// generic message.
			throw new CatalogException( e ); 
		} catch (Exception e) {
			throw new CatalogException("Error to perform this action", e );
		}
		return result;  
	}


	/**
	 * Create a Collection
	 */
	public CatalogCollection createCollection( String datasetId, String name, String schema) throws CatalogException 
	{
		CatalogCollection result = null;

		String authorization = null;
		if(datasetId == null || datasetId.length() == 0) {
			throw new CatalogException( "The datasetId is required." );
		}
		
		if(name == null || name.length() == 0) {
			throw new CatalogException( "The name is required." );
		}
		
		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}

		try 
		{
			JSONObject postObj = new JSONObject();

			JSONObject dataObj = new JSONObject();
			dataObj.put( "name", name );
			// org.json put removes the key when the value is null, so a null schema is left out of
			// the body rather than sent as null.
			dataObj.put( "schema", schema );

			postObj.put( "data" , dataObj );

			// POSTs to datasets/<datasetId>/collections. On 201, the created collection in the
			// response's data object becomes the returned CatalogCollection.
			SyncroRestService service = new SyncroRestService( Settings.getCatalogBaseURL() ,  "datasets" , datasetId, "collections" );
			service.addHeader( "Authorization", authorization );
			service.addHeader( "Content-Type", "application/json" );
			service.setObject( postObj.toString() );

			ServiceResponse sResponse = service.executeResponse( SyncroRestService.POST );
			if ( sResponse.getResponseCode() == SyncroRestService.HTTP_CREATED ) 
			{
				JSONObject collection = sResponse.getJson().getJSONObject( "data" );
				result = new CatalogCollection( collection );
			}
			else {
				Utils.errorMessage( sResponse );
			}

		} 
		catch (RestException e) {
			throw new CatalogException( e ); 
		} catch (Exception e) {
			throw new CatalogException("Error to perform this action" , e );
		}
		return result; 
	}
	

	/**
	 * Get the Dataset details (e.g., name, id)
	 */
	public JSONObject getDatasetById(String datasetId) throws CatalogException
	{
		JSONObject json = null;

		if ( datasetId == null || datasetId.length() == 0 ){
			throw new CatalogException( "Invalid 'datasetId' parameter. Must be a non-empty string." );
		}

		String authorization = null;
		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}

		SyncroRestService service = new SyncroRestService( Settings.getCatalogBaseURL(), "datasets", datasetId );
		service.addHeader( "Authorization", authorization );
		service.addHeader( "Content-Type", "application/json" );

		try {

			ServiceResponse response = service.executeResponse( SyncroRestService.GET );
			if ( response.getResponseCode() == SyncroRestService.HTTP_OK ) 
			{
				// Returns the whole response JSON, envelope included, rather than unwrapping
				// "data" as Catalog.getCollectionById does.
				json = response.getJson(); 
			}
			else {
				Utils.errorMessage( response );
			}

		}
		catch (RestException e) {
			// Only the RestException's message is kept here, unlike the other methods in this
			// class, which pass the exception itself.
			throw new CatalogException( e.getMessage() );
		}		
		catch (Exception e) {
			throw new CatalogException("Error to perform this action" , e );
		} 
		return json;
	}
	

	/*
	 * Get All Datasets details.
	 */
	public CatalogIterator getDatasets() throws CatalogException 
	{
		// Delegates with a fresh option and a null link, so the request is built from the option.
		CatalogOption option = new CatalogOption( null );
		return getDatasets(option,null);
	}
	
	/**
	 * Get All Datasets details.
	 */
	public CatalogIterator getDatasets( CatalogOption optionPage, String link ) throws CatalogException 
	{
		CatalogIterator result = null;
		
		String authorization = null;
		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}
		
		try 
		{
			SyncroRestService service = null;
			
			// A non-null link is used as the complete request URL, and the option's dataset id,
			// limit and offset are not applied.
			if( link != null ){
				service = new SyncroRestService( link ); 
			}
			else {
				service = new SyncroRestService( Settings.getCatalogBaseURL() ,  "datasets", optionPage.getDatasetId() );
				if ( optionPage.getLimit() != null ) {
					// $limit and $offset are added only when set; for example, limit 20 and offset
					// 40 add $limit=20 and $offset=40.
					service.addParam( "$limit", optionPage.getLimit().toString() );
				}
				if ( optionPage.getOffset() != null ) {
					service.addParam( "$offset", optionPage.getOffset().toString() );
				}	
			}
			
			service.addHeader( "Authorization", authorization );
			service.addHeader( "Content-Type", "application/json" );		
			
			// The response is mapped straight into a CatalogIterator with no status-code check.
			// The option and the provider constant are then stored on it so it records which
			// listing produced it.
			result = service.executeResponse( SyncroRestService.GET, CatalogIterator.class );	
			result.setOptionPage( optionPage );
			result.setProvider( CatalogIterator.DATASET_PROVIDER );
		}
		catch (Exception e) {
			throw new CatalogException("Error to perform this action" , e );
		} 
		return result; 
	}
	
	/**
	 * Get All Collections details from a given Dataset (e.g., name, id)
	 */
	public CatalogIterator getCollections(String datasetId) throws CatalogException 
	{
		// Builds an option holding only the dataset id and passes a null link, so the check in the
		// overload below applies to that id.
		CatalogOption option = new CatalogOption( datasetId, null );
		return getCollections(option,null);
	}
	
	/**
	 * Get All Collections details from a given Dataset (e.g., name, id)
	 */
	public CatalogIterator getCollections( CatalogOption optionPage, String link ) throws CatalogException 
	{
		CatalogIterator result = null;
		String authorization = null;
		
		// optionPage is checked only when no link is given; paging passes a null option with a link.
		if ( link == null && ( optionPage.getDatasetId() == null || optionPage.getDatasetId().length() == 0 ) )  {
			throw new CatalogException( "The datasetId is required." );
		}

		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}

		try 
		{
			SyncroRestService service = null;
			
			if( link != null ){
				service = new SyncroRestService( link ); 
			}
			else {
				service = new SyncroRestService( Settings.getCatalogBaseURL() ,  "datasets", optionPage.getDatasetId(), "collections" );
				if ( optionPage.getFilter()  != null ) {
					// The filter is serialized with toMongoDBString and sent as $filter; this is
					// how getCollectionByName narrows the results to one name.
					service.addParam( "$filter", optionPage.getFilter().toMongoDBString() );
				}
				if ( optionPage.getLimit() != null ) {
					service.addParam( "$limit", optionPage.getLimit().toString() );
				}
				if ( optionPage.getOffset() != null ) {
					service.addParam( "$offset", optionPage.getOffset().toString() );
				}
			}
			
			service.addHeader( "Authorization", authorization );
			service.addHeader( "Content-Type", "application/json" );		
			
			result = service.executeResponse( SyncroRestService.GET, CatalogIterator.class );	
			// When a link is given, optionPage may be null and is stored as null.
			result.setOptionPage( optionPage );
			result.setProvider( CatalogIterator.COLLECTION_PROVIDER );
		} 
		catch (Exception e) {
			// The stack trace is printed before wrapping, so the failure appears in standard error
			// as well as in the thrown CatalogException.
			e.printStackTrace();
			throw new CatalogException("Error to perform this action" , e );
		} 
		return result; 
	}

	/**
	 * Delete a Dataset.
	 */
	public void removeDatasetById( String datasetId ) throws CatalogException 
	{
		String authorization = null;
		
		if ( datasetId == null ){
			throw new CatalogException( "The datasetId is required." );
		}
	
		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}
		
		try 
		{				
			// Sends a DELETE to datasets/<datasetId>. 204 No Content is the only success status,
			// and nothing is returned.
			SyncroRestService service = new SyncroRestService( Settings.getCatalogBaseURL() ,  "datasets" , datasetId );
			service.addHeader( "Authorization", authorization );
			service.addHeader( "Content-Type", "application/json" );

			ServiceResponse sResponse = service.executeResponse( SyncroRestService.DELETE );	
			if ( sResponse.getResponseCode() == SyncroRestService.HTTP_NO_CONTENT ) 
			{
				//Dataset Deleted
			}
			else {
				Utils.errorMessage( sResponse );
			}
						
		} catch (RestException e) {
			throw new CatalogException( e ); 
		} catch (Exception e) {
			throw new CatalogException("Error to perform this action" , e );
		}
	}
	
	
	/**
	 * Delete a Collection.
	 */
	public void removeCollectionById( String datasetId, String collectionId ) throws CatalogException 
	{
		String authorization = null;
		
		if ( datasetId == null || collectionId == null ){
			throw new CatalogException( "The datasetId and collectionId are required." );
		}
	
		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}
		
		try 
		{				
			// The collection id is joined with "collections/" into one piece passed after
			// "datasets" and the dataset id, as in Catalog.getCollectionById.
			String collectionUri = "collections/" + collectionId;
			
	
			SyncroRestService service = new SyncroRestService( Settings.getCatalogBaseURL() ,  "datasets" , datasetId, collectionUri );
			service.addHeader( "Authorization", authorization );
			service.addHeader( "Content-Type", "application/json" );

			ServiceResponse sResponse = service.executeResponse( SyncroRestService.DELETE );	
			if ( sResponse.getResponseCode() == SyncroRestService.HTTP_NO_CONTENT ) 
			{
				//Collection Deleted
			}
			else {
				Utils.errorMessage( sResponse );
			}
						
		} catch (RestException e) {
			throw new CatalogException( e ); 
		} catch (Exception e) {
			throw new CatalogException("Error to perform this action" , e );
		}
	}	
	
	
	//Get the Collection details searching by name.
	public CatalogCollection getCollectionByName( String datasetId, String collectionName ) throws CatalogException
	{
		CatalogCollection collection = null;
		try {
			
			// Builds an option with the dataset id and an equality filter on "name", then reads
			// the collections from the returned iterator.
			CatalogOption catalogOption = new CatalogOption();
			catalogOption.setDatasetId( datasetId );
			
			Expression expression = new Expression();
			expression.setAttrOperValue( "name", Expression.Operator.EQUAL, collectionName );
			
			FilterQuery filter = new FilterQuery( expression );
			catalogOption.setFilter( filter );

			CatalogIterator iter = getCollections( catalogOption, null );
			List<CatalogCollection> collections = iter.getCollections();
			// Only the first match is returned, and no match gives null.
			if ( collections.size() > 0 ){
				collection = collections.get( 0 );
			}
		}
		catch ( Exception e ) {
			// Every exception, including a CatalogException from getCollections such as a missing
			// datasetId or missing authentication, is wrapped again under the generic message.
			throw new CatalogException("Error to perform this action" , e );
		}
		return collection;
	}


	/*
	 * Create Private Schema. Raise an Exception if I don't have permission on this action.
	 */
	public void createPrivateSchema( Schema schema ) throws CatalogException 
	{
		// Both the name and the schema body must be non-empty before anything is sent.
		if( schema == null || schema.getName() == null || schema.getName().length() == 0 || 
				schema.getSchema() == null || schema.getSchema().length() == 0 ) 
		{
			throw new CatalogException( "Invalid parameter. Field 'name' and schema are required." );
		}
		
		// The name is concatenated into the URL path as it stands, and only the space character is
		// checked here.
		if ( schema.getName().indexOf( " " ) != -1 ) {
			throw new CatalogException( "Invalid name parameter. The schema name cannot contain any spaces." );
		}
		
		if ( schema.getVisibility() != null ) {
			// Visibility is optional and compared in lower case, so "Public" or "PRIVATE" pass.
			if ( !schema.getVisibility().toLowerCase().equals( "public" ) && !schema.getVisibility().toLowerCase().equals( "private" )) {
				throw new CatalogException( "Invalid visibility parameter. Value must be 'public' or 'private'." );
			}
		}
		
		String authorization = null;
		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch ( NotAuthenticatedException ex ) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}

		try 
		{
			// The path is fixed to schemas/private/me followed by the schema name.
			String url = Settings.getCatalogBaseURL() + "/schemas/private/me/" + schema.getName();
			
			SyncroRestService service = new SyncroRestService( url );
			service.addHeader( "Authorization", authorization );
			service.addHeader( "Content-Type", "application/json" );
			
			//Set the body
			service.setObject(  schema.objectToJson().toString() );
			
			ServiceResponse sResponse = service.executeResponse( SyncroRestService.PUT );
			// Both 201 and 200 count as success. The passed Schema is then refilled in place from
			// the response's data object, so the caller sees the fields the service returned.
			if ( sResponse.getResponseCode() == SyncroRestService.HTTP_CREATED || sResponse.getResponseCode() == SyncroRestService.HTTP_OK ) {
				schema.jsonToObject( sResponse.getJson().getJSONObject( "data" ) );	
			}
			else {
				Utils.errorMessage( sResponse );
			}
		}
		catch (RestException e) {
			throw new CatalogException( e ); 
		}
		catch ( Exception e ) {
			throw new CatalogException( "Error to perform this action", e );
		}
	}

	
	/**
	 * Get Schemas. Raise an Exception if I don't have permission on this action.
	 */
	public List<Schema> getSchemas( String name, String visibility, Integer version ) throws CatalogException 
	{
		List<Schema> lstSchemas = null;
		
		if ( visibility != null ) {
			// The visibility check matches createPrivateSchema; null means the default used
			// further down.
			if ( !visibility.toLowerCase().equals("public") && !visibility.toLowerCase().equals("private")) {
				throw new CatalogException( "Invalid visibility parameter. Value must be 'public' or 'private'." );
			}
		}
		
		StringBuilder path = new StringBuilder();
		// An empty name counts as absent. With name "sensor" and version 2, the path becomes
		// "/sensor/versions/2"; a version below 1 is rejected first.
		if ( name != null && name.length() > 0 ) {
			if ( version != null ) {
				if ( version < 1 ) {
					throw new CatalogException( "Field 'version' must be used with 'name' and "
							+ "Must be an integer greater than zero." );
				}
			}
			
			path.append( "/" );
			path.append( name );
			if ( version != null ) {
				path.append( "/versions/" );
				path.append( version );
			}
			
		}
		else if( version != null ) {
			// A version without a name is rejected before any authorization is requested.
			throw new CatalogException( "Field 'version' must be used with 'name'." );
		}
	
		String authorization = null;
		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch ( NotAuthenticatedException ex ) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}

		try 
		{
			// The {visibility} placeholder is filled by addNamedParam with the lower-cased
			// visibility, or "private" when none is given. For example, name "sensor" and version
			// 2 give schemas/private/me/sensor/versions/2.
			String url = Settings.getCatalogBaseURL() + "/schemas/{visibility}/me" + path ;
			
			SyncroRestService service = new SyncroRestService( url );
			service.addHeader( "Authorization", authorization );
			service.addNamedParam( "visibility", visibility != null ? visibility.toLowerCase() : "private" );
			
			ServiceResponse response = service.executeResponse(SyncroRestService.GET);
			if ( response.getResponseCode() == SyncroRestService.HTTP_OK ) 
			{
				lstSchemas = new ArrayList<Schema>();
				
				JSONObject data = response.getJson().getJSONObject("data");
				// The data object is either a listing with an items array or a single schema; both
				// cases come back as a list.
				if ( data.has( "items" ) ) 
				{
					JSONArray items = data.getJSONArray( "items" );
					for ( int i = 0; i < items.length(); i++ ) {					
						JSONObject json = items.getJSONObject( i );
						Schema schema = new Schema();
						schema.jsonToObject( json );
						lstSchemas.add( schema );
					}
				}
				else {
					Schema schema = new Schema();
					schema.jsonToObject( data );
					lstSchemas.add( schema );
				}
			}
			else {
				// On a non-200 status, if errorMessage returns, lstSchemas stays null and null is
				// returned.
				Utils.errorMessage( response );
			}			
		} 
		catch (RestException e) {
			throw new CatalogException( e ); 
		} 
		catch (Exception e) {
			throw new CatalogException("Error to perform this action" , e );
		}	
		return lstSchemas; 
	}
	

	/**
	 * Delete one or more private schema(s) by name. Raise an Exception if I don't have permission on this action.
	 */
	public void removePrivateSchemaByName( String schemaName ) throws CatalogException 
	{
		if ( schemaName == null || schemaName.length() == 0 ) {
			throw new CatalogException( "Invalid 'schameName' parameter. Must be a non-empty string." );
		}
		
		// Only the space character is checked, since the name goes into the URL path as it stands.
		if ( schemaName.indexOf( " " ) != -1 ) {
			throw new CatalogException( "Invalid 'schameName' parameter. The schema name cannot contain any spaces." );
		}
		
		String authorization = null;
		try {
			authorization = Intel.auth.getAuthorization( AccessToken.AuthenticationType.THREE_LEGGED );
		} catch ( NotAuthenticatedException ex ) {
			throw new CatalogException( "Authentication required to perform this action", ex );
		}

		try {
			String url = Settings.getCatalogBaseURL() + "/schemas/private/me/" + schemaName;

			SyncroRestService service = new SyncroRestService( url );
			service.addHeader( "Authorization", authorization );
			
			ServiceResponse response = service.executeResponse( SyncroRestService.DELETE );
			// Any status other than 204 No Content is passed to Utils.errorMessage.
			if ( response.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT ) {
				Utils.errorMessage( response );
			}
		} catch (RestException e) {
			throw new CatalogException( e ); 
		} catch ( Exception e ) {
			throw new CatalogException( "Error to perform this action", e );
		}
	}
	

	/**
	 * Update reuses creation: the PUT to the same path is accepted with 200 as well as 201, and
	 * the passed schema is refilled from the response.
	 */
	public void updatePrivateSchema( Schema schema ) throws CatalogException 
	{
		createPrivateSchema( schema );
	}
}
