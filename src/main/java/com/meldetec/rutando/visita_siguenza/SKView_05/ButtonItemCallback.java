/*
 * Resource listener that SelectionImageButton passes to ImageCard.load. When onUnloaded delivers
 * an item, the card's bitmap becomes the button background, underneath the selection drawable.
 */
package com.meldetec.rutando.visita_siguenza.SKView_05;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.resource2.ResourceListenerAdapter;
import com.meldetec.rutando.jg.media.ImageCard;

/**
 * Pone la imagen cargada del ImageCard como fondo del SelectionImageButton
 */

class ButtonItemCallback extends ResourceListenerAdapter {

    final SelectionImageButton button;

    ButtonItemCallback(SelectionImageButton button) {
        this.button = button;
    }


    /**
     * A null item leaves the background as it was; a non-null item must be an ImageCard, or the
     * cast throws.
     */
    @Override
    public void onUnloaded(Object item, int data) {
        if (item != null) {
            ImageCard imgCard = (ImageCard) item;
            ViewUtils.setBackground(button, imgCard.getBitmap());
        }
    }
}
