/*
 * Runs one HTTP request on an AsyncTask and reports the outcome to a RequestListener. A
 * RequestDispatcher must first attach itself through tryAttach. execute then picks the URL and
 * starts DownloadTask, whose doInBackground calls prepareConnection to send a GET or a
 * form-encoded or multipart POST, streams the body into an HttpResponse and records error flags.
 * onPostExecute then either schedules a RetryTask after a network failure or calls release and
 * notifies the listener. All requests share one process-wide cookie, and prepareSend with
 * awaitSuccess lets a caller block until release runs.
 */
package com.meldetec.rutando.jg.download.guide;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class HttpRequest {
    /**
     * Builds a map from alternating key/value arguments, e.g. ("id","7","lang","es") gives {id=7,
     * lang=es}. An odd count is logged and returns null, and a repeated key keeps its last value.
     */
    public static HashMap<String, String> createParams(String... values) {
        HashMap<String, String> params;
        int i, size;

        size = values.length;
        if (size%2!=0)
        {
            Log.e("vSiguenza","Incorrect number of parameters for JGDMRequest.createParams");
            return null;
        }
        // A capacity of half the argument count with load factor 1 holds every pair without
        // resizing.
        params = new HashMap<String, String> (size/2, 1);
        for(i=0; i<size; i+=2)
            params.put(values[i], values[i+1]);
        return params;
    }

    /**
     * Background part of a request: doInBackground does the network work and leaves errorCode and
     * networkFailed for the callbacks, which AsyncTask runs afterwards on the main thread.
     */
    private class DownloadTask extends AsyncTask<URL,Float,HttpResponse>
    {
        /**
         * 0 on success; otherwise 1 for a protocol error, 2 when the connection cannot be
         * prepared, 3 for HTTP status 400 or above, 4 when the server reports failure and 6 when
         * the body cannot be stored.
         */
        private int errorCode;
        /**
         * Set by connect, timeout and read failures; it makes onPostExecute schedule a retry
         * instead of reporting a result.
         */
        private boolean networkFailed;

        @Override
        protected HttpResponse doInBackground(URL... params) {
            // Checked once per run, so a listener that changes its answer during the download is
            // not asked again.
            boolean mustNotifyProgress = listener!=null && listener.isProgressEnabled(HttpRequest.this);
            HttpURLConnection conn;
            HttpResponse response;
            InputStream input;
            int count, maxRead;
            long nextNotify = 0;
            byte[] buffer;

            errorCode = 0;
            networkFailed = false;
            if (isCancelled())
                return null;
            try {
                conn = (HttpURLConnection)params[0].openConnection();
            } catch (IOException e) {
                Log.e("vSiguenza", "Error preparing URL Connection");
                errorCode = 2;
                return null;
            }
            try {
                // prepareConnection writes the POST body, which already opens the connection, so
                // connect and timeout failures can surface here and are treated as network
                // failures.
                prepareConnection(conn);
            } catch (ProtocolException e) {
                Log.e("vSiguenza", "Incorrect protocol for URL Connection");
                errorCode=1;
                conn.disconnect();
                return null;
            } catch (ConnectException | SocketTimeoutException e) {
                Log.e("vSiguenza", "Connect Exception: "+e.getMessage());
                networkFailed=true;
                conn.disconnect();
                return null;
            } catch (Exception e) {
                Log.e("vSiguenza", "Error preparing URL Connection");
                errorCode=2;
                conn.disconnect();
                return null;
            }

            response = new HttpResponse(type, file);
            try {
                if (isCancelled())
                {
                    conn.disconnect();
                    return null;
                }
                // For a GET this opens the connection; for a POST it was already opened while the
                // body was written.
                conn.connect();

                if (!noCookies)
                    storeCookie(conn);
                response.readHeaders(conn);
                // Returning the response rather than null lets onCancelled abort it, which deletes
                // a binary file written so far.
                if (isCancelled())
                {
                    conn.disconnect();
                    return response;
                }

                // HTTP error status
                if (response.getResponseCode() >= 400)
                    errorCode = 3;
                else {
                    // Expected length in bytes, 0 when unknown; for binary responses it includes
                    // the resume offset from the server's headers.
                    count = response.getLength();
                    if (mustNotifyProgress) {
                        nextNotify = System.currentTimeMillis()+200;
                        // The first progress value reflects bytes already on disk, e.g.
                        // resumeOffset 1000 of length 4000 reports 0.25.
                        publishProgress(Float.valueOf(count>0 ? (float)resumeOffset/(float)count : 0));
                    }
                    // The buffer follows the body size but stays between 64 and 8192 bytes: length
                    // 10 or an unknown length of 0 gives 64, and length 100000 gives 8192.
                    maxRead = Math.max(count, 64);
                    buffer = new byte[maxRead>8192 ? 8192 : maxRead];
                    boolean writeError = false;
                    input = new BufferedInputStream(conn.getInputStream());
                    try {
                        while ((count = input.read(buffer)) != -1) {
                            if (isCancelled()) {
                                input.close();
                                conn.disconnect();
                                return response;
                            }
                            // A failed disk write stops the loop and is reported as error 6
                            // instead of being retried.
                            if (!response.writeData(buffer, count)) {
                                Log.e("vSiguenza","Error writing response to disk");
                                writeError = true;
                                errorCode = 6;
                                break;
                            }

                            // Progress updates are throttled to at most one per 200 ms.
                            if (mustNotifyProgress && nextNotify <= System.currentTimeMillis()) {
                                publishProgress(response.getProgress());
                                nextNotify = System.currentTimeMillis()+200;
                            }
                        }
                    } catch (IOException e) {
                        networkFailed = true;
                        // Keeping the partial file lets a retry with resume enabled ask the server
                        // to continue from the file's length.
                        response.setKeepPartial(true);
                        Log.e("vSiguenza", "Error reading Response from Network: "+e.getMessage());
                    }
                    input.close();
                    conn.disconnect();
                    // A write error deletes the data through abort, while a network failure only
                    // closes the output so the partial file survives for the retry.
                    if (writeError || networkFailed)
                    {
                        if (writeError)
                            response.abort();
                        else
                            response.closeOutput();
                        return null;
                    }

                    // Parses the XML body or collects the bytes, and replaces the response's
                    // success flag with the server's verdict.
                    response.parseBody();
                    if (mustNotifyProgress)
                        publishProgress(Float.valueOf(1));
                    // The server reported an unsuccessful result
                    if (!response.isSuccess())
                        errorCode = 4;
                }
            } catch (IOException e) {
                Log.e("vSiguenza", "Error Downloading Request: "+e.getMessage());
                networkFailed = true;
                conn.disconnect();
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response)
        {
            // A cancelled task goes to onCancelled, so the listener is told of the cancellation
            // instead of receiving a result.
            if (isCancelled()) {
                onCancelled(response);
                return;
            }
            // Dropping the finished task makes a later cancel() notify the listener directly
            // instead of cancelling a finished task.
            task = null;
            // A network failure skips release, so the dispatcher stays attached for RetryTask and
            // the listener hears nothing yet.
            if (networkFailed)
            {
                scheduleRetry();
                return;
            }
            // success is set before release, so a thread blocked in awaitSuccess reads the final
            // value once the semaphore opens.
            success = errorCode==0;
            release();
            if (listener != null)
            {
                // onError gets the server's cod value for error 4, the HTTP status for error 3,
                // and 0 otherwise; the response is null for errors 1, 2 and 6, so the params
                // passed are then null.
                if (success)
                    listener.onSuccess(HttpRequest.this, response);
                else
                    listener.onError(HttpRequest.this, errorCode, errorCode==4 ? response.getErrorCode() : (errorCode==3 ? response.getResponseCode() : 0), response!=null ? response.getParams() : null);
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            if (listener!=null)
                listener.onProgress(HttpRequest.this, values[0].floatValue());
        }

        /**
         * Aborting deletes any binary file written so far, even one marked to keep as partial.
         */
        @Override
        protected void onCancelled(HttpResponse response)
        {
            if (response!=null)
                response.abort();
            task = null;
            success = false;
            release();
            if (listener!=null)
                listener.onCancelled(HttpRequest.this);
        }
    }

    /**
     * Shared by all requests; AsyncTask's thread pool lets several requests run at the same time.
     */
    private static Executor executor = getDefaultExecutor();
    /**
     * Process-wide session cookie: only the name=value part of the last stored Set-Cookie header,
     * sent by every request that has cookies enabled.
     */
    private static String cookie = null;
    private boolean waitable;
    private boolean running;
    /**
     * When true, and both params and a file are set, the request asks the server to continue from
     * the file's current length.
     */
    private boolean resume;
    private boolean locked;
    private boolean success;
    private boolean multipart;
    private boolean cancelled;
    private boolean noCookies;
    private int type;
    private int minConnectivity;
    private int retries;
    /**
     * Bytes already on disk when the request was prepared; used only for the first progress
     * update.
     */
    private long resumeOffset;
    /**
     * Milliseconds between a network failure and the RetryTask that re-dispatches the request.
     */
    private int retryDelay;
    private File file;
    private HashMap<String,String> params;
    RequestDispatcher dispatcher;
    RequestListener listener;
    private URL url;
    private DownloadTask task;
    /**
     * Zero-permit semaphore created by prepareSend and released once by release, which wakes
     * awaitSuccess.
     */
    private Semaphore sentSignal;
    /**
     * Created on the thread that first schedules a retry, which is the main thread that runs
     * onPostExecute.
     */
    private Handler handler;

    /**
     * Both cookie methods synchronize on the class because tasks run on pool threads.
     */
    private static synchronized void applyCookie(HttpURLConnection conn)
    {
        if (cookie!=null)
            conn.setRequestProperty("Cookie", cookie);
    }

    /**
     * Keeps only the text before the first semicolon, e.g. "sid=abc; Path=/" becomes "sid=abc"; a
     * response without Set-Cookie leaves the old cookie in place.
     */
    private static synchronized void storeCookie(HttpURLConnection conn)
    {
        String newCookie = conn.getHeaderField("Set-Cookie");
        if (newCookie!=null)
        {
            int end = newCookie.indexOf(";");
            cookie = end>=0 ? newCookie.substring(0, end) : newCookie;
        }
    }

    /**
     * Sets timeouts and the cookie, decides whether to resume a partial file, then either writes a
     * POST body built from params or sets up a GET. A request without params always starts from
     * scratch, because its partial file is deleted.
     */
    private void prepareConnection(HttpURLConnection conn) throws IOException
    {
        StringBuilder buffer;
        String boundary, endBoundary;
        File offsetFile;

        conn.setConnectTimeout(5000);//5s
        conn.setReadTimeout(10000); //10s
        conn.setDoInput(true);

        if (!noCookies)
            applyCookie(conn);
        // The resume offset travels as the "posicion" parameter, so resuming needs a params map.
        if (params!=null)
        {
            // Se no hay archivo de offset pedimos que nos den un archivo entero
            if (resume)
            {
                offsetFile = file;
                if (offsetFile!=null)
                {
                    // The file's length is the resume point, e.g. 1000 bytes on disk sends
                    // posicion=1000.
                    resumeOffset = offsetFile.length();
                    params.put("posicion", Long.toString(resumeOffset));
                }
                else
                {
                    deletePartialFile();
                    params.remove("posicion");
                }
            }
            else
            {
                deletePartialFile();
                params.remove("posicion");
            }
        }
        else
            deletePartialFile();
        // A non-empty map means POST; a null or empty map means GET.
        if (params!=null && params.size()>0)
        {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("charset", "utf-8");
            buffer = new StringBuilder();
            if (multipart)
            {
                // Each part delimiter is CRLF, two dashes and the declared boundary, and the final
                // delimiter adds two trailing dashes; values are written unencoded.
                boundary = "\r\n--"+"--1238238467"+"\r\n";
                endBoundary = "\r\n--"+"--1238238467"+"--\r\n";

                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+"--1238238467");
                for(Map.Entry<String,String> entry: params.entrySet())
                {
                    buffer.append(boundary);
                    buffer.append("Content-Disposition: form-data; name=\"");
                    buffer.append(entry.getKey());
                    buffer.append("\"\r\n\r\n");
                    buffer.append(entry.getValue());
                }
                buffer.append(endBoundary);
            }
            else
            {
                // Keys are appended as they are and values URL-encoded as UTF-8, joined with &,
                // e.g. {q=a b} gives q=a+b.
                boolean firstParam = true;
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                for(Map.Entry<String,String> entry: params.entrySet())
                {
                    if (firstParam)
                        firstParam = false;
                    else
                        buffer.append("&");
                    buffer.append(entry.getKey());
                    buffer.append("=");
                    buffer.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            // Content-Length counts UTF-8 bytes rather than characters, so non-ASCII values are
            // measured correctly.
            byte[] bytes = buffer.toString().getBytes("UTF-8");
            conn.setRequestProperty("Content-Length",Integer.toString(bytes.length));
            conn.getOutputStream().write(bytes);
            conn.getOutputStream().flush();
        }
        else
        {
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            // Type 0 declares text/plain; any other type declares application/octet-stream.
            conn.setRequestProperty("Content-Type", type==0 ? "text/plain" : "application/octet-stream");
            conn.setRequestProperty("charset", "utf-8");
        }
    }

    public HttpRequest(int type, int connectivity, HashMap<String, String> params)
    {
        super();

        // Copies the caller's map so later changes to it do not alter this request. A null map
        // stays null, and addParam, hasParam and removeParam need it to be non-null.
        this.params = params!=null ? new HashMap<String, String>(params) : null;
        this.type = type;
        this.minConnectivity = connectivity;
        running = false;
        file = null;
        resume = false;
        cancelled = false;
        waitable = true;
        url = null;
        success = false;
        locked = false;
        multipart = false;
        retryDelay = 1000;
        // Zero retries is what tryDispatch treats as unlimited retrying.
        retries = 0;
        noCookies = false;
        resumeOffset = 0;
    }

    private void deletePartialFile()
    {
        if (file!=null && file.exists() && !file.delete())
            Log.e("vSiguenza", "Can\u00B4t delete partially downloaded file "+file);
    }

    private static Executor getDefaultExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * Posting to the handler keeps the retry on that thread and lets cancel() remove it before it
     * runs.
     */
    private void scheduleRetry()
    {
        if (handler==null)
            handler = new Handler();
        handler.postDelayed(new RetryTask(this), retryDelay);
    }

    /**
     * Wakes any awaitSuccess caller and detaches the dispatcher; after that tryAttach can succeed
     * again, and execute does nothing until it does.
     */
    final synchronized void release()
    {
        if (sentSignal!=null)
        {
            sentSignal.release();
            sentSignal = null;
        }
        dispatcher = null;
    }

    /**
     * Removes any pending retry, then either interrupts the running task, whose onCancelled
     * notifies the listener, or, with no task running, releases and notifies the listener here.
     */
    public void cancel()
    {
        cancelled = true;
        if (handler!=null)
            handler.removeCallbacksAndMessages(null);
        if (task!=null)
            task.cancel(true);
        else
        {
            success = false;
            release();
            if (listener!=null)
                listener.onCancelled(HttpRequest.this);
        }
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    /**
     * Roaming is not consulted; only the connectivity level is compared with the minimum given to
     * the constructor.
     */
    public boolean allowsConnectivity(int connectivity, boolean roaming)
    {
        return minConnectivity<=connectivity;
    }

    /**
     * Synchronized so only one dispatcher can claim an unattached request; the claim lasts until
     * release.
     */
    public synchronized boolean tryAttach(RequestDispatcher dispatcher)
    {
        if (this.dispatcher!=null)
            return false;
        this.dispatcher = dispatcher;
        return true;
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    public File getFile() {
        return file;
    }

    public void removeParam(String key) {
        params.remove(key);
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public RequestListener getListener() {
        return listener;
    }

    public void setNoCookies(boolean noCookies) {
        this.noCookies = noCookies;
    }

    public int getRetries() {
        return retries;
    }

    /**
     * Does nothing unless a dispatcher is attached. It uses the explicit URL if one is set,
     * otherwise the dispatcher's text or binary URL for this type.
     */
    public void execute()
    {
        success = false;
        if (dispatcher == null)
            return;
        task = new DownloadTask();
        task.executeOnExecutor(executor, url==null ? dispatcher.urlFor(type) : url);
    }

    /**
     * Must run after attaching and before dispatch, so the semaphore exists before the task can
     * call release.
     */
    public void prepareSend()
    {
        if (dispatcher !=null)
            sentSignal = new Semaphore(0);
    }

    /**
     * Blocks until release when prepareSend created a semaphore, and otherwise returns at once.
     * Release normally comes from callbacks on the main thread, so waiting on that thread would
     * block forever. An interrupt restores the thread's flag and returns the current success.
     */
    public boolean awaitSuccess()
    {
        if (sentSignal!=null)
            try {
                sentSignal.acquire();
            } catch (InterruptedException e) {
                Log.e("vSiguenza", "Thread interrupted waiting for sent");
                Thread.currentThread().interrupt();
            }
        return success;
    }

    public boolean isWaitable()
    {
        return waitable;
    }
}
