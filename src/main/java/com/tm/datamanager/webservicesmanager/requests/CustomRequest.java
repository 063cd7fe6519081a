/*
 * Extends Volley's JsonRequest with a path, a text body, optional params, headers, priority and a
 * WebServicesConfiguration, which setConfiguration must supply before the url is built or anything
 * is logged or parsed. A response is decoded with the configured charset, logged, checked by
 * configuration.checkError and then handed to the parseResponse hook that subclasses override.
 * Network failures become either checkError's error or one carrying the default message.
 * bridgeToParseNetWorkResponse lets a response obtained outside Volley follow the same parse and
 * delivery path.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.error.CancelError;
import com.tm.datamanager.webservicesmanager.formatters.Formatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class CustomRequest<T> extends JsonRequest<T> {

    /**
     * Full url. The environment-url constructors set it; otherwise getUrl builds it on first use.
     */
    private String url;
    /**
     * The path only, or the whole value for the single-url constructors; used in logs and as the
     * default dummy file name.
     */
    private String path;
    private String requestBody;
    private Response.Listener listener;
    private Response.ErrorListener errorListener;
    private Priority priority;
    private Map<String, String> headers;
    private Map<String, String> params;
    private String bodyContentType;
    private boolean encodeParams = true;

    private static final String REQUEST_EXCEPTION = "REQUEST_EXCEPTION";
    private static final String RESPONSE = "response";

    private boolean useDummyResponse = false;
    private String dummyFileName;

    WebServicesConfiguration configuration;

    /**
     * Leaves url null, so getUrl later prefixes this value with configuration.getEnvironment(); it
     * must therefore be a path relative to the environment url.
     */
    public CustomRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        this.path = url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority) {
        super(method, url, requestBody, listener, errorListener);
        this.priority = priority;
        this.path = url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Fixes url as environmentUrl + path at construction, so later environment changes don't
     * affect this request.
     */
    public CustomRequest(int method, String environmentUrl, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, environmentUrl + path, requestBody, listener, errorListener);
        this.path = path;
        this.url = environmentUrl + path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String environmentUrl, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority) {
        super(method, environmentUrl + path, requestBody, listener, errorListener);
        this.priority = priority;
        this.path = path;
        this.url = environmentUrl + path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * A null parsed result is dropped without calling either listener.
     */
    @Override
    protected void deliverResponse(T response) {
        if (response != null) {
            listener.onResponse(response);
        }
    }

    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    /**
     * Takes the error text from the message, else from the response body, else from the status
     * code, and only the first two are passed to checkError. A 404 with no message and no body
     * gives the text "404", and the returned error carries the default message.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();
        String error = "";
        VolleyError errorMessageResponse = null;
        if (volleyError.getMessage() != null) {
            error = volleyError.getMessage();
            errorMessageResponse = configuration.checkError(error);
        } else if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            error = new String(volleyError.networkResponse.data);
            errorMessageResponse = configuration.checkError(error);
        } else if (volleyError.networkResponse != null) {
            error = volleyError.networkResponse.statusCode + "";
        }
        if (configuration.isSHOW_REQUEST_LOGS()) {
            Log.e("DATAMANAGER", "ERROR: ");
            printLog(error);
            configuration.addToBufferLog(error,"RESPONSE ERROR", super.getUrl());
        }
        if (configuration.isSHOW_REQUEST_LOGS_FILE()) {
            writeLogInFile("ERROR:  " + error);
        }
        return errorMessageResponse != null ? errorMessageResponse : new VolleyError(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE());
    }

    /**
     * Decodes with the configured charset, or the platform default when none is set. checkError
     * runs even on a successful status, so a 200 reply can still become an error. Any exception,
     * such as a JSONException from a subclass's parseResponse or an unknown charset, yields an
     * error with the default message.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json;
            if (configuration.getResponseCodification() == null) {
                json = new String(response.data);
            } else {
                json = new String(response.data, configuration.getResponseCodification());
            }
            if (configuration.isSHOW_REQUEST_LOGS()) {
                Log.e("DATAMANAGER", "RESPONSE: ");
                printLog(path);
                printLog(json);
                configuration.addToBufferLog(json,"RESPONSE", super.getUrl());
            }
            if (configuration.isSHOW_REQUEST_LOGS_FILE()) {
                writeLogInFile("RESPONSE: ");
                writeLogInFile(path);
                writeLogInFile(json);
            }
            VolleyError errorMessageResponse = configuration.checkError(json);
            return errorMessageResponse != null ? Response.<T>error(errorMessageResponse) : Response.success((T) parseResponse(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new VolleyError(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE()));
        }
    }

    /**
     * Multipart bodies are skipped because they are binary and their getBody serializes the whole
     * file again.
     */
    public void printRequest() {
        if (configuration.isSHOW_REQUEST_LOGS()) {
            Log.e("DATAMANAGER", "REQUEST: ");
            if (!(this instanceof MultipartRequest)) {
                String body = getBodyText();
                printLog(path + body);
                configuration.addToBufferLog(body, "REQUEST", super.getUrl());
            }
        }
        if (configuration.isSHOW_REQUEST_LOGS_FILE()) {
            if (!(this instanceof MultipartRequest)) {
                writeLogInFile("REQUEST: " + path + getBodyText());
            }
        }
    }

    private String getBodyText() {
        byte[] body = getBody();
        return body == null ? "" : new String(body);
    }

    /**
     * Example: 9000 characters print as 0-4000, 4000-8000 and 8000-9000. The do-while prints once
     * even for an empty string.
     */
    public void printLog(String log) {
        log = Formatter.toPrettyString(log);
        int cont = 0;
        // Logcat truncates long entries, so the text is printed in chunks
        do {
            Log.e("DATAMANAGER", log.substring(cont, cont + 4000 >= log.length() ? log.length() : cont + 4000));
            cont += 4000;
        } while (cont < log.length());
    }

    /**
     * Parses, checks and delivers a raw NetworkResponse exactly as a real queue's dispatch would.
     */
    public void bridgeToParseNetWorkResponse(NetworkResponse networkResponse) {
        Response response = parseNetworkResponse(networkResponse);
        if (response.error != null) {
            deliverError(response.error);
        } else {
            deliverResponse((T) response.result);
        }
    }

    /**
     * Hook for subclasses to turn the response text into T; the base returns the string unchanged.
     */
    protected Object parseResponse(String response) throws JSONException {
        return response;
    }

    /**
     * Reopens the external-storage log file for each line in append mode; failures are only
     * printed.
     */
    public void writeLogInFile(String text) {
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root.getAbsolutePath() + "/" + configuration.getFILE_LOG());
        FileWriter pw;
        try {
            pw = new FileWriter(log, true);
            pw.append(text + "\n");
            pw.flush();
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Priority getPriority() {
        if (priority == null) {
            return super.getPriority();
        } else {
            return priority;
        }
    }

    /**
     * Explicit headers replace Volley's defaults entirely. If reading the defaults throws, null is
     * returned.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map auxHeaders = null;
        try {
            if (headers != null) {
                auxHeaders = headers;
            } else {
                auxHeaders = super.getHeaders();
            }
        } catch (Exception e) {
            auxHeaders = null;
        }
        return auxHeaders;
    }

    @Override
    public String getBodyContentType() {
        if (bodyContentType != null) {
            return bodyContentType;
        } else return super.getBodyContentType();
    }

    public void setBodyContentType(String bodyContentType) {
        this.bodyContentType = bodyContentType;
    }

    /**
     * Params, when present, take precedence and requestBody is ignored. Otherwise requestBody is
     * sent as UTF-8, and a null body means no body.
     */
    public byte[] getBody() {
        if (getParams() != null) {
            return this.encodeParameters(this.getParams());
        } else {
            try {
                return requestBody == null ? null : requestBody.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                return null;
            }
        }
    }

    /**
     * Joins entries as key=value with '&' in the map's iteration order. {q="a b"} gives q=a+b with
     * encoding on and q=a b with it off, and a null value becomes the text null.
     */
    private byte[] encodeParameters(Map<String, String> params) {
        try {
            StringBuilder encodedParams = new StringBuilder();
            Iterator paramsIterator = params.entrySet().iterator();
            while (paramsIterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry) paramsIterator.next();
                if (encodedParams.length() != 0) {
                    encodedParams.append('&');
                }
                if (encodeParams) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                } else {
                    encodedParams.append(entry.getKey());
                }
                encodedParams.append('=');
                if (encodeParams) {
                    encodedParams.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                } else {
                    encodedParams.append(entry.getValue());
                }
            }
            return encodedParams.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: utf-8", uee);
        }
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Params set through setParams win; otherwise Volley's getParams is used, and an
     * AuthFailureError is logged and gives null.
     */
    @Override
    public Map<String, String> getParams() {
        Map auxParams = null;
        if (params != null) {
            auxParams = params;
        } else {
            try {
                auxParams = super.getParams();
            } catch (AuthFailureError e) {
                Log.e(REQUEST_EXCEPTION, "Error en las cabeceras");
            }
        }
        return auxParams;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Response.Listener getListener() {
        return listener;
    }

    public void setListener(Response.Listener listener) {
        this.listener = listener;
    }

    public String getPath() {
        return path;
    }

    /**
     * The url is built once and cached, so it keeps the environment that was current at the first
     * call. For a GET with path /items and body ?id=5, the result is the environment url followed
     * by /items?id=5.
     */
    @Override
    public String getUrl() {
        if (url == null) {
            url = configuration.getEnvironment() + path;
        }
        // GET requests carry the body, if any, appended to the url
        return this.getMethod() != Request.Method.GET || requestBody == null ? url : url + requestBody;
    }

    /**
     * Besides Volley's cancel flag, the error listener also gets a CancelError, so callers see the
     * cancel as an error.
     */
    @Override
    public void cancel() {
        super.cancel();
        errorListener.onErrorResponse(new CancelError());
    }

    public String getDummyFileName() {
        if (dummyFileName == null) {
            return getPath();
        } else {
            return dummyFileName;
        }
    }

    public void setDummyFileName(String dummyFileName) {
        this.dummyFileName = dummyFileName;
    }

    public boolean useDummyResponse() {
        return useDummyResponse;
    }

    public void setUseDummyResponse(boolean useDummyResponse) {
        this.useDummyResponse = useDummyResponse;
    }

    public boolean isEncodeParams() {
        return encodeParams;
    }

    public void setEncodeParams(boolean encodeParams) {
        this.encodeParams = encodeParams;
    }

    /**
     * Must run before the url is built or the request is logged or parsed, since all of those read
     * the configuration.
     */
    public void setConfiguration(WebServicesConfiguration configuration) {
        this.configuration = configuration;
    }

}
