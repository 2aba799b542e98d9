/*
 * Feeds a gallery from a private copy of a BackgroundNews list, drawing every entry with one
 * reusable GalleryItemView type; binding or recycling a view goes through setItem, which moves
 * that view's level-2 retain. Positions are enabled only while their item is active now.
 */
package com.meldetec.rutando.intro.JGView_Intro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.jg.news.BackgroundNews;

import java.util.ArrayList;
import java.util.Date;

public class GalleryAdapter extends com.meldetec.library.extensions.gallery.GalleryAdapter
{
    private ArrayList<BackgroundNews> items;
    private Context gContext;

    /**
     * The list is copied, so later changes to the caller's list are not seen; a null list throws.
     */
    public GalleryAdapter(ArrayList<BackgroundNews> list, Context context) {
        super();
        this.items = new ArrayList<>(list);
        this.gContext = context;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public void recycleView(View view, int position)
    {
        if (view != null)
        {
            GalleryItemView view1 = (GalleryItemView) view;
            view1.setItem(null);
        }
    }

    /**
     * Only invalidates the link of each item that has one; views and retains are left as they are.
     */
    public void recycleAll()
    {
        for(BackgroundNews element : this.items)
        {
            if(element.hasLink())
            {
                element.getLink().invalidate();
            }
        }
    }

    @Override
    public int getCount()
    {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids come from the resource's intValue, so two items with the same resource share an id.
        return this.items.get(position).getResource().intValue();
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public View getView(int position, View recycleView, ViewGroup parent)
    {
        GalleryItemView view;
        if (recycleView != null)
        {
            view = (GalleryItemView) recycleView;
        }
        else
        {
            view = new GalleryItemView(gContext);
        }

        view.setItem(this.items.get(position));
        return view;
    }

    @Override
    public boolean isEnabled(int position)
    {
        BackgroundNews item = items.get(position);

        // Checked against a fresh Date on each call, so a position can turn enabled or disabled as
        // time passes without any data change.
        return item.isActiveAt(new Date());
    }
}
