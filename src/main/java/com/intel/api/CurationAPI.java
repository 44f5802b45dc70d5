package com.intel.api;

import com.intel.core.curation.CurationIterator;
import com.intel.core.curation.CurationList;
import com.intel.core.curation.CurationOption;
import com.intel.exception.CurationException;
import com.intel.exception.RangeException;

import org.json.JSONObject;

/**
 * Curation list management. Every call may throw CurationException.
 */
public interface CurationAPI {

	/**
	 * The fields are a free JSONObject; access is public or private.
	 */
	CurationList createList(String name, JSONObject fields, String access) throws CurationException;
	
	void deleteList(String listId) throws CurationException;
	
	void renameList(String listId, String name) throws CurationException;
	
	/**
	 * Returns an iterator over the lists and may also throw RangeException.
	 */
	CurationIterator getLists() throws CurationException, RangeException;
	
	/**
	 * Returns one page of lists: built from optionPage (limit, offset) when link is null,
	 * otherwise read from the given paging link.
	 */
	CurationIterator getLists(CurationOption optionPage, String link) throws CurationException, RangeException;

    CurationList getListById(String listId) throws CurationException;
}
