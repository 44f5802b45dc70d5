package com.intel.core.context;

import java.util.List;

/**
 * Represents an interface that use to register a callback to receive notifications about the 
 * changes of any failure to synchronize locally the storage with the cloud.
 */
public interface Callback {
	/**
	 * When called, will be executed after receiving a success or failure
	 * notification about the synchronization between your local storage and the
	 * cloud.
	 * 
	 * @param items	the list of items that were enqueued for synchronization when 
	 * 				the synchronization fails.
	 */
    abstract void onNotification(List<Item> items);
}
