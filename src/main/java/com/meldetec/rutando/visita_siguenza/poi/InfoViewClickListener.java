/*
 * Forwards a click on the icon button to the PoiInfoView's stored listener, reporting the info
 * view as the clicked view.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.view.View;

class InfoViewClickListener implements View.OnClickListener {

   final PoiInfoView infoView;

    InfoViewClickListener(PoiInfoView infoView) {
        this.infoView = infoView;
    }

    @Override
    public void onClick(View v) {
        if (infoView.clickListener != null) {
            infoView.clickListener.onClick(infoView);
        }
    }
}
