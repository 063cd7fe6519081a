/*
 * Re-indents JSON text by four spaces for display and returns any other text unchanged.
 */
package com.tm.datamanager.webservicesmanager.formatters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Formatter {

    public static String toPrettyString(String text) {
        // Trimming lets text with leading whitespace before { or [ still count as JSON. When
        // parsing fails, the untrimmed original is returned.
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed).toString(4);
            }
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed).toString(4);
            }
        } catch (JSONException e) {
            // Not JSON: the text is shown as it is
        }
        return text;
    }
}
