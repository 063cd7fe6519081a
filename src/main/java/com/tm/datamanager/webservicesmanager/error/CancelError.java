/*
 * A VolleyError with no message of its own. The tests expect a cancelled request's error listener
 * to receive it.
 */
package com.tm.datamanager.webservicesmanager.error;

import com.android.volley.VolleyError;

public class CancelError extends VolleyError {
}
