/*
 * Empty bodies for every DownloadObserver callback, so a listener can override only the events it
 * needs.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.download.info.User;

import java.util.Set;

/**
 * The class is declared abstract although every method has a body, so it can only be used through
 * a subclass, anonymous or named.
 */
public abstract class DownloadObserverAdapter implements DownloadObserver {

    @Override
    public void onStart(ProjectManager manager) {

    }

    @Override
    public void onProgress(ProjectManager manager, float progress) {

    }

    @Override
    public void onStateChanged(ProjectManager manager, int state) {

    }

    @Override
    public void onResult(ProjectManager manager, int result, int mode) {

    }

    @Override
    public void onEnabled(ProjectManager manager, boolean updating) {

    }

    /**
     * Defaults to false, so an adapter-based listener never vetoes a task. ErrorNotifyRunnable
     * then sets the session connection unless another listener returns true.
     */
    @Override
    public boolean shouldStop(ProjectManager manager, RouteItem task) {
        return false;
    }

    @Override
    public void onError(ProjectManager manager, int error, ParamMap params) {

    }

    @Override
    public void onItems(ProjectManager manager, int reason, Set<Object> items) {
    }

    @Override
    public void onTaskFinished(ProjectManager manager, RouteItem task, int connectionState) {

    }

    @Override
    public void onTaskStarted(ProjectManager manager, RouteItem item, GuideDownload req) {
    }

    @Override
    public void onRequest(ProjectManager manager, User user) {

    }

    @Override
    public void onStop(ProjectManager manager) {

    }

    /**
     * Like the other callbacks here, this ignores both arguments, so an unoverridden step report
     * has no effect.
     */
    @Override
    public void onStep(ProjectManager manager, int progress) {

    }
}
