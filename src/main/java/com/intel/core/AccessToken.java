/*
 * Holds an access token parsed from a JSON token response: the token string, its type, its
 * expires_in value, the refresh token and which authentication flow produced it. The
 * authentication type must be set before jsonToObject runs, because it chooses the key the token
 * is read from, and the two-argument constructor sets it first for that reason.
 */
package com.intel.core;

import com.intel.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken implements JSONable 
{
	/**
	 * Each constant's toString returns exactly its own name, so the string form matches name().
	 */
	public enum AuthenticationType 
	{
		TWO_LEGGED
        {
            @Override  
			public String toString() {
            	return "TWO_LEGGED";
            }
        },   
		THREE_LEGGED
		{
            @Override  
			public String toString() {
            	return "THREE_LEGGED";
            }
		}   
	};
	
	private String token;
	private String tokenType;
	private Integer expiresIn;
	private String refreshToken;
	private AuthenticationType authenticationType;
	
	
	public AccessToken() 
	{
	}
	
	public AccessToken( AuthenticationType type, JSONObject jsonObject ) throws JSONException
	{
		this.authenticationType = type;
		jsonToObject( jsonObject );
	}
	
	@Override
	public void jsonToObject( JSONObject aJsonObject ) throws JSONException 
	{
		// THREE_LEGGED reads "access_token"; any other value, including the null left by the
		// no-argument constructor, reads "token".
		if ( this.authenticationType == AuthenticationType.THREE_LEGGED ) {
			this.token = aJsonObject.getString( "access_token" );
		} else {
			this.token = aJsonObject.getString( "token" );
		}
		// org.json getString and getInt throw JSONException when a key is missing, so all four
		// keys are required and a response without refresh_token fails to parse.
		this.tokenType = aJsonObject.getString( "token_type" );
		this.expiresIn = aJsonObject.getInt( "expires_in" );
		this.refreshToken = aJsonObject.getString( "refresh_token" );
	}

	@Override
	public JSONObject objectToJson() throws JSONException 
	{
		return null;
	}
	
	public String getToken() 
	{
		return token;
	}
	
	public void setToken(String token) 
	{
		this.token = token;
	}
	
	public String getTokenType() 
	{
		return tokenType;
	}
	
	public void setTokenType(String tokenType)
	{
		this.tokenType = tokenType;
	}
	
	public Integer getExpiresIn() 
	{
		return expiresIn;
	}
	
	public void setExpiresIn(Integer expiresIn) 
	{
		this.expiresIn = expiresIn;
	}
	
	public String getRefreshToken() 
	{
		return refreshToken;
	}
	
	public void setRefreshToken(String refreshToken) 
	{
		this.refreshToken = refreshToken;
	}

	public AuthenticationType getAuthenticationType() 
	{
		return authenticationType;
	}

	public void setAuthenticationType(AuthenticationType authenticationType) 
	{
		this.authenticationType = authenticationType;
	}
}
