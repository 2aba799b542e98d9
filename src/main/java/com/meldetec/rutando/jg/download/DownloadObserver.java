/*
 * Callbacks through which ProjectManager reports download events to its registered listeners:
 * start, progress, state, result, errors, items, per-task start and finish, enable, user request
 * and stop. shouldStop is the only callback that returns a value. ErrorNotifyRunnable asks each
 * listener in turn and abandons the pending connection on the first true. FileDownloadListener
 * forwards progress, and ListenerNotifyRunnable delivers onRequest.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.download.info.User;

import java.util.Set;

public interface DownloadObserver {
    void onStart(ProjectManager manager);
    void onProgress(ProjectManager manager, float progress);
    void onStateChanged(ProjectManager manager,int state);
    void onResult(ProjectManager manager, int result, int mode);
    void onError(ProjectManager manager,int error, ParamMap params);
    void onItems(ProjectManager manager,int reason, Set<Object> items);
    void onTaskFinished(ProjectManager manager,RouteItem task, int connectionState);
    void onTaskStarted(ProjectManager manager, RouteItem item, GuideDownload req);
    void onRequest(ProjectManager manager, User user);
    void onEnabled(ProjectManager manager, boolean updating);
    /**
     * Returning true vetoes the pending connection for this task, and no later listener is asked.
     */
    boolean shouldStop(ProjectManager manager, RouteItem task);
    void onStop(ProjectManager manager);
    void onStep(ProjectManager manager, int progress);
}
