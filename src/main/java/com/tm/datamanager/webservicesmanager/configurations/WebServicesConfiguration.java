/*
 * Carries the settings a web-services manager reads: environment URLs and display names, retry
 * timing that defaults to Volley's DefaultRetryPolicy values, log switches, cookie saving, dummy
 * mode, the response charset and an optional BaseCertified. A subclass fills the protected fields
 * in its constructor or an initializer block, as the tests do, and supplies checkError. The
 * selected environment and its name are kept here through their setters, and bufferLog collects
 * the entries that LogDialog shows.
 */
package com.tm.datamanager.webservicesmanager.configurations;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

import java.util.ArrayList;

/**
 * Handed in by the app: its subclass sets the protected fields and tells which responses are errors.
 */
public abstract class WebServicesConfiguration {

    /**
     * Base URLs, matched by index with ENVIRONMENTS_NAMES. The tests expect the environment dialog
     * to list DUMMY first and then these names.
     */
    protected String[] ENVIRONMENTS;
    protected String[] ENVIRONMENTS_NAMES;
    protected int TIMEOUT = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    protected int ATTEMPTS = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
    protected float BACKOFFMULTIPLIER = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
    protected boolean SHOW_REQUEST_LOGS;
    protected boolean SHOW_REQUEST_LOGS_FILE;
    protected boolean SAVECOOKIES;
    protected boolean DUMMY;
    /**
     * The tests look for this file name under external storage.
     */
    protected String FILE_LOG = "datamanager_log.txt";
    protected String DEFAULT_REQUEST_ERROR_MESSAGE = "The request could not be completed";
    /**
     * Charset name used to decode response bytes. ResponseBranchesTest sets ISO-8859-1 to keep
     * accented text.
     */
    protected String responseCodification;
    protected BaseCertified certified;

    private String environment;
    private String environmentName;

    /**
     * Grows by one entry for each addToBufferLog call and is never trimmed here.
     */
    public ArrayList<String> bufferLog = new ArrayList<>();

    /**
     * @return the error that the response text stands for, or null when it is no error
     */
    public abstract VolleyError checkError(String response);

    public void addToBufferLog(String text, String type, String url) {
        // Each entry is the type and URL on one line, then the text. For example, type REQUEST
        // with url /big gives REQUEST: /big, then a newline and the body.
        bufferLog.add(type + ": " + url + "\n" + text);
    }

    public String[] getENVIRONMENTS() {
        return ENVIRONMENTS;
    }

    public String[] getENVIRONMENTS_NAMES() {
        return ENVIRONMENTS_NAMES;
    }

    public int getTIMEOUT() {
        return TIMEOUT;
    }

    public int getATTEMPTS() {
        return ATTEMPTS;
    }

    public float getBACKOFFMULTIPLIER() {
        return BACKOFFMULTIPLIER;
    }

    public boolean isSHOW_REQUEST_LOGS() {
        return SHOW_REQUEST_LOGS;
    }

    public boolean isSHOW_REQUEST_LOGS_FILE() {
        return SHOW_REQUEST_LOGS_FILE;
    }

    public boolean isSAVECOOKIES() {
        return SAVECOOKIES;
    }

    public boolean isDUMMY() {
        return DUMMY;
    }

    public void setDUMMY(boolean DUMMY) {
        this.DUMMY = DUMMY;
    }

    public String getFILE_LOG() {
        return FILE_LOG;
    }

    public String getDEFAULT_REQUEST_ERROR_MESSAGE() {
        return DEFAULT_REQUEST_ERROR_MESSAGE;
    }

    public String getResponseCodification() {
        return responseCodification;
    }

    public BaseCertified getCertified() {
        return certified;
    }

    public String getEnvironment() {
        return environment;
    }

    /**
     * Only stores the value. Nothing here checks that it is one of ENVIRONMENTS.
     */
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }
}
