/*
 * Puts a BackgroundNews image into its GalleryItemView when the observed resource reports
 * onUnloaded; the resource must be a BackgroundNews or the cast throws.
 */
package com.meldetec.rutando.intro.JGView_Intro;

import com.meldetec.rutando.jg.resource2.ResourceListenerAdapter;
import com.meldetec.rutando.jg.news.BackgroundNews;

class ThumbnailObserver extends ResourceListenerAdapter
{
    final GalleryItemView view;

    ThumbnailObserver(GalleryItemView owner)
    {
        super();
        view = owner;
    }

    @Override
    public void onUnloaded(Object resource, int level)
    {
        BackgroundNews item = (BackgroundNews)resource;
        view.setImageDrawable(item.getImage());
    }
}
