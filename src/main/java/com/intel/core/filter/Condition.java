package com.intel.core.filter;

/**
 * Base of Expression, ANDCondition and ORCondition; FilterQuery picks between them by type.
 */
abstract class Condition
{
        //The toODataFilter method transforms Condition objects to a String that 
        //represents OData filter.
        public abstract String toODataFilter();
        
        //The toMongoDBFilter method transforms Condition objects to a String that 
        //represents mongodb filter.
        public abstract String toMongoDBFilter();
}
