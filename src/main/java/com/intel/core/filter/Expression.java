/*
 * Holds one attribute test: an attribute name, an Operator and its values. It renders that test as
 * a MongoDB filter JSON string or as an OData filter string. The setAttrOperValue overloads set
 * all three at once, and ANDCondition, ORCondition and FilterQuery then ask for one of the two
 * forms. Only some pairs of operator and value count produce output; the others give {} or an
 * empty string.
 */
package com.intel.core.filter;

import com.intel.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Expression extends Condition
{
    /**
     * ALL, IN and NIN take a set of values; the other operators compare with a single value.
     */
    public enum Operator
    {
        ALL,
        EQUAL,
        GREATER,
        LESS,
        GREATER_EQUAL,
        LESS_EQUAL,
        NOT_EQUAL,
        IN,
        NIN
    }
    private String attribute;
    private Operator operator;
    /**
     * A comparison takes one value; ALL, IN and NIN take any count, zero included.
     */
    private List<Object> values;

    public Expression()
    {
        values = new ArrayList<Object>();
    }
    /**
     * The single-value overloads append to values instead of replacing it. A second call on the
     * same Expression therefore leaves two values, and a comparison operator with two values
     * renders nothing.
     */
    public void setAttrOperValue(String attr, Operator op, String value)
    {
        setAttribute(attr);
        setOperator(op);
        addValue(value);
    }
    
    public void setAttrOperValue(String attr, Operator op, Integer value)
    {
        setAttribute(attr);
        setOperator(op);
        addValue(value);
    }

    public void setAttrOperValue(String attr, Operator op, Double value)
    {
        setAttribute(attr);
        setOperator(op);
        addValue(value);
    }
    
    public void setAttrOperValue(String attr, Operator op, Boolean value)
    {
        setAttribute(attr);
        setOperator(op);
        addValue(value);
    }

    /**
     * Stores the caller's list by reference, so later changes the caller makes to that list show
     * up here.
     */
    public void setAttrOperValue(String attr, Operator op, List<Object> values)
    {
        setAttribute(attr);
        setOperator(op);
        setValues(values);
    }
    
    public void addValue(Object value)
    {
        values.add(value);
    }
    
    public String getAttribute()
    {
        return attribute;
    }

    public void setAttribute(String attribute)
    {
        this.attribute = attribute;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public void setOperator(Operator operator)
    {
        this.operator = operator;
    }

    public List<Object> getValues()
    {
        return values;
    }

    public void setValues(List<Object> values)
    {
        this.values = values;
    }
    
    @Override
    public String toMongoDBFilter()
    {
        JSONObject json = new JSONObject();

        try
        {
            JSONObject condition = new JSONObject();
            // ALL, IN and NIN always give an array, even of one value.
            boolean arrayOperator = operator == Operator.ALL || operator == Operator.IN || operator == Operator.NIN;
            // For example, GREATER on "price" with 5 gives {"price":{"$gt":5}}, while EQUAL gives
            // the bare {"price":5}. A comparison with zero or several values goes to the else
            // branch, hits default and yields {}.
            if (values.size() == 1 && !arrayOperator)
            {
                switch (operator)
                {
                    case EQUAL:
                        json.put(attribute, values.get(0));
                        break;
                    case GREATER:
                        condition.put("$gt", values.get(0));
                        json.put(attribute, condition);
                        break;
                    case LESS:
                        condition.put("$lt", values.get(0));
                        json.put(attribute, condition);
                        break;
                    case GREATER_EQUAL:
                        condition.put("$gte", values.get(0));
                        json.put(attribute, condition);
                        break;
                    case LESS_EQUAL:
                        condition.put("$lte", values.get(0));
                        json.put(attribute, condition);
                        break;
                    case NOT_EQUAL:
                        condition.put("$ne", values.get(0));
                        json.put(attribute, condition);
                        break;
                    default:
                        break;
                }
            }
            else
            {
                // create a json object used by the all, in or nin operators
                JSONArray valuesArray = new JSONArray();
                for (int i = 0; i < values.size(); i++)
                {
                    valuesArray.put(values.get(i));
                }

                // For example, IN on "tag" with "a" and "b" gives {"tag":{"$in":["a","b"]}}; an
                // empty values list gives "$in":[].
                switch (operator)
                {
                    case ALL:
                        condition.put("$all", valuesArray);
                        json.put(attribute, condition);
                        break;
                    case IN:
                        condition.put("$in", valuesArray);
                        json.put(attribute, condition);
                        break;
                    case NIN:
                        condition.put("$nin", valuesArray);
                        json.put(attribute, condition);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
            // A null operator throws in either switch and lands here, so the result is {}.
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
            // Only EQUAL, GREATER, LESS and NOT_EQUAL with exactly one value produce text.
            // GREATER_EQUAL, LESS_EQUAL, ALL, IN, NIN and any other value count give "". Both the
            // attribute and the value pass through Utils.addQuotes.
            if (values.size() == 1)
            {
                switch (operator)
                {
                    case EQUAL:
                        result.append(Utils.addQuotes(attribute));
                        result.append(" eq ");
                        result.append(Utils.addQuotes(values.get(0)));
                        break;
                    case GREATER:
                        result.append(Utils.addQuotes(attribute));
                        result.append(" gt ");
                        result.append(Utils.addQuotes(values.get(0)));
                        break;
                    case LESS:
                        result.append(Utils.addQuotes(attribute));
                        result.append(" lt ");
                        result.append(Utils.addQuotes(values.get(0)));
                        break;
                    case NOT_EQUAL:
                        result.append(Utils.addQuotes(attribute));
                        result.append(" ne ");
                        result.append(Utils.addQuotes(values.get(0)));
                        break;
                    default:
                        break;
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
