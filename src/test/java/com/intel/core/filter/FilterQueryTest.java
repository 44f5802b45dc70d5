/*
 * Checks that FilterQuery renders a condition in two forms: a MongoDB-style JSON query and an
 * OData filter string. The condition can be a single expression, an AND condition or an OR
 * condition. One helper compares both forms for each case, and the expression helper wraps its
 * values in a list so that multi-value operators get every value.
 */
package com.intel.core.filter;

import static org.junit.Assert.assertEquals;

import com.intel.core.filter.Expression.Operator;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterQueryTest {

    private static Expression expression(String attr, Operator op, Object... values) {
        Expression expression = new Expression();
        // The values go in as a mutable list. A single value serves the comparison operators, and
        // several serve IN, NIN and ALL, as in [1, 2].
        expression.setAttrOperValue(attr, op, new ArrayList<Object>(Arrays.asList(values)));
        return expression;
    }

    private static void assertFilter(String mongo, String odata, Condition condition) {
        FilterQuery query = new FilterQuery(condition);
        assertEquals(mongo, query.toMongoDBString());
        assertEquals(odata, query.toODataString());
    }

    @Test
    public void conditionsGiveMongoAndODataStrings() {
        assertFilter("{\"name\":\"x\"}", "'name' eq 'x'", expression("name", Operator.EQUAL, "x"));
        // OData doubles a single quote inside a quoted string, while the JSON form keeps it as it
        // is.
        assertFilter("{\"name\":\"O'Neil\"}", "'name' eq 'O''Neil'", expression("name", Operator.EQUAL, "O'Neil"));
        // Numbers and booleans stay unquoted in both forms, as 5, 2.5 and true show.
        assertFilter("{\"price\":{\"$gt\":5}}", "'price' gt 5", expression("price", Operator.GREATER, 5));
        assertFilter("{\"price\":{\"$lt\":2.5}}", "'price' lt 2.5", expression("price", Operator.LESS, 2.5));
        assertFilter("{\"on\":{\"$ne\":true}}", "'on' ne true", expression("on", Operator.NOT_EQUAL, true));
        // OData has no >=, <=, in, nin or all: those give an empty string.
        assertFilter("{\"price\":{\"$gte\":5}}", "", expression("price", Operator.GREATER_EQUAL, 5));
        assertFilter("{\"price\":{\"$lte\":5}}", "", expression("price", Operator.LESS_EQUAL, 5));
        assertFilter("{\"size\":{\"$in\":[1,2]}}", "", expression("size", Operator.IN, 1, 2));
        assertFilter("{\"color\":{\"$in\":[\"red\"]}}", "", expression("color", Operator.IN, "red"));
        assertFilter("{\"size\":{\"$nin\":[1,2]}}", "", expression("size", Operator.NIN, 1, 2));
        assertFilter("{\"tags\":{\"$all\":[\"a\",\"b\"]}}", "", expression("tags", Operator.ALL, "a", "b"));

        Expression one = new Expression();
        // setAttrOperValue also takes one bare value instead of a list.
        one.setAttrOperValue("a", Operator.EQUAL, 1);
        Expression two = new Expression();
        two.setAttrOperValue("b", Operator.GREATER, "m");
        ANDCondition and = new ANDCondition();
        and.addExpression(one);
        and.addExpression(two);
        // AND keeps the expressions in insertion order, as a $and array in JSON and joined by "
        // and " in OData.
        assertFilter("{\"$and\":[{\"a\":1},{\"b\":{\"$gt\":\"m\"}}]}", "'a' eq 1 and 'b' gt 'm'", and);
        ANDCondition partly = new ANDCondition();
        partly.addExpression(expression("price", Operator.GREATER_EQUAL, 5));
        partly.addExpression(expression("name", Operator.EQUAL, "x"));
        // An expression with no OData form is dropped from the AND, so only the name test remains
        // and no stray "and" is left.
        assertEquals("'name' eq 'x'", new FilterQuery(partly).toODataString());

        // The constructor takes the initial alternatives, and addExpression appends after them.
        ORCondition or = new ORCondition(new ArrayList<>(Arrays.asList(expression("c", Operator.LESS, 3))));
        or.addExpression(expression("d", Operator.NOT_EQUAL, "x"));
        assertFilter("{\"$or\":[{\"c\":{\"$lt\":3}},{\"d\":{\"$ne\":\"x\"}}]}", "'c' lt 3 or 'd' ne 'x'", or);
        // setANDCondition puts the AND group first, ahead of the plain alternatives.
        or.setANDCondition(and);
        // The AND part is one more alternative in both forms.
        assertFilter("{\"$or\":[{\"$and\":[{\"a\":1},{\"b\":{\"$gt\":\"m\"}}]},{\"c\":{\"$lt\":3}},{\"d\":{\"$ne\":\"x\"}}]}",
                "'a' eq 1 and 'b' gt 'm' or 'c' lt 3 or 'd' ne 'x'", or);
    }
}
