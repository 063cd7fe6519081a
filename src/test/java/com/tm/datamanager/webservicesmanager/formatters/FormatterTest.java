/*
 * Checks that the pretty printer indents JSON objects and arrays by four spaces, drops surrounding
 * whitespace, and returns text that fails to parse unchanged.
 */
package com.tm.datamanager.webservicesmanager.formatters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatterTest {

    @Test
    public void indentsJsonAndLeavesOtherTextAsItIs() {
        assertEquals("{\n    \"a\": [\n        1,\n        2\n    ]\n}", Formatter.toPrettyString("{\"a\":[1,2]}"));
        assertEquals("[\n    \"x\"\n]", Formatter.toPrettyString(" [\"x\"] "));
        assertEquals("plain text", Formatter.toPrettyString("plain text"));
        assertEquals("{not json", Formatter.toPrettyString("{not json"));
    }
}
