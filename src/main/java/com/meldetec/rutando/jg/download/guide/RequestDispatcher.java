/*
 * Sends HttpRequests to a server configured from a settings dictionary and holds them back while
 * connectivity is too low. submit and executeAndWait attach a request, and dispatch then runs it,
 * queues it in pendingRequests, or cancels it when it cannot wait. onNetworkChanged, called by the
 * connectivity monitor, records the level and runs queued requests that now qualify, while
 * tryDispatch handles the retries started by RetryTask. Listeners see status 1 only after start
 * has registered the monitor and connectivity is non-zero.
 */
package com.meldetec.rutando.jg.download.guide;

import android.content.Context;
import android.util.Log;

import com.meldetec.library.extensions.plist.PlistDict;
import com.meldetec.library.extensions.plist.SettingsManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class RequestDispatcher implements NetworkChangeListener {
    private URL baseUrl;
    private String rootUrl;
    private String textUrl;
    private String binUrl;
    private boolean secure;
    private ConnectivityListener connectivityListener = null;
    private int connectivity = 0;
    private boolean roaming;
    /**
     * Requests waiting for connectivity, guarded by their own lock, separate from the dispatcher's
     * lock on the connectivity fields.
     */
    private final ArrayList<HttpRequest> pendingRequests = new ArrayList<HttpRequest>();
    private boolean contextAttached = false;
    private ConnectivityMonitor monitor = new ConnectivityMonitor();
    private String appId;

    /**
     * Keeps the path string only if it resolves against baseUrl; urlFor rebuilds the URL each time
     * it is needed.
     */
    private String validateUrl(String url)
    {
        return buildUrl(url)==null ? null : url;
    }

    private URL buildUrl(String path)
    {
        URL url = null;
        if (path==null || path.length()==0)
            return null;
        try {
            url = new URL(baseUrl, path);
        } catch (MalformedURLException e) {
        }
        return url;
    }

    private void notifyListener()
    {
        if (this.connectivityListener!=null)
            this.connectivityListener.onStatusChanged(this, getStatus());
    }

    private void loadConfig(String serverId)
    {
        PlistDict dict = SettingsManager.getInstance().getDict(serverId);
        if (dict==null)
        {
            Log.e("vSiguenza","Invalid server config id: "+serverId);
            return;
        }
        appId = dict.getStringOr("idApp","23");
        String hostName = dict.getStringOr("hostName", "");
        // rootUrl always ends in a slash, e.g. url "/api" gives "/api/".
        rootUrl = dict.getStringOr("url", "")+"/";
        secure = dict.getBooleanOr("secure",false);
        try {
            // The base URL carries only scheme and host; a malformed value leaves all three URLs
            // null, so urlFor returns null.
            baseUrl = new URL(secure ? "https" : "http", hostName, "");
            textUrl = validateUrl(rootUrl+dict.getStringOr("text_url",""));
            binUrl = validateUrl(rootUrl+dict.getStringOr("bin_url",""));
        } catch (MalformedURLException e) {
            baseUrl = null;
            textUrl = null;
            binUrl = null;
        }
    }

    /**
     * Returns false only when a request that cannot wait is cancelled for lack of connectivity;
     * queued or started requests return true.
     */
    private boolean dispatch(HttpRequest request)
    {
        if (!request.allowsConnectivity(connectivity,roaming))
        {
            if (!request.isWaitable())
            {
                request.cancel();
                return false;
            }
            else
                synchronized (pendingRequests) {
                    pendingRequests.add(request);
                }
        }
        else
            request.execute();
        return true;
    }

    public synchronized int getConnectivity()
    {
        return connectivity;
    }

    /**
     * A leading ~ is replaced by rootUrl, e.g. "~img/a.png" with rootUrl "/api/" gives
     * "/api/img/a.png"; other strings are returned unchanged.
     */
    public String resolveUrl(String url)
    {
        if (url!=null && url.startsWith("~"))
            url = rootUrl+url.substring(1);
        return url;
    }

    public RequestDispatcher(String serverId)
    {
        monitor.setListener(this);
        loadConfig(serverId);
    }

    /**
     * Type 0 uses the text URL, and any other type the binary URL.
     */
    URL urlFor(int type)
    {
        if (baseUrl==null)
            return null;
        return buildUrl(type==0 ? textUrl : binUrl);
    }

    @Override
    public void onNetworkChanged(int connectivity, boolean roaming) {
        // The level is stored under the dispatcher's lock, queued requests start under the queue's
        // lock, and the listener is called after both locks are released.
        synchronized (this) {
            this.connectivity = connectivity;
            this.roaming = roaming;
        }

        // Only a non-zero level drains the queue, and requests whose minimum is still not met stay
        // queued.
        synchronized (pendingRequests) {
            // Si se detecta conexi√≥n, aprovecho para mandar los pendientes
            if (connectivity > 0 && pendingRequests.size() > 0) {
                Iterator<HttpRequest> iter = pendingRequests.iterator();
                HttpRequest request;
                while(iter.hasNext())
                {
                    request = iter.next();
                    if (request.allowsConnectivity(connectivity, roaming))
                    {
                        request.execute();
                        iter.remove();
                    }
                }
            }
        }
        notifyListener();
        Log.i("vSiguenza", "Changed Connectivity: "+connectivity+" Roaming "+roaming);
    }

    /**
     * Registers the monitor at most once per dispatcher; a null context is ignored, so a later
     * call can still attach.
     */
    public synchronized void start(Context context)
    {
        if (monitor!=null && !contextAttached && context!=null)
        {
            monitor.register(context);
            contextAttached = true;
            notifyListener();
        }
    }

    public void setConnectivityListener(ConnectivityListener connectivityListener)
    {
        this.connectivityListener = connectivityListener;
    }

    /**
     * Retry step for RetryTask: a count of 1 means the last attempt is used up, so it returns
     * false and the caller reports error 5. A count of 0 means unlimited, and larger counts are
     * decreased first, so 3 gives three attempts in all. Without connectivity the request is
     * queued without using an attempt.
     */
    synchronized boolean tryDispatch(HttpRequest request)
    {
        int retries;
        if (request.allowsConnectivity(connectivity,roaming))
        {
            retries = request.getRetries();
            if (retries==1)
                return false;
            else
            if (retries!=0)
                request.setRetries(retries-1);
            request.execute();
            return true;
        }
        else
            synchronized (pendingRequests)
            {
                pendingRequests.add(request);
                return true;
            }
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Attaches and creates the semaphore before dispatch, so the wait cannot miss the release; a
     * request attached elsewhere returns false at once. A non-waitable request cancelled by
     * dispatch is released there, so the wait ends with false.
     */
    boolean executeAndWait(HttpRequest request)
    {
        if (request.tryAttach(this))
        {
            request.prepareSend();
            dispatch(request);
            return request.awaitSuccess();
        }
        return false;
    }

    public synchronized int getStatus()
    {
        if (contextAttached)
            return connectivity==0 ? 0 : 1;
        return 0;
    }

    /**
     * Attaching first means a request already owned by a dispatcher is rejected without running.
     */
    public boolean submit(HttpRequest request)
    {
        return request.tryAttach(this) && dispatch(request);
    }
}
