/*
 * Tests request logging with both log switches on. An older log file is emptied when the manager
 * is built. A POST with a large JSON answer and a GET that fails with status 500 are then logged
 * to logcat under tag DATAMANAGER, to the buffer shown by showLog and to the file. The asserted
 * prefixes show that each target uses its own format.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import com.android.volley.Request;
import com.tm.datamanager.webservicesmanager.formatters.Formatter;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

public class LogsTest extends ServerTestBase {

    @Test
    public void requestsResponsesAndErrorsGoToLogcatTheBufferAndTheFile() throws Exception {
        TestConfiguration configuration = new TestConfiguration(url) {{
            SHOW_REQUEST_LOGS = true;
            SHOW_REQUEST_LOGS_FILE = true;
        }};
        // The log file lives under external storage, with the name the configuration gives.
        File file = new File(Environment.getExternalStorageDirectory(), configuration.getFILE_LOG());
        FileWriter writer = new FileWriter(file);
        writer.write("an older run");
        writer.close();
        WebServicesManager manager = new WebServicesManager(context, configuration, null);
        // Building the manager truncates the file left by the earlier write.
        assertEquals(0, file.length());

        // Five hundred small objects come to roughly ten thousand characters when pretty-printed,
        // more than the 4000 per message checked below.
        StringBuilder big = new StringBuilder("[");
        for (int i = 0; i < 500; i++) {
            big.append(i == 0 ? "" : ",").append("{\"n\":").append(i).append("}");
        }
        responses.put("/big", big.append("]").toString());
        Recorder answered = new Recorder();
        manager.addRequest(new CustomRequest<Object>(Request.Method.POST, "/big", "{\"q\":1}", answered, answered), "tag");
        answered.await();
        statuses.put("/broken", 500);
        responses.put("/broken", "stack trace");
        get(manager, "/broken");

        StringBuilder logcat = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DATAMANAGER")) {
            // Each logcat message holds at most 4000 characters, so a long entry must arrive as
            // several messages.
            assertTrue(item.msg.length() <= 4000);
            logcat.append(item.msg).append('|');
        }
        assertTrue(logcat.toString().startsWith("REQUEST: |/big{\"q\":1}|RESPONSE: |/big|"));
        // Joined back without separators, the pieces hold the whole pretty-printed body.
        assertTrue(logcat.toString().replace("|", "").contains(Formatter.toPrettyString(big.toString())));
        // The 500 response's body is logged after the ERROR line.
        assertTrue(logcat.toString().endsWith("ERROR: |stack trace|"));

        manager.showLog(Robolectric.buildActivity(Activity.class).setup().get());
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown.contains("REQUEST: /big\n{\"q\":1}"));
        assertTrue(shown.contains("RESPONSE: /big\n[{\"n\":0}"));
        assertTrue(shown.contains("RESPONSE ERROR: /broken\nstack trace"));

        String written = new String(readAll(new FileInputStream(file)), "UTF-8");
        assertTrue(written.startsWith("REQUEST: /big{\"q\":1}\nRESPONSE: \n/big\n[{\"n\":0}"));
        assertTrue(written.contains("\nREQUEST: /broken\n"));
        // The file ends with the error line: ERROR:, two spaces, then the body.
        assertTrue(written.endsWith("ERROR:  stack trace\n"));
    }
}
