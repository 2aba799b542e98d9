/*
 * Callbacks for an HttpRequest: success, error with code, detail and server params, cancellation,
 * and progress from 0 to 1 when enabled.
 */
package com.meldetec.rutando.jg.download.guide;

import com.meldetec.library.extensions.ParamMap;

public interface RequestListener {
    void onSuccess(HttpRequest request, HttpResponse response);
    boolean isProgressEnabled(HttpRequest request);
    void onProgress(HttpRequest request, float progress);
    void onError(HttpRequest request, int code, int specific, ParamMap message);
    void onCancelled(HttpRequest request);
}
