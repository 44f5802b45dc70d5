/*
 * Holds the replaceable service hosts and the fixed path segments from which service URLs are
 * built, plus constants shared across the SDK. setEnvironment or the two setters replace the cloud
 * and billing hosts and, for TEST, the commerce path. The getters concatenate host and path on
 * every call, so a URL reflects the latest switch, but a URL string taken earlier keeps the old
 * host. Call setEnvironment before building URLs. All state is static and the class cannot be
 * instantiated.
 */
package com.intel.common;

public final class Settings {

    public static final String VERSION = "1.0.1174";
    public static final boolean FOR_TESTING = true;

    /**
     * Passed to setEnvironment, which branches on the ordinal: PROD is 0 and TEST is 1, so
     * reordering these constants changes which endpoints each one selects.
     */
    public enum Environment {
        PROD,
        TEST
    }

    /**
     * Tag that Logger passes with every message it writes.
     */
    public static final String APP_LOG_TAG = "CspAndroid";
    /**
     * Non-final so setCloudServiceEndpoint and setEnvironment can replace it; the initial value is
     * the same host the PROD branch sets, so cloud URLs resolve even if setEnvironment is never
     * called.
     */
    private static String CLOUD_SERVICES_ENDPOINT = "https://api.intel.com";
    /**
     * Host used for billing only; getBillingBaseURL appends the profile path to it rather than to
     * the cloud endpoint.
     */
    private static String BILLING_BASE_URL = "https://commerce.intel.com";
    /**
     * Each fixed path segment below starts with a slash and is appended to the current cloud
     * endpoint by its matching getter.
     */
    private static final String AUTH_URL = "/oauth20/token";
    private static final String APPLICATION_INSTANCE_URL = "/identity/v2/instance";
    private static final String REFRESH_TOKEN_URL = "/identity/v2/token";
    private static final String AUTH_CODE_URL = "/identity/v2/authcode";
    private static final String USER_DETAILS = "/identity/v2/user";
    private static final String LOGOUT = "/identity/v2/logout";
    private static final String TOKEN_INFO = "/identity/v2/tokeninfo";
    /**
     * Ends with a slash, so getSocialTokenUrl returns a URL ready for one more path segment.
     */
    private static final String SOCIAL_TOKEN_URL = "/identity/v2/tokens/";
    /**
     * The absolute URLs in this group are fixed strings, not built from the endpoint, so
     * setEnvironment leaves them unchanged.
     */
    public static final String IDENTITY_URL_TO_SET_USER_PERMISSIONS = "https://test.yourid.intel.com/identityui/OAuth/BeginAuth?";
    public static final char URL_AUTHORIZATION_CODE_END_CHARACTER = '&';
    public static final String URL_AUTHORIZATION_CODE = "code=";
    public static final String FIRST_IDENTITY_URL_AFTER_GOOGLE_LOGIN = "https://test.auth.yourid.intel.com/openid/finish?";
    public static final String lOGIN_ASYNC_ENDPOINT = "https://test.yourid.intel.com/identityui/OAuth/BeginAuth?";
    public static final String lOGIN_ASYNC_ENDPOINT_CONTENT = "redirect_uri=urn%3Aintel%3Aidentity%3Aoauth%3Aoob%3Aasync";
    /**
     * Non-final so the TEST branch of setEnvironment can replace it with the test commerce path.
     */
    private static String COMMERCE_BASE_URL = "/commerce/v1";
    private static final String PROFILE = "/profile";
    private static final String PROFILE_BASE_URL = "/profile/v2";
    private static final String PROFILE_APPLICATION_BASE_URL = "/profile/v2/applications";
    private static final String CATALOG_BASE_URL = "/catalog/v1";
    private static final String CURATION_BASE_URL = "/curation/v1";
    private static final String USER_BASE_URL = "/identity/v2";
    private static final String CONTEXT_BASE_URL = "/context/v1/";
    private static final String GET_SUPPORTED_TYPES = "/context/v1/typescatalog";
    private static final String ITEMS = "/context/v1/items";
    private static final String WATCHES = "/context/v1/watches";
    private static final String BEHAVIOR_PLACES = "/context/v1/users/me/models/behavior/places";
    private static final String BEHAVIOR_POIS_WEIGHTS = "/context/v1/users/me/models/behavior/poi-weights";
    private static final String STATES = "/context/v1/states";
    private static final String RECOMMENDATION_BASE_URL = "/re/v1/";
    private static final String RECOMMENDATION_ITEMS = "/re/v1/recs/item";
    private static final String USER = "/re/v1/recs/user/me";
    private static final String FEEDBACK = "/re/v1/feedback/me";
    private static final String ACTION = "/re/v1/feedback/action";
    private static final String ACTION_RATE = "/re/v1/feedback/me/rate";
    private static final String PURCHASE = "/re/v1/feedback/me/purchase";
    private static final String VISIT = "/re/v1/feedback/me/visit";
    private static final String REVIEW = "/re/v1/feedback/me/review";
    private static final String STATUS = "/re/v1/feedback/me/status";
    private static final String BLACKLIST = "/re/v1/feedback/blacklist";

    public static final int BUFFER_SIZE = 8096;


    private Settings() {
    }// Setting so can't be instantiated

    /**
     * Picks hosts from env's ordinal. Example: TEST (ordinal 1) keeps the same cloud host as PROD
     * but swaps in the test commerce path and the test billing host, so getCommerceBaseURL then
     * returns that cloud host followed by the test commerce path. A null env throws
     * NullPointerException at ordinal().
     */
    public static void setEnvironment(Environment env) {
        switch (env.ordinal()) {
            case 0:
                setCloudServiceEndpoint("https://api.intel.com");
                setBillingEndpoint("https://commerce.intel.com");
                break;
            case 1:
                setCloudServiceEndpoint("https://api.intel.com");
                // The PROD branch never writes COMMERCE_BASE_URL, so switching to TEST and then to
                // PROD keeps the test commerce path for the life of the process.
                COMMERCE_BASE_URL = "/test-commerce/v1";
                setBillingEndpoint("https://test1-commerce.intel.com");
                break;
            case 2:
                setCloudServiceEndpoint("https://api.intel.com:8081");
                setBillingEndpoint("https://test-commerce.intel.com");
                break;
            case 3:
                setCloudServiceEndpoint("https://qa.api.intel.com");
                setBillingEndpoint("https://qa-commerce.intel.com");
                break;
            case 4:
                setCloudServiceEndpoint("https://int.api.intel.com");
                setBillingEndpoint("https://int-commerce.intel.com");
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the host for every cloud URL getter, commerce included, without touching the
     * billing host; the value is not checked and needs no trailing slash, since each path already
     * begins with one.
     */
    public static void setCloudServiceEndpoint(String cloudServiceEndpoint) {
        CLOUD_SERVICES_ENDPOINT = cloudServiceEndpoint;
    }

    /**
     * Replaces only the host that getBillingBaseURL uses.
     */
    public static void setBillingEndpoint(String billingEndpoint) {
        BILLING_BASE_URL = billingEndpoint;
    }

    public static String getCloudServiceEndpoint() {
        return CLOUD_SERVICES_ENDPOINT;
    }

    /**
     * Builds the URL fresh from the current endpoint, so calling it after setEnvironment yields
     * the new host followed by the token path.
     */
    public static String getAuthURL() {
        return CLOUD_SERVICES_ENDPOINT + AUTH_URL;
    }

    public static String getTokenInfoUrl() {
        return CLOUD_SERVICES_ENDPOINT + TOKEN_INFO;
    }

    public static String getApplicationInstanceURL() {
        return CLOUD_SERVICES_ENDPOINT + APPLICATION_INSTANCE_URL;
    }

    public static String getRefreshTokenURL() {
        return CLOUD_SERVICES_ENDPOINT + REFRESH_TOKEN_URL;
    }

    public static String getAuthCodeURL() {
        return CLOUD_SERVICES_ENDPOINT + AUTH_CODE_URL;
    }

    public static String getUserDetilsURL() {
        return CLOUD_SERVICES_ENDPOINT + USER_DETAILS;
    }

    public static String getLogoutURL() {
        return CLOUD_SERVICES_ENDPOINT + LOGOUT;
    }

    public static String getSocialTokenUrl() {
        return CLOUD_SERVICES_ENDPOINT + SOCIAL_TOKEN_URL;
    }

    public static String getUserBaseURL() {
        return CLOUD_SERVICES_ENDPOINT + USER_BASE_URL;
    }

    public static String getSupportedTypesURL() {
        return CLOUD_SERVICES_ENDPOINT + GET_SUPPORTED_TYPES;
    }

    public static String getItemsURL() {
        return CLOUD_SERVICES_ENDPOINT + ITEMS;
    }

    public static String getWatchesURL() {
        return CLOUD_SERVICES_ENDPOINT + WATCHES;
    }

    public static String getBehaviorPlaces() {
        return CLOUD_SERVICES_ENDPOINT + BEHAVIOR_PLACES;
    }

    public static String getBehaviorPOIsURL() {
        return CLOUD_SERVICES_ENDPOINT + BEHAVIOR_POIS_WEIGHTS;
    }

    /**
     * Builds the context states URL from the cloud endpoint.
     */
    public static String getSensingState() {
        return CLOUD_SERVICES_ENDPOINT + STATES;
    }

    public static String getProfileBaseURL() {
        return CLOUD_SERVICES_ENDPOINT + PROFILE_BASE_URL;
    }

    public static String getProfileApplicationBaseURL() {
        return CLOUD_SERVICES_ENDPOINT + PROFILE_APPLICATION_BASE_URL;
    }

    /**
     * Joins the cloud endpoint with the commerce path; after TEST the host stays the same as PROD
     * and only the path changes.
     */
    public static String getCommerceBaseURL() {
        return CLOUD_SERVICES_ENDPOINT + COMMERCE_BASE_URL;
    }

    /**
     * Uses the billing host and the short profile path, not PROFILE_BASE_URL, so its result
     * differs from getProfileBaseURL even when both hosts are the same.
     */
    public static String getBillingBaseURL() {
        return BILLING_BASE_URL + PROFILE;
    }

    public static String getCatalogBaseURL() {
        return CLOUD_SERVICES_ENDPOINT + CATALOG_BASE_URL;
    }

    public static String getCurationBaseURL() {
        return CLOUD_SERVICES_ENDPOINT + CURATION_BASE_URL;
    }

    /**
     * Each recommendation getter from here on adds one complete path under the recommendation
     * prefix to the current cloud endpoint.
     */
    public static String getRecommendationItems() {
        return CLOUD_SERVICES_ENDPOINT + RECOMMENDATION_ITEMS;
    }

    public static String getRecommendationUser() {
        return CLOUD_SERVICES_ENDPOINT + USER;
    }

    public static String getFeedBack() {
        return CLOUD_SERVICES_ENDPOINT + FEEDBACK;
    }

    public static String getFeedBackAction() {
        return CLOUD_SERVICES_ENDPOINT + ACTION;
    }

    public static String getFeedBackActionRate() {
        return CLOUD_SERVICES_ENDPOINT + ACTION_RATE;
    }

    public static String getFeedBackPurchase() {
        return CLOUD_SERVICES_ENDPOINT + PURCHASE;
    }

    public static String getFeedBackVisit() {
        return CLOUD_SERVICES_ENDPOINT + VISIT;
    }

    public static String getFeedBackReview() {
        return CLOUD_SERVICES_ENDPOINT + REVIEW;
    }

    public static String getFeedBackStatus() {
        return CLOUD_SERVICES_ENDPOINT + STATUS;
    }

    public static String getFeedBackBlackList() {
        return CLOUD_SERVICES_ENDPOINT + BLACKLIST;
    }

}
