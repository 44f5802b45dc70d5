package com.intel.core.filter;

/**
 * Wraps one Condition and turns it into a MongoDB or OData filter string.
 */
public class FilterQuery
{
        // Filter object which is given to the Catalog
        private Condition condition;

        public Condition getCondition()
        {
                return condition;
        }
        
        public FilterQuery(Condition condition)
        {
                this.condition = condition;
        }
        
        // This method returns the filter query object in 
        // mongoDB readable String format
        public String toMongoDBString()
        {
                // Checks the concrete type in order. Anything that is not an Expression or
                // ANDCondition is cast to ORCondition, so a null condition throws
                // NullPointerException, and any other subclass throws ClassCastException.
                if(condition instanceof Expression)
                {
                        return ((Expression) condition).toMongoDBFilter();
                }
                
                if(condition instanceof ANDCondition)
                {
                        return ((ANDCondition) condition).toMongoDBFilter();
                }
                
                return ((ORCondition) condition).toMongoDBFilter();
        }
        
        // This method returns the filter query object in 
        // OData filter query string format
        public String toODataString()
        {
                if(condition instanceof Expression)
                {
                        return ((Expression) condition).toODataFilter();
                }
                
                if(condition instanceof ANDCondition)
                {
                        return ((ANDCondition) condition).toODataFilter();
                }
                
                return ((ORCondition) condition).toODataFilter();
        }
}
