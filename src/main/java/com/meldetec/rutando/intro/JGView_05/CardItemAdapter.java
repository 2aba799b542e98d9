/*
 * Adapts a list of `ImageCard` to `SelectionImageButton` cells for a gallery, treating a null list
 * as empty. Each cell stores its position as its tag and carries a `GalleryItemClickListener` that
 * reports taps to `itemListener`.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.gallery.GalleryAdapter;
import com.meldetec.rutando.intro.GalleryPageChangeListener;
import com.meldetec.rutando.jg.media.ImageCard;
import com.meldetec.rutando.visita_siguenza.SKView_05.SelectionImageButton;

import java.util.ArrayList;

public class CardItemAdapter extends GalleryAdapter {

	private ArrayList<ImageCard> items;
	GalleryPageChangeListener itemListener;
	private Context context;

    public CardItemAdapter(Context context, ArrayList<ImageCard> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Returns the index of the first card whose `matchesId` accepts the name. Returns -1 when none
	 * matches or there is no list.
	 */
	public int indexOfImage(String name) {
		if (items != null) {
			int numItems = items.size();
			for (int f = 0; f < numItems; f++) {
				if (items.get(f).matchesId(name)) return f;
			}
		}
		return -1;
	}

	/**
	 * Passes the same width and height to every card's `setProgress`.
	 */
	public void updateItemSizes(int width, int height) {
		if (items != null) {
			for (ImageCard item : items) {
				item.setProgress(width, height);
			}
		}
	}





	@Override
	public void recycleView(View view, int position) {
	    // The recycled view must be a `SelectionImageButton`; its card is detached.
	    SelectionImageButton img = (SelectionImageButton)view;
        img.setItem(null);
	}


	public void setItemListener(GalleryPageChangeListener imageSelectListener) {
	    this.itemListener = imageSelectListener;
	}

	@Override
	public int getCount() {
		return items!=null?items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return items!=null?items.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SelectionImageButton view = (SelectionImageButton)convertView;

		// The click listener is attached once, when a cell is created. The tag and card are
		// refreshed on every bind, so a reused cell reports its new position.
		if (view == null) {
			view = new SelectionImageButton(context);
			view.setOnClickListener(new GalleryItemClickListener(this));
		}
        view.setTag(position);
        view.setItem((ImageCard)getItem(position));

		return view;
	}
}
