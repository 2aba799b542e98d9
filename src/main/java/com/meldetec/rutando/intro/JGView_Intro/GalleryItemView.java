/*
 * ImageView for one gallery entry: shows a shared placeholder, then the entry's image when its
 * ThumbnailObserver is notified.
 */
package com.meldetec.rutando.intro.JGView_Intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.resource2.ResourceListenerAdapter;
import com.meldetec.rutando.jg.news.BackgroundNews;
import com.meldetec.rutando.visita_siguenza.R;

public class GalleryItemView extends ImageView
{
    /**
     * Static, created once from the first view's context and then shared by every instance.
     */
    private static Drawable placeholder = null;

    private BackgroundNews item;
    private final ResourceListenerAdapter observer;

    public GalleryItemView(Context context)
    {
        super(context);

        this.observer = new ThumbnailObserver(this);

        this.setScaleType(ScaleType.CENTER_CROP);

        if (GalleryItemView.placeholder == null)
        {
            GalleryItemView.placeholder = ViewUtils.getDrawable(context, R.color.gallery_p1);
        }
        this.setImageDrawable(GalleryItemView.placeholder);
    }

    public BackgroundNews getItem()
    {
        return this.item;
    }

    /**
     * The old item is released with the same observer used to retain it before being replaced, and
     * the placeholder covers the image until the new item notifies; passing null just detaches.
     */
    public void setItem(BackgroundNews item)
    {
        if(this.item != null)
        {
            this.item.releaseWith(2, this.observer);
        }

        this.item = item;
        this.setImageDrawable(GalleryItemView.placeholder);

        if(this.item != null)
        {
            this.item.retainWith(2, this.observer);
        }
    }
}
