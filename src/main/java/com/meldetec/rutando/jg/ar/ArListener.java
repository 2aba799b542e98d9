package com.meldetec.rutando.jg.ar;

import java.util.ArrayList;

import com.meldetec.library.extensions.augmented.ARItem;
import com.meldetec.library.extensions.augmented.ARViewListenerAdapter;
import com.meldetec.library.extensions.augmented.JGARView;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.content2.Poi;

/**
 * Esta clase recibe los eventos de la vista AR.
 */
class ArListener extends ARViewListenerAdapter {
    final ArScreen owner;

    ArListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onViewUpdated(JGARView view) {
        owner.hideLoading();
    }

    @Override
    public void onViewCameraChanged(JGARView view, Point position) {
        // The position is stored at once. View.post moves the card update onto the UI thread.
        owner.savedLocation = position.toLatLng();
        if (owner.activeMinicard != null) {
            owner.activeMinicard.post(new ViewUpdateRunnable(this));
        }
    }

    /**
     * Se llama a este método cada vez que se actualizan los marcadores de la vista 3D.
     * <ul>
     * <li>Si no hay ninguno, oculta la tarjeta y quita la selección actual</li>
     * <li>Si cambia la selección, enfoca el marcador seleccionado y muestra su tarjeta</li>
     * <li>Si no cambia y el marcador seleccionado tiene ficha, abre la ficha</li>
     * </ul>
     *
     * @param markers La lista de marcadores
     */
    @Override
    public void onMarkersUpdated(JGARView view, ArrayList<ARItem> markers) {
        if (markers.size() > 0) {
            // Only the first marker is considered as the new selection.
            if (owner.setCurrentMarker(markers.get(0))) {
                // Swallows exactly one selection change. The selection is still updated, but
                // nothing is focused, shown or logged.
                if (owner.hasArSelection) {
                    owner.hasArSelection = false;
                    return;
                }
                view.focusItemAnimated(owner.selectedMarker, true);
                owner.updateMinicard(owner.selectedMarker);
                owner.hideItemList();
                // Audio plays only when autoFollow is on and the marker carries a Poi.
                if (owner.audioEnabled && owner.selectedMarker.getTag() != null) {
                    owner.playAudio(((Poi) owner.selectedMarker.getTag()).getNameFile());
                }
                Poi selectedPoi = owner.selectedMarker != null ? (Poi) owner.selectedMarker.getTag() : null;
                LogManager.logWithData(41, selectedPoi != null ? selectedPoi.getId() : "");
            } else if (owner.selectedMarker.isFicha()) {
                Poi poi = (Poi) owner.selectedMarker.getTag();
                owner.openPoi(poi);
                LogManager.logWithData(49, poi != null ? poi.getFicha() : "");
            }
        } else if (owner.selectedMarker != null) {
            // Card and audio are stopped before the selection is cleared.
            owner.hideMinicard();
            owner.stopAudio();
            owner.setCurrentMarker(null);
        }
    }

    @Override
    public boolean onMarkerTouched(JGARView view, ARItem item) {
        // Only markers that carry a Poi report the touch as handled.
        return item.getTag() != null;
    }

    @Override
    public void onViewTapped(JGARView view, float x, float y) {
        // The tap's x value is stored as the compass orientation; y is not used.
        owner.compassBearing = x;
        if (owner.activeMinicard != null) {
            owner.activeMinicard.post(new CompassRunnable(this));
        }
    }

    @Override
    public void onMarkersSelected(JGARView view, ArrayList<ARItem> markers) {
        // The adapter copies and re-sorts the markers before the list is refreshed.
        owner.poiAdapter.setItems(markers);
        owner.updateNavigationList(true);
    }
}
