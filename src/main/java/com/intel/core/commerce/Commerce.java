/*
 * Implements the commerce calls over REST: fetching one cart or order, paging lists of carts,
 * orders and subscriptions, reading billing profiles, opening a billing activity, and creating,
 * cancelling, activating and refunding subscriptions. Most network methods run the same steps in
 * order: validate arguments, get a three-legged authorization value from Intel.auth, build a
 * SyncroRestService on Settings.getCommerceBaseURL(), set headers, execute, then map the reply. A
 * NotAuthenticatedException from the authorization step becomes a CommerceException. The user id
 * comes from the shared Storage singleton under "user_id", and each list call hands the
 * PageInfoContainer it used to the iterator it returns. Most failures surface as
 * CommerceException; getCarts can also throw RangeException.
 */
package com.intel.core.commerce;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.intel.api.CommerceAPI;
import com.intel.api.Intel;
import com.intel.common.Logger;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.user.UserDetails;
import com.intel.exception.CommerceException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RangeException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.internal.storage.Storage;
import com.intel.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Supported APIs for commerce
 */
public class Commerce implements CommerceAPI {

    /**
     * Delegates with isOrder false, so the carts resource is read. Because this method is
     * synchronized, it takes the same instance lock as getCartOrOrder, and the lock is reentrant.
     */
    @Override
    public synchronized Cart getCart(Context appContext, String cartId) throws CommerceException {
        
        return getCartOrOrder(appContext, cartId, false);
    }
    
    /**
     * Shared fetch for one cart or order. isOrder picks the "orders" or "carts" path segment and
     * the id follows it, so isOrder true with id "o1" gives the segments base URL, "orders", "o1".
     * The reply is parsed as a CartDataRequest and its data is returned as the Cart. appContext is
     * not used.
     */
    private synchronized Cart getCartOrOrder(Context appContext, String cartOrOrderID, boolean isOrder) throws CommerceException {
        Cart cart = null;
        String authorization = "";

        // Check null arguments
        if (cartOrOrderID == null) {
            throw new CommerceException("The cart/order id is required.");
        }

        // Set mandatory headers
        try {
            // Authorization is resolved before any request is built, so an unauthenticated caller
            // gets a CommerceException without any network call.
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CommerceException("Authentication required to perform this action", ex);
        }
        try {

            SyncroRestService service = new SyncroRestService(Settings.getCommerceBaseURL(), isOrder ? "orders":"carts", cartOrOrderID);
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            CartDataRequest rCart = service.executeResponse(SyncroRestService.GET, CartDataRequest.class);
            cart = rCart.getData();
            
        } catch (RestException e) {      
            // Only the message of a RestException is kept and its cause is dropped. Any other
            // exception is wrapped whole under a generic message.
            throw new CommerceException(e.getMessage());
        } catch (Exception e) {
            throw new CommerceException("Error to perform this action", e);
        }


        return cart;
    }

    
    
    

    /**
     * {@inheritDoc}
     */
    public Cart getOrder(Context appContext, String orderId) throws CommerceException {       
        // Same path as getCart with isOrder true. This method itself is not synchronized, but the
        // lock is still taken inside getCartOrOrder.
        return getCartOrOrder(appContext, orderId, true);        
    }

    /**
     * {@inheritDoc}
     */
    public CartIterator getCarts(String startDate, String endDate, String status, Integer limit, Integer offset) throws CommerceException, RangeException {
        // Passing false marks the container as a cart query, which makes getCarts choose the
        // "carts" entity.
        PageInfoContainer pageInfo = new PageInfoContainer(startDate, endDate, status, limit, offset, false);
        return getCarts(pageInfo, null);
    }

    /**
     * {@inheritDoc}
     */
    public CartIterator getOrders(String startDate, String endDate, String status, Integer limit, Integer offset) throws CommerceException, RangeException {
        // Passing true makes getCarts choose the "orders" entity and reuse the same listing code
        // as carts.
        PageInfoContainer pageInfo = new PageInfoContainer(startDate, endDate, status, limit, offset, true);
        return getCarts(pageInfo, null);
    }

    /**
     * {@inheritDoc}
     */
    public CartIterator getCarts(PageInfoContainer optionPage, String nextLink) throws CommerceException, RangeException {
        
        // Works in two modes. With nextLink, that URL is used as is, and no query parameters are
        // added and no dates are checked. Without it, the URL is built from the base, the optional
        // stored user id and the entity chosen by optionPage.isOrder(). The range, limit, offset
        // and status then become query parameters.
        CartIterator result = null;
        
        // Validate access to storage
        Storage storage = Storage.getInstance();
        // Storage is needed here only for the user id. A null instance aborts the call before
        // authorization is tried.
        if (storage == null) {
            throw new CommerceException("Error trying to open application storage.");
        }

        // Set mandatory headers
        String authorization = "";
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CommerceException("Authentication required to perform this action", ex);
        }     

        try {            
            
            SyncroRestService restService = null;          
                     
            if (nextLink != null) {
                    restService = new SyncroRestService(nextLink);
            }
            else{

                String userId = storage.getItemString("user_id");
                String entity = (optionPage.isOrder()?"orders":"carts");

                // With a stored user id the path is scoped to that user: id "u1" listing orders
                // gives the segments base URL, "users", "u1", "orders". With no stored id it falls
                // back to the base URL plus the entity alone.
                if ( userId != null)
                    restService = new SyncroRestService(Settings.getCommerceBaseURL(), "users", userId, entity);
                else
                    restService = new SyncroRestService(Settings.getCommerceBaseURL(), entity);

                //Verify is exist start and end date
                if ( !optionPage.validateStartAndEndDate())
                    throw new RangeException("StartDate and EndDate are required.");

                // Dates are sent as given. The only check is validateStartAndEndDate just above,
                // which needs both dates non-null and non-empty. Its RangeException is thrown
                // inside the try and is passed through unchanged by the first catch.
                restService.addParam("start_date", optionPage.getRange().getStartDate());
                restService.addParam("end_date", optionPage.getRange().getEndDate());
                
                // Limit, offset and status are optional; a null value leaves its parameter out of
                // the query.
                if (optionPage.getLimit() != null ){
                    restService.addParam("$limit", optionPage.getLimit().toString());
                }
                if (optionPage.getOffset() != null ){
                    restService.addParam("$offset", optionPage.getOffset().toString());
                }
                if (optionPage.getStatus() != null ){
                    restService.addParam("status", optionPage.getStatus());
                }
            }
                       
            restService.addHeader("Authorization", authorization);
            restService.addHeader("Content-Type", "application/json; charset=UTF-8");           
            result = restService.executeResponse(SyncroRestService.GET, CartIterator.class);
            // The container is attached to the result. In the nextLink mode it is whatever the
            // caller passed, and it is null when reached through getCarts(String).
            result.setOptionPage(optionPage);
            
        } catch (RangeException e) {
            // Rethrown as is, so callers see RangeException rather than a wrapped
            // CommerceException. This clause must come before the general Exception clause for
            // that to hold.
            throw e;
        } catch (RestException e) {               
            throw new CommerceException(e.getMessage());
        } catch (Exception e) {
            throw new CommerceException("Error to perform this action", e);
        }


        return result;
    }

    /**
     * {@inheritDoc}
     */
    public CartIterator getCarts(String nextLinkUrl) throws CommerceException, RangeException {       
        // Follow-up page fetch. With a null container, the date validation and query building are
        // skipped entirely, and the returned iterator gets a null option page.
        return getCarts(null, nextLinkUrl);        
    }

    /**
     * {@inheritDoc}
     */
    public List<BillingProfile> getBillingProfile() throws CommerceException {

        // An empty list is returned, not null, when the reply is 200 but its items array is empty.
        List<BillingProfile> billingProfiles = new ArrayList<BillingProfile>();
        String authorization = "";

        // validate access to storage
        Storage storage = Storage.getInstance();
        if (storage == null) {
            throw new CommerceException("Error trying to open application storage.");
        }
        // set mandatory headers
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CommerceException("Authentication required to perform this action", ex);
        }
        try {

            // get user id from storage
            String userId = storage.getItemString("user_id");

            // Requests the user resource itself (base URL, "users", user id) and reads the billing
            // profiles from data.items in its JSON body.
            SyncroRestService restService = new SyncroRestService(Settings.getCommerceBaseURL(), "users", userId);
            restService.addHeader("Authorization", authorization);
            restService.addHeader("Content-Type", "application/json; charset=UTF-8");
            // Unlike the list calls, this uses the untyped executeResponse and checks the status
            // code itself. Only 200 is parsed.
            ServiceResponse response = restService.executeResponse(SyncroRestService.GET);
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // org.json's getJSONObject, getJSONArray, getString and getInt throw JSONException
                // on a missing key or a wrong type. The general catch turns that into a
                // CommerceException, so one malformed item fails the whole call.
                JSONArray array = response.getJson().getJSONObject("data").getJSONArray("items");
                // iterate array
                BillingProfile bProfile = null;
                for (int i = 0; i < array.length(); i++) {
                    // create billing profile object
                    bProfile = new BillingProfile();
                    JSONObject item = array.getJSONObject(i);
                    bProfile.setConfirmationType(item.getString("confirmationType"));
                    bProfile.setCountry(item.getString("billingCountry"));
                    bProfile.setCurrency(item.getString("billingCurrency"));
                    bProfile.setPaymentType(item.getString("paymentType"));
                    bProfile.setPaymentTypeId(item.getInt("paymentTypeId"));
                    bProfile.setPreferredPayment(item.getInt("preferredPayment"));
                    // add object to billing profiles list
                    billingProfiles.add(bProfile);
                }
            } else {
                // Error handling for non-200 replies is left to Utils.errorMessage, which throws.
                Utils.errorMessage(response);
            }
            
        } catch (RestException e) {            
            // Unlike the other methods, the RestException itself is passed to CommerceException
            // rather than just its message.
            throw new CommerceException(e);
        } catch (Exception e) {
            throw new CommerceException("Error to perform this action", e);
        }

        return billingProfiles;
    }

    /**
     * {@inheritDoc}
     */
    public void manageBillingProfile(Context appContext, String cartId) throws CommerceException {

        // Builds a billing page URL and opens the host app's own BillingActivity with it. No
        // network call is made; the activity must be declared in the app's manifest, or a
        // CommerceException is thrown.
        Boolean haveBillingActivity = false;
        // The app's package name is used both to read its declared activities and as the package
        // of the Intent target.
        String appPackageName = appContext.getPackageName();
        String billingActivityName = "com.intel.core.ui.BillingActivity";
        StringBuilder getParams = new StringBuilder();
        // The default target is the payment-methods page. A non-null cartId switches it to the
        // billing-profile page and adds a cartid parameter. For example, apikey k, cartId c1 and
        // no stored locale give the billing base URL +
        // "/billingprofile.aspx?apikey=k&cartid=c1&locale=en-US".
        String billingUrl = Settings.getBillingBaseURL() + "/PaymentMethods2.aspx";
        try {
            Storage storage = Storage.getInstance();
            String apiKey = storage.getItemString("client_id");
            getParams.append("?apikey=");
            getParams.append(apiKey);
            if (cartId != null) {
                billingUrl = Settings.getBillingBaseURL() + "/billingprofile.aspx";
                getParams.append("&cartid=");
                getParams.append(cartId);
            }
            getParams.append("&locale=");
            // The locale falls back to en-US when none is stored.
            if (storage.getItemString("locale") != null) {               
                getParams.append(storage.getItemString("locale"));
            } else {
                getParams.append("en-US");
            }
            billingUrl += getParams.toString();
            Logger.debug("Billing URL: " + billingUrl);
            // GET_ACTIVITIES is needed for info.activities to be filled with the activities the
            // app declares.
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
            int i = 0;
            for (i = 0; i < info.activities.length; i++) {
                String activityName = null;
                try {
                    // The field lookup only decides whether a name can be read. When the field is
                    // missing, the entry is compared as "(none)", which can never equal the
                    // billing activity name.
                    info.activities[i].getClass().getField("name");
                    activityName = info.activities[i].name;
                } catch (NoSuchFieldException ns) {
                    activityName = "(none)";
                }
                // The scan stops at the first activity whose fully qualified name equals the
                // expected class name.
                if (activityName.equals(billingActivityName)) {
                    Logger.debug("BillingActivity found on AndroidManifest.xml");
                    haveBillingActivity = true;
                    break;
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException is translated here; other exceptions from this block are
            // not caught by this method.
            throw new CommerceException("Error trying to read application package. Check context parameter passed on billing method.");
        }
        if (haveBillingActivity) {
            try {
                Intent in = new Intent();
                in.setClassName(appPackageName, billingActivityName);
                // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
                // context that is not an Activity, such as the application context.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The full URL, query string included, reaches the activity as the "billingUrl"
                // extra.
                in.putExtra("billingUrl", billingUrl);
                appContext.startActivity(in);
            } catch (Exception e) {
                throw new CommerceException("Error to perform this action", e);
            }
        } else {
            Logger.debug("No BillingActivity declared on AndroidManifest.xml!");
            throw new CommerceException("BillingActivity not found, did you declared it on AndroidManifest.xml?");
        }
    }

    /**
     * Validates the subscription, resolves the user id, and POSTs the subscription's JSON to the
     * user's subscriptions resource. On 201 it writes the reply back into the same Subscription
     * object.
     */
    @Override
    public void createSubscription(Subscription sub) throws CommerceException {
        
        /*
         * Validations for create subscription
         */

        if (sub.getBillingPeriod() == null || sub.getBillingPeriod().length() == 0 || sub.getBillingType() == null ||
            sub.getBillingType().length() == 0 || sub.getCurrencyType() == null || 
            sub.getCurrencyType().length() == 0 || sub.getMaxNumberPeriods() == null ||
            sub.getMaxNumberPeriods() == 0 || sub.getItem() == null) {

            // Reached when any of billingPeriod, billingType or currencyType is null or empty,
            // when maxNumberPeriods is null or zero, or when item is missing. All of this happens
            // before authorization is tried.
            throw new CommerceException("Invalid parameter. Fields 'billingPeriod', 'maxNumberPeriods', 'billingType', 'currencyType' and 'item' are required");
        }

        // The price rule needs at least one of listPrice and actualPrice to be non-zero: listPrice
        // 0 with actualPrice 5 passes, while both 0 fails.
        if (sub.getItem().getName() == null || sub.getItem().getName().length() == 0 || sub.getItem().getExternalProductCode() == null ||
             sub.getItem().getExternalProductCode().length() == 0 || sub.getItem().getCommodityCode() == null || 
             sub.getItem().getCommodityCode().length() == 0  || (sub.getItem().getListPrice() == 0 && sub.getItem().getActualPrice() == 0)) {

            throw new CommerceException("Invalid parameter. Fields 'Name', 'productCode', 'commodityCode', 'listPrice' and 'actualPrice' are required");
        }
        
         String authorization = "";
        
        
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CommerceException("Authentication required to perform this action", ex);
        }
        
        try {
            
           /*
            * Get user id from storage system
            */
            Storage storage = Storage.getInstance();
            // A missing stored id becomes the empty string, so the length test below can decide
            // whether to ask the user service instead.
            String userID = storage.getItemString("user_id")!= null ? storage.getItemString("user_id") : "";              
            
            /*
             * if not is in storage system then get from service request.
             */
            if (userID.length() == 0){
                 // Falls back to a user-details request when storage has no id. A failure there is
                 // wrapped by the catches below.
                 UserDetails userDetails = Intel.user.getDetails();
                 userID = userDetails.getUserId();
            }
            
            // The {userId} placeholder is filled by addNamedParam below rather than by
            // concatenation.
            SyncroRestService service = new SyncroRestService(Settings.getCommerceBaseURL() + "/users/{userId}/subscriptions");
            service.addHeader("Content-Type", "application/json");
            service.addHeader("authorization", authorization);
            service.addNamedParam("userId", userID);
            service.setObject(sub.objectToJson().toString());
            ServiceResponse response = service.executeResponse(SyncroRestService.POST);
            
            if (response.getResponseCode() != HttpURLConnection.HTTP_CREATED){
                
                Utils.errorMessage(response);
            }
            else{
                // Only 201 Created counts as success. Its JSON is then loaded back into sub
                // through jsonToObject, so the caller's object is updated in place.
                sub.jsonToObject(response.getJson());
            }
            
        } catch (RestException e) {               
            throw new CommerceException(e.getMessage());
        } catch (Exception e) {
            throw new CommerceException("Error to perform this action", e);
        }
    }

    /**
     * Both dates are required and must pass checkUTCDate before a container is built. The
     * container uses the five-argument constructor, so isOrder stays false.
     */
    @Override
    public SubscriptionIterator getSubscriptions(String startDate, String endDate, String status, Integer limit, Integer offset) throws CommerceException {
       
        // validate arguments
        if (startDate == null || startDate.length() == 0|| endDate == null || endDate.length() == 0  ){
            throw new CommerceException("Invalid parameter. Fields 'startDate' and 'endDate' are requerid.");
        }
        
        // check utc date
        if (!(checkUTCDate(startDate) && checkUTCDate(endDate)))
            throw new CommerceException("Invalid parameter. Field 'startDate' and/or 'endDate'. Must be string with UTC format.");
        
        // Calls the paging overload with no next link, so the URL is built from this container.
        PageInfoContainer pageInfo = new PageInfoContainer(startDate, endDate, status, limit, offset);
        return getSubscriptions(pageInfo, null);
    }

    /**
     * Same two modes as getCarts: a nextLink URL is used unchanged, or else the user's
     * subscriptions URL is built with range, limit, offset and status parameters. No date check is
     * made in this overload.
     */
    @Override
    public SubscriptionIterator getSubscriptions(PageInfoContainer optionPage, String nextLink) throws CommerceException {
        
        String authorization = "";
        
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CommerceException("Authentication required to perform this action", ex);
        }       
        try {
            SyncroRestService service = null;
                       
            if (nextLink != null){
                service = new SyncroRestService(nextLink);
            }
            else{
                
                 /*
                 * Get user id from storage system
                 */
                Storage storage = Storage.getInstance();
                // Same user id resolution as createSubscription: storage first, then the
                // user-details service if the stored id is absent or empty.
                String userID = storage.getItemString("user_id")!= null ? storage.getItemString("user_id") : "";              

                /*
                 * if not is in storage system then get from service request.
                 */
                if (userID.length() == 0){
                     UserDetails userDetails = Intel.user.getDetails();
                     userID = userDetails.getUserId();
                }
                
                // Restful service
                service = new SyncroRestService(Settings.getCommerceBaseURL() + "/users/{userId}/subscriptions");   
                service.addNamedParam("userId", userID);
                
                // Add string parameters
                service.addParam("start_date", optionPage.getRange().getStartDate());
                service.addParam("end_date", optionPage.getRange().getEndDate());
                if (optionPage.getLimit() != null) {
                    service.addParam("$limit", optionPage.getLimit().toString());
                }
                if (optionPage.getOffset() != null) {
                    service.addParam("$offset", optionPage.getOffset().toString());
                }
                if (optionPage.getStatus() != null) {
                    service.addParam("status", optionPage.getStatus());
                }   
            }
            
            // Add header
            service.addHeader("Content-Type", "application/json");
            service.addHeader("authorization", authorization);
            // Execute request and return subscriptions
            SubscriptionIterator subscriptionIterator = service.executeResponse(SyncroRestService.GET, SubscriptionIterator.class);
            // The container is attached as given, which may be null when nextLink is used.
            subscriptionIterator.setOptionPage(optionPage);
            return (subscriptionIterator);
            
        } catch (RestException e) {           
            throw new CommerceException(e.getMessage());
        } catch (Exception e) {
            throw new CommerceException("Error to perform this action", e);
        }
    }
    
    /**
     * Checks only that the string is exactly eight characters long. The content is not inspected,
     * so "abcdefgh" passes while a longer timestamp string fails.
     */
    private boolean checkUTCDate(String date){
        
        return (date!=null && date.length() == 8);
    }

    /**
     * Sends a DELETE to "/subscriptions/" with the id appended directly to the URL. Only 204 No
     * Content counts as success; any other code goes to Utils.errorMessage.
     */
    @Override
    public void cancelSubscription(String subscriptionId) throws CommerceException {
        
         /** Validations **/
        if ((subscriptionId == null) || (subscriptionId.length() == 0)){
            throw new CommerceException("Invalid parameter. Field 'subscriptionId' is required.");
        }
        
        String authorization = "";
        // Authentication request
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CommerceException("Authentication required to perform this action", ex);
        }

        // Restful service
        SyncroRestService service = new SyncroRestService(Settings.getCommerceBaseURL() + "/subscriptions/" + subscriptionId);
        service.addHeader("authorization", authorization);
        try {
            ServiceResponse response = service.executeResponse(SyncroRestService.DELETE);
            if (response.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) { // 204             
                Utils.errorMessage(response);
            }
        } catch (RestException e) {          
            throw new CommerceException(e.getMessage());
        } catch (Exception e) {
            throw new CommerceException("Error to perform this action", e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void activateSubscription(String subscriptionId)throws CommerceException{
        
        /* Validations */
        if ((subscriptionId==null) || (subscriptionId.length()==0)) {
            throw new CommerceException("Invalid parameter. Field 'subscriptionId' is required.");
        }
        
        String authorization = "";
        // Authentication request
        try{
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }catch(NotAuthenticatedException ex){
            throw new CommerceException("Authentication required to perform this action",ex);
        }
              
        // PUTs to the subscription's purchase resource with no body. Both 201 and 200 are accepted
        // as success.
        try{
              // Restful services
              SyncroRestService service = new SyncroRestService(Settings.getCommerceBaseURL()+"/subscriptions/{subscriptionId}/purchase");
              service.addHeader("Content-Type", "application/json");
              service.addHeader("authorization", authorization);
              service.addNamedParam("subscriptionId", subscriptionId);
              ServiceResponse response = service.executeResponse(SyncroRestService.PUT);
              if ((response.getResponseCode() != HttpURLConnection.HTTP_CREATED) && 
                  (response.getResponseCode() != HttpURLConnection.HTTP_OK)){
                    Utils.errorMessage(response);
              }
        }catch(RestException e){
               throw new CommerceException(e.getMessage());
        }catch(Exception e){
            throw new CommerceException("Error to perform this action",e);
        }
      
        
    }
    
    /**
     * {@inheritDoc}
     */
   public void refundSubscription(String subscriptionId, Integer refundQuantity)throws CommerceException{
       
       /* Validations */
        if ((subscriptionId==null) || (subscriptionId.length()==0) 
                || refundQuantity == null){
            // refundQuantity is only checked for null; zero or negative values are sent as given.
            throw new CommerceException("Invalid parameter. Fields 'subscriptionId' and 'refundQuantity' are required.");
            }
        
        String authorization = "";
        
        /* Authentication request */
        try{
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }catch(NotAuthenticatedException ex){
            throw new CommerceException("Authentication required to perform this action",ex);
        }
        
        try{
            
             /* Restful services */
             SyncroRestService service = new SyncroRestService(Settings.getCommerceBaseURL()+"/subscriptions/{subscriptionId}/refund");
             service.addHeader("Content-Type", "application/json");
             service.addHeader("authorization", authorization);
             service.addNamedParam("subscriptionId", subscriptionId);
             JSONObject body = new JSONObject();
             // The body holds only refundQuantity.
             body.put("refundQuantity", refundQuantity);
             service.setObject(body.toString());
             ServiceResponse response = service.executeResponse(SyncroRestService.PUT);
             // Unlike activateSubscription, only 201 Created is accepted here, so a 200 reply is
             // handed to Utils.errorMessage.
             if (response.getResponseCode() != HttpURLConnection.HTTP_CREATED){
                 Utils.errorMessage(response);
             }
            
        }catch(RestException e){
            throw new CommerceException(e.getMessage());
        }catch(Exception e){
            throw new CommerceException("Error to perform this action",e);
        }
       
   }
}
