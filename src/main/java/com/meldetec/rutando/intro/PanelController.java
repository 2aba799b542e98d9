/*
 * Declares the requests hosted content can make of the screen that implements it: opening links,
 * fragments, cards and a gallery, navigation and page stack control, location mode, directions,
 * audio, help pages and route guides. Only the contract is fixed here.
 */
package com.meldetec.rutando.intro;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.intro.Global.ContentIds;
import com.meldetec.rutando.intro.Global.JGUrl;
import com.meldetec.rutando.intro.JGGallery.ImageItem;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.RouteItem;

/**
 * Controlador de la visualización principal.
 */
public interface PanelController {
    boolean openUrl(JGUrl key, ContentIds value);

    // Nombre de TAG, inMode, outMode
    boolean openFragment(BaseJGFragment fragment, String name, int animIn, int animOut);

    // Imagen, recursos y textos de la tarjeta
    void openCard(String imgName, int resh, int imgId, int eyeId, int idBackground, String title, String sub, String hook);

    void resetNavigation(boolean recreateMenu);

    void setLocationMode(int mode, boolean force);

    void setHelpPage(int type);

    void openMyLocationDirections(double lat, double lon, String name);

    /**
     * Origin and destination each come as a latitude and longitude pair, followed by a display
     * name.
     */
    void openDirections(double origLat, double origLong, double destLat, double destLong, String name);

    JGMainActivity.NavigationItem findItemByName(String name);

    BaseJGFragment findPageByTag(String name);
    void popPage();

    void setAudioEnabled(boolean active, boolean all);

    void showGuideEntry(RouteItem rutaItem, int content, int type, String name);

    /**
     * Returns a MapGuide for a type; releaseGuideItem takes a MapGuide back.
     */
    MapGuide guideFor(int type);

    void releaseGuideItem(MapGuide mGuide);

    // Abrir pantalla de ajustes
    boolean openLocationSettings(int i);

    // Apertura de la galería
    void openGallery(ImageItem[] images, JGDatabase db, int defaultImageIndex);

    boolean hasMultiplePages();
}
