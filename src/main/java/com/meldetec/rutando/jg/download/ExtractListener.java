/*
 * Handles the request that downloads a news update file. On success it marks the response to keep
 * partial data and queues ExtractRunnable on serverQueue, which hands the file and name to
 * processNewsUpdate. On failure it may reset the manager data.
 */
package com.meldetec.rutando.jg.download;

import android.util.Log;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;

import java.io.File;

class ExtractListener extends RequestListenerAdapter {
    final ProjectManager manager;
    final File file;
    final String name;
    final int index;

    ExtractListener(ProjectManager manager, File file, String name, int index) {
        this.manager = manager;
        this.file = file;
        this.name = name;
        this.index = index;
    }

    @Override
    public void onError(HttpRequest request, int id, int subId, ParamMap params) {
        // Ids 3 and 4 both reset the data. Only id 4 deletes the written file, and only id 4 with
        // subId 3 passes true as the third reset flag.
        if (id == 4 || id == 3) {
            if (id == 4 && file.exists() && !file.delete())
                Log.e("JGServerManger", "unable to delete file " + file.getAbsolutePath());
            manager.resetData(true, true, id == 4 && subId == 3);
        } else if (id == 6) {
            manager.dispatchProgress(1, index);
            manager.resetData(true, true, false);
        }
    }

    @Override
    public void onSuccess(HttpRequest request, HttpResponse response) {
        // Set on the response before extraction is queued, because the file is processed later on
        // serverQueue.
        response.setKeepPartial(true);
        manager.serverQueue.execute(new ExtractRunnable(this));
    }
}
