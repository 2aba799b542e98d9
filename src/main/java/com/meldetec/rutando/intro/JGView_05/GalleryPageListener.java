/*
 * Keeps a `ContentView`'s gallery controls in step with the gallery. On each page change it
 * updates the progress text and image info, and on a status change it marks the play/pause button.
 */
package com.meldetec.rutando.intro.JGView_05;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListenerAdapter;
import com.meldetec.rutando.jg.media.ImageCard;

class GalleryPageListener extends GalleryListenerAdapter {

    final ContentView contentView;
    GalleryPageListener(ContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public void onItemSelected(int index, Object item) {
        // The index is zero-based, so the first image shows as 1 of `cardCount`.
        if (contentView.progressText != null) contentView.progressText.setText(String.format(contentView.progressFormat, index + 1, contentView.cardCount));
        if (contentView.cardInfo != null ) {
            contentView.cardInfo.setImageInfo((ImageCard)item);
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // The play/pause button is selected only for status 2.
        ViewUtils.setSelected(contentView.playPauseButton, status==2);
        super.onStatusChanged(status);
    }


}
