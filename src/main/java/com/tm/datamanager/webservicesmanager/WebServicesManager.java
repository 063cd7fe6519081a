/*
 * Sends Volley requests either to one Volley queue shared statically by all managers or, when the
 * configuration's dummy flag is on, to a DummyRequestQueue. Before queuing, each request gets the
 * configuration, its tag, a retry policy built from configuration values and a request log, and
 * https urls trigger allowAllSSL on the certified helper. The constructor applies the environment
 * index saved under the "ENVIRONMENT" preference, and selectEnvironment updates the dummy flag,
 * environment url and name, certified helper and current queue together. Parallel queues are
 * tracked in parallelRequestQueues so that cancelRequest reaches them too.
 */
package com.tm.datamanager.webservicesmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;
import com.tm.datamanager.webservicesmanager.requests.DummyRequestQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class WebServicesManager implements RequestQueue.RequestFinishedListener {

    private Context context;
    private RequestQueue requestQueue;
    private BaseCertified certified;
    /**
     * Requests waiting their turn. addRequest appends here only while the list is non-empty, and
     * onRequestFinished hands the first one to requestQueue.
     */
    private LinkedList<Request> queue = new LinkedList<>();
    /**
     * Extra queues opened for parallel work. Each one removes itself when its request finishes,
     * and cancelRequest cancels by tag in every queue still listed.
     */
    private ArrayList<RequestQueue> parallelRequestQueues = new ArrayList<>();

    WebServicesConfiguration configuration;

    /**
     * Static, so every manager in the process shares one Volley queue once it exists; dummy mode
     * never uses it.
     */
    static RequestQueue requestQueueInstance;

    /**
     * A non-null dummyResponses map replaces the static DummyResponses map for all requests. The
     * saved environment is applied before the queue is built because it decides the dummy flag.
     * File logging empties the log file, and cookie saving installs a process-wide CookieManager
     * that accepts every cookie.
     */
    public WebServicesManager(Context context, WebServicesConfiguration configuration, HashMap<String, String> dummyResponses) {
        this.context = context;
        this.configuration = configuration;
        if (dummyResponses != null) {
            DummyResponses.DUMMY_RESPONSES = dummyResponses;
        }
        selectEnvironment(DataManager.getPreferencesManagerInstance().getIntValue("ENVIRONMENT"));
        this.requestQueue = generateRequestQueue();
        if (configuration.isSHOW_REQUEST_LOGS_FILE()) {
            generateLogFile();
        }
        if (configuration.isSAVECOOKIES()) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }

    }

    public void showLog(Context context) {
        new LogDialog(context, configuration.bufferLog).show();
    }

    /**
     * Opens the log at the external storage root with append off and writes nothing, so each
     * manager start begins with an empty file that CustomRequest.writeLogInFile appends to. An
     * IOException is only printed.
     */
    private void generateLogFile() {
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root.getAbsolutePath() + "/" + configuration.getFILE_LOG());
        FileWriter pw;
        try {
            pw = new FileWriter(log, false);
            pw.append("");
            pw.flush();
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Dummy mode builds a new DummyRequestQueue on every call. Otherwise the static Volley queue
     * is created once from the application context and then returned each time.
     */
    private RequestQueue generateRequestQueue() {
        if (configuration.isDUMMY()) {
            return new DummyRequestQueue(context);
        } else {
            if (requestQueueInstance == null) {
                requestQueueInstance = Volley.newRequestQueue(context.getApplicationContext());
            }
            return requestQueueInstance;
        }
    }

    public interface OnEnvironmentSelectedListener {
        public void onEnvironmentSelected(String name);
    }

    @Override
    public void onRequestFinished(Request request) {
        if (queue.size() != 0) {
            requestQueue.add(queue.removeFirst());
        }
    }

    /**
     * A CustomRequest flagged for dummy responses goes to a fresh DummyRequestQueue with no tag,
     * retry policy or logging, even in real mode. Any other request goes straight to requestQueue
     * when nothing is waiting, and otherwise to the end of the waiting list, behind those already
     * there.
     */
    public void addRequest(Request request, String tag) {
        if (request instanceof CustomRequest) {
            ((CustomRequest) request).setConfiguration(configuration);
        }
        if (request instanceof CustomRequest && ((CustomRequest) request).useDummyResponse()) {
            new DummyRequestQueue(context).add(request);
        } else {
            request.setTag(tag);
            configureRetryPolicy(request);
            if (certified != null && request.getUrl().contains("https://")) {
                certified.allowAllSSL();
            }
            if (request instanceof CustomRequest) {
                ((CustomRequest) request).printRequest();
            }
            if (queue.size() == 0) {
                requestQueue.add(request);
            } else {
                queue.addLast(request);
            }
        }
    }

    /**
     * In real mode generateRequestQueue returns the shared Volley queue, normally requestQueue
     * itself, so the request just joins it. In dummy mode each call yields a new
     * DummyRequestQueue, which is tracked until its request finishes. The waiting list is bypassed
     * in both cases.
     */
    public void addParallelRequest(final Request request, String tag) {
        if (request instanceof CustomRequest) {
            ((CustomRequest) request).setConfiguration(configuration);
        }
        // The request queue is obtained
        final RequestQueue requestQueue = generateRequestQueue();
        // It's settled the tag of the request
        request.setTag(tag);
        // It's configured the retry policy of the request
        configureRetryPolicy(request);
        // It's checked if the request uses https
        if (certified != null && request.getUrl().contains("https://")) {
            certified.allowAllSSL();
        }
        // Print request
        if (request instanceof CustomRequest) {
            ((CustomRequest) request).printRequest();
        }
        // It's added the request to the request queue
        requestQueue.add(request);
        // A queue other than the manager's own gets a listener to remove it when finished
        if (requestQueue != this.requestQueue) {
            requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    parallelRequestQueues.remove(requestQueue);
                }
            });
            // Save the request queue so it can be cancelled later
            parallelRequestQueues.add(requestQueue);
        }
    }

    /**
     * Gives every request its own new queue, so the list runs concurrently. When a request
     * finishes, its queue is stopped, its cache cleared and it is dropped from tracking, and
     * requestList.finishRequest() is called once for that request. The listener and the tracking
     * are set before add, so a fast finish is still seen.
     */
    public void addParallelRequestList(final CustomRequestParallelList requestList, final String tag) {
        for (final CustomRequest request : requestList) {
            request.setConfiguration(configuration);
            final RequestQueue parallelrequestQueue;
            // A new request queue is created
            if (configuration.isDUMMY()) {
                parallelrequestQueue = new DummyRequestQueue(context);
            } else {
                parallelrequestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
            // It's settled the tag of the request
            request.setTag(tag);
            // It's configured the retry policy of the request
            configureRetryPolicy(request);
            // Print request
            request.printRequest();
            // It's checked if the request uses https
            if (certified != null && request.getUrl().contains("https://")) {
                certified.allowAllSSL();
            }
            // It's added a listener to stop and remove the request queue when finished
            parallelrequestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    parallelrequestQueue.stop();
                    if (parallelrequestQueue.getCache() != null) {
                        parallelrequestQueue.getCache().clear();
                    }
                    parallelRequestQueues.remove(parallelrequestQueue);
                    requestList.finishRequest();
                }
            });
            // Save the request queue so it can be cancelled later
            parallelRequestQueues.add(parallelrequestQueue);
            // It's added the request to the request queue
            parallelrequestQueue.add(request);
        }
    }

    /**
     * DefaultRetryPolicy takes an initial timeout in ms, the number of retries after the first
     * try, and a backoff multiplier. With 10000, 1 and 1.0, the first try waits 10000 ms and the
     * single retry waits 20000 ms.
     */
    private void configureRetryPolicy(Request request) {
        request.setRetryPolicy(new DefaultRetryPolicy(configuration.getTIMEOUT(), configuration.getATTEMPTS(), configuration.getBACKOFFMULTIPLIER()));
    }


    /**
     * Cancels the tag in the current queue and in every tracked parallel queue. Then it removes
     * only the first waiting request with that tag, and breaking right after the removal stops the
     * loop over the list it just changed.
     */
    public void cancelRequest(String tag) {
        this.requestQueue.cancelAll(tag);

        for (RequestQueue requestQueue : parallelRequestQueues) {
            requestQueue.cancelAll(tag);
        }

        for (Request request : queue) {
            if (request.getTag().equals(tag)) {
                queue.remove(request);
                break;
            }
        }
    }

    /**
     * Lists "DUMMY" first, then the configured names. With names {"DEV","PRO"} the dialog shows
     * DUMMY, DEV, PRO, and tapping PRO (which 2) selects environment 1. With no configured names,
     * only DUMMY is offered.
     */
    public void configureEnvironment(final Context context, final OnEnvironmentSelectedListener onEnvironmentSelectedListener) {
        String[] environmentNames = new String[]{"DUMMY"};
        if (configuration.getENVIRONMENTS_NAMES() != null) {
            environmentNames = new String[configuration.getENVIRONMENTS_NAMES().length + 1];
            environmentNames[0] = "DUMMY";
            for (int i = 0; i < configuration.getENVIRONMENTS_NAMES().length; i++) {
                environmentNames[(i + 1)] = configuration.getENVIRONMENTS_NAMES()[i];
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ENVIRONMENTS");
        builder.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.select_dialog_singlechoice, environmentNames), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 is DUMMY, so environments are shifted by one
                selectEnvironment(which - 1);
                if (onEnvironmentSelectedListener != null) {
                    onEnvironmentSelectedListener.onEnvironmentSelected(configuration.getEnvironmentName());
                }
                Toast.makeText(context, configuration.getEnvironment(), Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * A pos of -1 means dummy mode, with an empty environment url and the name "DUMMY". Any other
     * pos indexes both ENVIRONMENTS and ENVIRONMENTS_NAMES, so it must be valid for both. The flag
     * is set before the queue is regenerated because generateRequestQueue reads it. pos is saved
     * for the next start, and certified is reloaded, replacing any helper given to setCertified.
     */
    public void selectEnvironment(final int pos) {
        configuration.setDUMMY(pos == -1);
        requestQueue = generateRequestQueue();
        configuration.setEnvironment(pos == -1 ? "" : configuration.getENVIRONMENTS()[pos]);
        configuration.setEnvironmentName(pos == -1 ? "DUMMY" : configuration.getENVIRONMENTS_NAMES()[pos]);
        DataManager.getPreferencesManagerInstance().setValue(pos, "ENVIRONMENT");
        certified = configuration.getCertified();

    }

    public void setCertified(BaseCertified certified) {
        this.certified = certified;
    }

    public WebServicesConfiguration getConfiguration() {
        return configuration;
    }
}
