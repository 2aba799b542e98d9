/*
 * Image button that holds at most one ImageCard at a time. setItem releases the previous card and
 * starts loading the new one through a ButtonItemCallback, which paints the card's bitmap as the
 * background. The button is enabled only while a card is set, and a fixed selection drawable is
 * always shown on top.
 */
package com.meldetec.rutando.visita_siguenza.SKView_05;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.resource2.ResourceListenerAdapter;
import com.meldetec.rutando.jg.media.ImageCard;
import com.meldetec.rutando.visita_siguenza.R;

/**
 * ImageButton sin fondo propio: muestra la imagen del ImageCard como fondo y el rectangulo de seleccion encima.
 */

public class SelectionImageButton extends ImageButton  {

    private ImageCard item;
    private ResourceListenerAdapter callback;

    /**
     * Clears the reference after releasing, so a later setItem or finalize does not release the
     * same card again.
     */
    private void releaseItem() {
        if (item != null) {
            item.release();
            item = null;
        }
    }


    @Override
    protected void finalize() throws Throwable {
        releaseItem();
        super.finalize();
    }

    public SelectionImageButton(Context context) {
        super(context);
        initButton();
    }

    /**
     * Starts with no background and disabled until setItem supplies a card.
     */
    private void initButton() {
        setScaleType(ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        ViewUtils.setBackground(this, (Drawable) null);
        setEnabled(false);
        setImageDrawable(ViewUtils.getDrawable(getContext(), R.drawable.rectangle_selection));
        // One callback per button, reused for every card that is loaded.
        callback = new ButtonItemCallback(this);
    }

    public void setItem (ImageCard item)
    {
        releaseItem();
        this.item = item;
        boolean emptyItem = (item == null);
        if (!emptyItem)
        {
            item.load(callback);
        }

        setEnabled(!emptyItem);
    }
}
