/*
 * Holds the session user's profile as four sub-objects (basic, personal, location, telephone) and
 * converts it to and from the nested JSON shape used by the profile service. The JSON constructor
 * runs the default constructor first, so the sub-objects exist before jsonToObject fills them
 * through their setters. objectToJson writes the same layout back, with location and telephone
 * nested under "extended". update sends that JSON with PUT and, on success, reloads every field
 * from the server's reply, so the instance then holds what the service returned.
 */
package com.intel.core.profile;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.ProfileException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.JSONable;
import com.intel.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage data of user profile. 
 */
public class UserProfile implements JSONable {

    /**
     * These are non-null after construction, but the setters accept any value. A null sub-object
     * makes jsonToObject and objectToJson throw NullPointerException, and update reports it as a
     * ProfileException.
     */
    private BasicData basic;
    private PersonalData personal;
    private LocationData location;
    private TelephoneData telephone;

    /**
     * Default constructor.
     */
    public UserProfile() {
        this.basic = new BasicData();
        this.personal = new PersonalData();
        this.location = new LocationData();
        this.telephone = new TelephoneData();
    }  
	
    /**
     * This constructor can be used to recover object from serialized format
     * (JSON format).
     * 
     * @param userProfile
     *            JSON serialized object to build.
     * @throws JSONException
     *             JSON format not valid to deserialize.
     */
	public UserProfile(JSONObject userProfile) throws JSONException {
		// This call must come first, because jsonToObject calls setters on the sub-objects and
		// only the default constructor creates them.
		this();
		this.jsonToObject(userProfile);
	}

	@Override
	public void jsonToObject(JSONObject json) throws JSONException {
	    
        // Each getJSONObject or getString call throws JSONException when its key is absent, so
        // every listed field must be present. Fields set before the failing one keep their new
        // values.
        this.basic.setFirstName(json.getJSONObject("basic").getString("firstName"));
        this.basic.setLastName(json.getJSONObject("basic").getString("lastName"));

        this.personal.setEducation(json.getJSONObject("personal").getString("education"));
        // Birthday is read with get, so a JSON null is accepted. JSONObject.NULL prints as "null",
        // which is stored as an empty string; for example, {"birthday": null} gives "". A string
        // "null" is treated the same way, and any other value is stored as its text form.
        Object birthDay = json.getJSONObject("personal").get("birthday");
        this.personal.setBirthday(birthDay != null && !birthDay.toString().equals("null")?birthDay.toString():"");      
        this.personal.setGender(json.getJSONObject("personal").getString("gender"));
        this.personal.setLanguage(json.getJSONObject("personal").getString("language"));
        this.personal.setMaritalStatus(json.getJSONObject("personal").getString("maritalStatus"));
        this.personal.setOccupation(json.getJSONObject("personal").getString("occupation"));

        // Location and telephone sit one level deeper, under "extended", unlike basic and
        // personal.
        JSONObject extended = json.getJSONObject("extended");       

        this.location.setCountry(extended.getJSONObject("location").getString("country"));
        this.location.setLocality(extended.getJSONObject("location").getString("locality"));
        this.location.setRegion(extended.getJSONObject("location").getString("region"));
        this.location.setStreet(extended.getJSONObject("location").getString("street"));
        this.location.setZipCode(extended.getJSONObject("location").getString("zipCode"));

        this.telephone.setHome(extended.getJSONObject("telephone").getString("home"));
        this.telephone.setMobile(extended.getJSONObject("telephone").getString("mobile"));
        this.telephone.setWork(extended.getJSONObject("telephone").getString("work"));
	}

	@Override
	public JSONObject objectToJson() throws JSONException {

        // A fresh tree is built on each call, so the returned object does not follow later changes
        // to this profile.
        JSONObject user = new JSONObject();

        JSONObject basic = new JSONObject();
        basic.put("firstName", this.basic.getFirstName());
        basic.put("lastName", this.basic.getLastName());
        user.put("basic", basic);

        JSONObject personal = new JSONObject();
        personal.put("education", this.personal.getEducation());
        // Birthday is written as stored, so a null that was read earlier goes out as an empty
        // string, not as JSON null.
        personal.put("birthday", this.personal.getBirthday());
        personal.put("maritalStatus", this.personal.getMaritalStatus());
        personal.put("occupation", this.personal.getOccupation());
        personal.put("gender", this.personal.getGender());
        personal.put("language", this.personal.getLanguage());
        user.put("personal", personal);

        // This mirrors the layout jsonToObject expects, so the output can be read back by it as
        // long as no field is null.
        JSONObject extended = new JSONObject();
        JSONObject location = new JSONObject();
        location.put("country", this.location.getCountry());
        location.put("locality", this.location.getLocality());
        location.put("region", this.location.getRegion());
        location.put("street", this.location.getStreet());
        location.put("zipCode", this.location.getZipCode());

        extended.put("location", location);

        JSONObject telephone = new JSONObject();
        telephone.put("home", this.telephone.getHome());
        telephone.put("mobile", this.telephone.getMobile());
        telephone.put("work", this.telephone.getWork());

        extended.put("telephone", telephone);
        user.put("extended", extended);

        return user;
	}

	
	/**
     * @return
     *                         Basic information user object.
     */
    public BasicData getBasic() {
        // Returns the live sub-object, so edits made through it are included in the next
        // objectToJson or update.
        return basic;
    }

    
    /**
     * @param basic
     *            Basic information user object.
     */
    public void setBasic(BasicData basic) {
        this.basic = basic;
    }

    
    /**
     * @return 
     *                  Object with personal data user object.
     */
    public PersonalData getPersonal() {
        return personal;
    }

    
    /**
     * @param personal
     *            Object with personal data user object.
     */
    public void setPersonal(PersonalData personal) {
        this.personal = personal;
    }  

    
    /**
     * @return 
     *                     Location information user object.
     */
    public LocationData getLocation() {
        return location;
    }

    
    /**
     * @param location
     *            Location information user object.
     */
    public void setLocation(LocationData location) {
        this.location = location;
    }
    

    /**
     * @return 
     *                     Telephone information user object.
     */
    public TelephoneData getTelephone() {
        return telephone;
    }

    
    /**
     * @param telephone
     *            Telephone information user object.
     */
    public void setTelephone(TelephoneData telephone) {
        this.telephone = telephone;
    }
    
    
    /**
     * Updates the user profile information for the session user.
     * 
     * @throws ProfileException
     *            User data error.
     */
    public synchronized void update() throws ProfileException {
        // The method is synchronized, which keeps two update calls on the same instance from
        // interleaving their requests and field reloads.
        String authorization = "";
        try {           
            // Authorization is fetched before the body is built; without a three-legged session
            // the call ends here and nothing is sent.
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new ProfileException("Authentication required to perform this action", ex);
        }

        try {            
            objectToJson();
            String strServiceURL = Settings.getProfileBaseURL() + "/users/me/fullprofile";

            SyncroRestService service = new SyncroRestService(strServiceURL);
            service.addHeader("authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            // The whole profile, not only the changed fields, is serialized as the PUT body.
            service.setObject(objectToJson().toString());

            ServiceResponse response = service.executeResponse(SyncroRestService.PUT);
            if (response.getResponseCode() == SyncroRestService.HTTP_OK) {            
                JSONObject userProfile = response.getJson();
               // Reloading from the reply replaces local values with what the service returned. If
               // the reply lacks a field, jsonToObject throws and the object may be left partly
               // updated.
               this.jsonToObject(userProfile);
            } else {               
                // A non-200 status leaves the local fields as they were; Utils.errorMessage throws.
                Utils.errorMessage(response);
            }

        } catch (RestException e) {                     
            // Only the message of the RestException is carried over; the other handlers keep the
            // original exception as the cause.
            throw new ProfileException(e.getMessage());
                    
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ProfileException("Invalid format for user profile response obtained from service", e);

        } catch (Exception e) {
            e.printStackTrace();
            throw new ProfileException("Error to perform this action", e);
        }
    }

    @Override
    public String toString() {
        // Relies on the sub-objects' own toString output; a null sub-object is printed as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("UserProfile [basic=");
        builder.append(basic);
        builder.append(", personal=");
        builder.append(personal);
        builder.append(", location=");
        builder.append(location);
        builder.append(", telephone=");
        builder.append(telephone);
        builder.append("]");
        return builder.toString();
    }

}
