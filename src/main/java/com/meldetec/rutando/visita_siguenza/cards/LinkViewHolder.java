/*
 * Shows a LinkItem's text in a title and an optional subtitle view, and keeps an IconBinder
 * listener registered on the item while it is bound. setItem is the entry point: it releases the
 * previous item through recycle, stores the new one and binds it. Binding splits the text into
 * lines when a subtitle view exists and collapses it into the title otherwise, then retains the
 * listener with slot 2, which recycle releases with the same slot and listener.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.Global.BaseViewHolder;
import com.meldetec.rutando.jg.resource2.ResourceListenerAdapter;
import com.meldetec.rutando.jg.content.LinkItem;
import com.meldetec.rutando.visita_siguenza.R;

public class LinkViewHolder extends BaseViewHolder {

    private TextView subtitleView;
    private TextView titleView;
    ImageView image;

    private ResourceListenerAdapter clickListener;

    LinkItem item;


    //region Creation and Addition
    public LinkViewHolder(View view) {
        super(view);
        image = (ImageView) view.findViewById(R.id.image);
        subtitleView = (TextView)view.findViewById(R.id.subtitleLabel);
        titleView = (TextView)view.findViewById(R.id.titleLabel);
        // The IconBinder is created only when the layout has an image view; without one,
        // clickListener stays null.
        if (image!=null) {
            clickListener = new IconBinder(this);
        }
    }

    private void addListener() {
        // Slot 2 and this listener must match the releaseWith call in recycle, or the item keeps a
        // reference to this holder after it is reused.
        item.retainWith(2, clickListener);
    }

    //endregion

    private void setSubtitleAndTitle(String text) {
        // With a subtitle view, the first line goes to the title, the second to the subtitle, and
        // any further lines are dropped. For example, "Castle\nOpen daily" gives the title
        // "Castle" and the subtitle "Open daily".
        if (subtitleView != null) {
            bindTextLines(text.split("\n"));
        } else {
            ViewUtils.setText(titleView,JGTextManager.collapseLines(text));
        }
    }
    private void bindTextLines(String[] lines) {
        // split drops trailing empty strings, so a text of just "\n" yields no lines and both
        // views are set to empty strings.
        if (lines.length > 1) {
            ViewUtils.setText(subtitleView,lines[1]);
        } else {
            ViewUtils.setText(subtitleView,"");
        }
        if (lines.length > 0) {
            ViewUtils.setText(titleView,lines[0]);
        } else {
            ViewUtils.setText(titleView,"");
        }
    }

    private void bindItem(LinkItem item) {
        if (item != null) {
            setSubtitleAndTitle(item.getText());
            addListener();
        }
    }

    @Override
    public void recycle() {
        // Clearing item makes a second recycle call a no-op, so the listener is never released
        // twice.
        if (item != null) {
            item.releaseWith(2,clickListener);
            item = null;
        }
    }

    public void setItem(LinkItem item) {
        // The check compares identity, so passing the same item again neither releases nor retains
        // the listener a second time.
        if (item != this.item) {
            recycle();
            this.item = item;

            bindItem(item);
        }
    }
}
