/*
 * Tests MultipartRequest. A temp file and one text field are posted to the loopback server, which
 * must see a POST with a multipart/form-data boundary, a file part with the file name, content
 * type and bytes, and a plain field part. A second test drives CountingOutputStream directly and
 * checks the byte count and percentage reported to its listener.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.tm.datamanager.webservicesmanager.requests.MultipartRequest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class MultipartRequestTest extends ServerTestBase {

    @Test
    public void fileAndParamsArePostedAsMultipartFormData() throws Exception {
        File file = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(file);
        out.write("PNG-BYTES".getBytes());
        out.close();
        HashMap<String, String> params = new HashMap<>();
        params.put("title", "Beach");
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url), null);
        Recorder recorder = new Recorder();
        manager.addRequest(new MultipartRequest(Request.Method.POST, "/upload", recorder, recorder, file, "picture", "image/png", params), "tag");
        recorder.await();

        // The test server recorded the raw body, decoded as UTF-8.
        Received upload = received.take();
        assertEquals("POST", upload.method);
        assertTrue(upload.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        assertTrue(upload.body.contains("Content-Disposition: form-data; name=\"picture\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: image/png\r\n\r\nPNG-BYTES\r\n"));
        assertTrue(upload.body.contains("Content-Disposition: form-data; name=\"title\"\r\n\r\nBeach\r\n"));
    }

    @Test
    public void countingOutputStreamReportsBytesAndPercentage() throws Exception {
        final long[] reported = new long[2];
        // The percentage is computed against the total of 200.
        MultipartRequest.CountingOutputStream counting = new MultipartRequest.CountingOutputStream(new ByteArrayOutputStream(), 200,
                new MultipartRequest.MultipartProgressListener() {
                    @Override
                    public void transferred(long writed, int progress) {
                        reported[0] = writed;
                        reported[1] = progress;
                    }
                });
        // 99 bytes, then one single byte: the last report should show 100 written, which is 50
        // percent of 200.
        counting.write(new byte[99], 0, 99);
        counting.write(7);
        assertEquals(100, reported[0]);
        assertEquals(50, reported[1]);
    }
}
