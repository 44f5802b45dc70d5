package com.intel.core.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Joins its expressions with OR, optionally merged with one ANDCondition.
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
        // Uses the given list as is. A null list skips "$or" in MongoDB output, and in OData it is
        // caught, leaving only the AND part.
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
        JSONObject json = null;
        try
        {
            if (andCondiction != null)
            {
                // The AND filter becomes the base object and "$or" is added beside "$and", e.g.
                // {"$and":[...],"$or":[...]}.
                json = new JSONObject(andCondiction.toMongoDBFilter());
            }
            else
            {
                json = new JSONObject();
            }
            if (expression != null)
            {
                JSONArray ors = new JSONArray();
                for (int i = 0; i < expression.size(); i++)
                {
                    ors.put(i, new JSONObject(((Expression) expression.get(i)).toMongoDBFilter()));
                }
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
                // " or " is added even when there are no expressions after it, leaving a trailing
                // " or ".
                result.append(" or ");
            }

            for (Iterator<Expression> iterator = expression.iterator(); iterator.hasNext();)
            {
                Expression exp = iterator.next();
                result.append(exp.toODataFilter());
                if (iterator.hasNext())
                {
                    result.append(" or ");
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
