/*
 * Checks that parsing, rebuilding and reparsing a query keeps encoded & and = inside a value and
 * decodes + to a space.
 */
package org.seamless.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QueryStringTest {

    @Test
    void encodedDelimitersSurviveTheRebuiltQuery() {
        QueryString query = new QueryString(new QueryString("q=rock+%26+roll%3D1&page=2").toString());

        assertEquals("rock & roll=1", query.getFirstValue("q"));
        assertEquals("2", query.getFirstValue("page"));
    }
}
