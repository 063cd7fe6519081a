/*
 * Uploads one file as a multipart form body, optionally with text fields from a params map. Each
 * constructor stores the file settings and sets params before building the entity, so the fields
 * are included; setFilePartName and setContentType rebuild the entity, while a later setParams
 * call does not. The body is the serialized entity, and the content type is the entity's own,
 * carrying its boundary.
 */
package com.tm.datamanager.webservicesmanager.requests;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.CharsetUtils;

public class MultipartRequest extends CustomRequest<String> {

    private String filePartName = "file";
    private String contentType = "image/jpg";
    private final File file;
    MultipartEntityBuilder entity;
    HttpEntity httpentity;

    public MultipartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, File file, String filePartName, String contentType) {
        // An empty requestBody is passed because the body always comes from the multipart entity.
        super(method, url, "", listener, errorListener);
        this.file = file;
        this.contentType = contentType;
        this.filePartName = filePartName;
        generateRequest();
    }

    public MultipartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, File file, String filePartName, String contentType, HashMap<String, String> params) {
        super(method, url, "", listener, errorListener);
        this.file = file;
        this.contentType = contentType;
        this.filePartName = filePartName;
        setParams(params);
        generateRequest();
    }

    public MultipartRequest(int method, String environmentUrl, String path, Response.Listener<String> listener, Response.ErrorListener errorListener, File file, String filePartName, String contentType) {
        super(method, environmentUrl, path, "", listener, errorListener);
        this.file = file;
        this.contentType = contentType;
        this.filePartName = filePartName;
        generateRequest();
    }

    public MultipartRequest(int method, String environmentUrl, String path, Response.Listener<String> listener, Response.ErrorListener errorListener, File file, String filePartName, String contentType, HashMap<String, String> params) {
        super(method, environmentUrl, path, "", listener, errorListener);
        this.file = file;
        this.contentType = contentType;
        this.filePartName = filePartName;
        setParams(params);
        generateRequest();
    }

    /**
     * Browser-compatible mode with UTF-8; if the charset lookup throws, the builder keeps its
     * default charset.
     */
    private void generateRequest() {
        entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            entity.setCharset(CharsetUtils.get("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        buildMultipartEntity();
        httpentity = entity.build();
    }

    /**
     * Text fields follow the file part, in the params map's key order.
     */
    private void buildMultipartEntity() {
        entity.addPart(filePartName, new FileBody(file, ContentType.create(contentType), file.getName()));
        if (getParams() != null) {
            for (String key : getParams().keySet()) {
                entity.addTextBody(key, getParams().get(key));
            }
        }
    }

    @Override
    public String getBodyContentType() {
        return httpentity.getContentType().getValue();
    }

    public void setFilePartName(String filePartName) {
        this.filePartName = filePartName;
        generateRequest();
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
        generateRequest();
    }

    /**
     * Serializes the whole entity, file included, into memory on each call; no progress listener
     * is attached here.
     */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            httpentity.writeTo(new CountingOutputStream(bos, file.length(), null));
        } catch (IOException e) {
            throw new RuntimeException("IOException writing to ByteArrayOutputStream", e);
        }
        return bos.toByteArray();
    }


    /**
     * Counts the bytes written to the wrapped stream and reports progress when a listener is
     * given. With fileLength 200, after 50 bytes progress is 50*100/200 = 25. Boundaries and text
     * fields are counted too, so progress can pass 100, and fileLength must be non-zero whenever a
     * listener is set.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final MultipartProgressListener progListener;
        private long transferred;
        private long fileLength;

        public CountingOutputStream(final OutputStream out, long fileLength, final MultipartProgressListener listener) {
            super(out);
            this.fileLength = fileLength;
            progListener = listener;
            transferred = 0;
        }


        /**
         * Forwards the block in one call instead of FilterOutputStream's byte-by-byte loop, and
         * counts len bytes.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            if (progListener != null) {
                transferred += len;
                int prog = (int) (transferred * 100 / fileLength);
                progListener.transferred(transferred, prog);
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            if (progListener != null) {
                transferred += 1;
                int prog = (int) (transferred * 100 / fileLength);
                progListener.transferred(transferred, prog);
            }
        }
    }


    /**
     * Receives the bytes written so far and the percentage that CountingOutputStream computes.
     */
    public interface MultipartProgressListener {
        void transferred(long writed, int progress);
    }
}
