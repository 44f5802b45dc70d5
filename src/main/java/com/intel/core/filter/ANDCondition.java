/*
 * Combines Expressions that must all hold and renders them in two forms. For MongoDB it gives a
 * {"$and":[...]} JSON string; for OData it gives the expressions' strings joined with " and ".
 */
package com.intel.core.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ANDCondition extends Condition
{
    private List<Expression> expressions;

    public ANDCondition()
    {
        expressions = new ArrayList<Expression>();
    }

    public void addExpression(Expression expression)
    {
        expressions.add(expression);
    }
    
    @Override
    public String toMongoDBFilter()
    {
        JSONObject json = new JSONObject();

        try
        {
            JSONArray ands = new JSONArray();
            for (int i = 0; i < expressions.size(); i++)
            {
                // Each expression's JSON text is parsed back into an object, so the array holds
                // objects, not strings. On an error the stack trace is printed, and json is
                // returned as it stands, which is {} if the array was never put.
                ands.put(i, new JSONObject(expressions.get(i).toMongoDBFilter()));
            }
            json.put("$and", ands);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return json.toString();
    }
    
    @Override
    public String toODataFilter()
    {
        StringBuilder result = new StringBuilder();
        
        try
        {
            // " and " goes only between expressions that have an OData form.
            for (Iterator<Expression> iterator = expressions.iterator(); iterator.hasNext();)
            {
                String exp = iterator.next().toODataFilter();
                // Parts with no OData form are skipped without a separator; for example, parts p1,
                // "" and p2 become "p1 and p2", and no expressions give "".
                if(result.length() > 0 && exp.length() > 0)
                {
                    result.append(" and ");
                }
                result.append(exp);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return result.toString();
    }
}
