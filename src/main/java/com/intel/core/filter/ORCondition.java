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

    private List<Expression> expressions;
    private ANDCondition andCondition;

    public ORCondition()
    {
        expressions = new ArrayList<Expression>();
    }

    public ORCondition(List<Expression> expressions)
    {
        // Uses the given list as is. A null list leaves only the AND part.
        this.expressions = expressions;
    }

    public void addExpression(Expression expression)
    {
        expressions.add(expression);
    }

    public void setANDCondition(ANDCondition andCondition)
    {
        this.andCondition = andCondition;
    }

    @Override
    public String toMongoDBFilter()
    {
        JSONObject json = new JSONObject();
        try
        {
            JSONArray ors = new JSONArray();
            if (andCondition != null)
            {
                // The AND filter is one of the alternatives, e.g. {"$or":[{"$and":[...]},...]}.
                ors.put(new JSONObject(andCondition.toMongoDBFilter()));
            }
            if (expressions != null)
            {
                for (int i = 0; i < expressions.size(); i++)
                {
                    ors.put(new JSONObject(expressions.get(i).toMongoDBFilter()));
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
            if (andCondition != null)
            {
                result.append(andCondition.toODataFilter());
            }

            if (expressions != null)
            {
                // " or " goes only between parts that have an OData form; "and" binds first.
                for (Iterator<Expression> iterator = expressions.iterator(); iterator.hasNext();)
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
