package com.intel.core.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Joins its expressions with OR; one ANDCondition may stand among them as a further alternative.
 */
public class ORCondition extends Condition
{

    private List<Expression> expression;
    private ANDCondition andCondiction;

    public ORCondition()
    {
        expression = new ArrayList<Expression>();
    }

    public ORCondition(List<Expression> exp)
    {
        // Uses the given list as is. A null list leaves only the AND part.
        expression = exp;
    }

    public void addExpression(Expression exp)
    {
        expression.add(exp);
    }

    public void setANDCondition(ANDCondition con)
    {
        andCondiction = con;
    }

    @Override
    public String toMongoDBFilter()
    {
        JSONObject json = new JSONObject();
        try
        {
            JSONArray ors = new JSONArray();
            if (andCondiction != null)
            {
                // The AND filter is one of the alternatives, e.g. {"$or":[{"$and":[...]},...]}.
                ors.put(new JSONObject(andCondiction.toMongoDBFilter()));
            }
            if (expression != null)
            {
                for (int i = 0; i < expression.size(); i++)
                {
                    ors.put(new JSONObject(expression.get(i).toMongoDBFilter()));
                }
            }
            if (ors.length() > 0)
            {
                json.put("$or", ors);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Unlike the other filter methods, a failure here returns "" rather than the partial
            // JSON.
            return "";
        }

        return json.toString();
    }

    @Override
    public String toODataFilter()
    {
        StringBuilder result = new StringBuilder();

        try
        {
            if (andCondiction != null)
            {
                result.append(andCondiction.toODataFilter());
            }

            if (expression != null)
            {
                // " or " goes only between parts that have an OData form; "and" binds first.
                for (Iterator<Expression> iterator = expression.iterator(); iterator.hasNext();)
                {
                    String exp = iterator.next().toODataFilter();
                    if (result.length() > 0 && exp.length() > 0)
                    {
                        result.append(" or ");
                    }
                    result.append(exp);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result.toString();
    }
}
