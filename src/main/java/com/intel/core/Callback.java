package com.intel.core;

/**
 * Callback contract.
 */
public interface Callback {
	
	/**
	 * Notify on success method call
	 * 
	 * @param object returned in the method call.
	 */
	public void onSuccess(Object object);

	/**
	 * Notify on fail the method call
	 * @param error returned and the reason of the error
	 */
	public void onFail(com.intel.common.Error error);
}
