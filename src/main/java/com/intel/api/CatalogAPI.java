package com.intel.api;

import com.intel.core.catalog.CatalogAdmin;
import com.intel.core.catalog.CatalogCollection;
import com.intel.exception.CatalogException;

/**
 * Catalog service: collection lookup plus access to the dataset, collection and schema
 * administration. Failures are thrown as CatalogException.
 */
public interface CatalogAPI {

    /**
     * Returns the object that manages datasets, collections and private schemas.
     * @return the CatalogAdmin
     */
    CatalogAdmin getAdmin();

    /**
     * Returns the collection with the given id in the given dataset.
     * @return for success the CatalogCollection
     */
    CatalogCollection getCollectionById(String datasetId, String collectionId) throws CatalogException;
}
