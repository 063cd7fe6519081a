/*
 * Builds an alert dialog titled LOG whose message is every buffered log entry, with a blank line
 * between entries.
 */
package com.tm.datamanager.webservicesmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class LogDialog extends AlertDialog {

    public LogDialog(Context context, ArrayList<String> bufferLog) {
        super(context);
        setTitle("LOG");
        setMessage(TextUtils.join("\n\n", bufferLog));
    }
}
