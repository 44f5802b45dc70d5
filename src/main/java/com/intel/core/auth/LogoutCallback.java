package com.intel.core.auth;

/**
 * Logout result callback; unlike Callback, success carries no value.
 */
public interface LogoutCallback 
{
	/**
	 * Notify on success method call
	 */
	public void onSuccess();

	/**
	 * Notify on fail the method call
	 * @param error returned from internal call
	 */
	public void onFail(com.intel.common.Error error);
}
