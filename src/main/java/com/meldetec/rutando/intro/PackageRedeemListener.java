/*
 * Forwards project download events to the owning intro screen. Progress and state go straight to
 * it, gallery-type item changes pass on their state, and the enabled flag becomes its
 * updateAvailable field. Errors become long toasts chosen by states 0 to 5, shown only while the
 * owner is resumed.
 */
package com.meldetec.rutando.intro;

import android.widget.Toast;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.download.DownloadObserverAdapter;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.news2.NewsManager;

import java.util.Set;

class PackageRedeemListener extends DownloadObserverAdapter {
    final IntroActivity owner;

    PackageRedeemListener(IntroActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(ProjectManager projectManager, float progress) {
        owner.setProgressFraction(progress);
    }

    @Override
    public void onStateChanged(ProjectManager projectManager, int state) {
        owner.setState(state);
    }

    @Override
    public void onError(ProjectManager projectManager, int state, ParamMap params) {
        // Errors that arrive while the screen is not resumed are dropped, and states outside 0 to
        // 5 show nothing.
        if (!owner.resumed) return;
        switch (state) {
            case 0:
                // States 0 and 4 put the server's message into the $[message] token, passing the
                // translated package_default_message as getString's default.
                JGTextManager.getInstance().showTokenToast("package_redeemed_server", owner.getApplicationContext(), Toast.LENGTH_LONG,
                        new String[]{"$[message]", params.getString("message", JGTextManager.getInstance().translate("package_default_message"))}); // NON-NLS
                break;
            case 1:
                JGTextManager.getInstance().showToast("package_invalid_server_message", owner.getApplicationContext(), Toast.LENGTH_LONG);
                break;
            case 2:
                JGTextManager.getInstance().showToast("package_utilized_code_server", owner.getApplicationContext(), Toast.LENGTH_LONG);
                break;
            case 3:
                JGTextManager.getInstance().showToast("package_unredeemizable_code_server", owner.getApplicationContext(), Toast.LENGTH_LONG);
                break;
            case 4:
                JGTextManager.getInstance().showTokenToast("package_unnecessary_redeemed_server", owner.getApplicationContext(), Toast.LENGTH_LONG,
                        new String[]{"$[message]", params.getString("message", JGTextManager.getInstance().translate("package_default_message"))}); // NON-NLS
                break;
            case 5:
                JGTextManager.getInstance().showToast("package_network_error_server", owner.getApplicationContext(), Toast.LENGTH_LONG);
                break;
        }
    }

    @Override
    public void onItems(ProjectManager projectManager, int state, Set<Object> changed) {
        // A null change set counts as everything changed, so the gallery state is passed on then
        // as well.
        if ((changed == null) || changed.contains(NewsManager.TYPE_DEFAULT))
            owner.onGalleryState(state);
    }

    @Override
    public void onEnabled(ProjectManager projectManager, boolean enabled) {
        owner.updateAvailable = enabled;
        // With pendingPlay and isUpdate both set, losing update availability cancels the guide,
        // like the 6 and 7 handling in DownloadStatusListener.
        if (owner.pendingPlay && owner.isUpdate && !owner.updateAvailable) owner.cancelGuide();
    }
}
