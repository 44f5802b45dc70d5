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
	 * The name is a JSONObject here but a plain String in renameList.
	 */
	CurationList createList(String type, JSONObject name, String description) throws CurationException;
	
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
