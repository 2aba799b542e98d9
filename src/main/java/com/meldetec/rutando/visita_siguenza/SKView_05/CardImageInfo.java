/*
 * Compound view that shows an image's title and author in two text views and hides itself when
 * there is nothing to show. One setImageInfo overload takes a gallery ImageItem and decides
 * visibility with hasAnyText. The other takes an ImageCard, accepts null as empty text, and checks
 * the two strings directly. Both overloads use GONE, so a hidden view takes up no layout space.
 * onMeasure reassigns the title after the view has been measured.
 */
package com.meldetec.rutando.visita_siguenza.SKView_05;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGGallery.ImageItem;
import com.meldetec.rutando.jg.media.ImageCard;
import com.meldetec.rutando.visita_siguenza.R;

public class CardImageInfo extends LinearLayout  {

    private  TextView titleView;
    private  TextView subtitleView;

    public CardImageInfo (Context context) {
        super(context);
        initView();
    }

    public CardImageInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CardImageInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /**
     * Inflates its children into this layout; only the title gets the setupTextView treatment.
     */
    private void initView() {
        inflate(getContext(), R.layout.jgview_05_card_image_info, this);
        titleView = (TextView) findViewById(R.id.infoTitle);
        subtitleView = (TextView) findViewById(R.id.infoSubtitle);
        ViewUtils.setupTextView(titleView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Vuelve a asignar el texto una vez medida la vista
        if (titleView != null) {
            CharSequence text = titleView.getText();
            titleView.setText(text);
        }

    }

    /**
     * The item must not be null. Visibility follows hasAnyText rather than the two strings passed
     * on to the text views.
     */
    public void setImageInfo(ImageItem item) {

        if (item.hasAnyText()) {
            ViewUtils.setVisibility(this, View.VISIBLE);
            ViewUtils.setText(titleView, item.getTitle());
            ViewUtils.setText(subtitleView, item.getAuthor());
        }
        else
            ViewUtils.setVisibility(this, View.GONE);
    }

    /**
     * A null item yields two empty strings and therefore hides the view.
     */
    public void setImageInfo(ImageCard item)
    {
        String title = (item != null) ? item.getTitle() : "";
        String subtitle = (item != null) ? item.getAuthor() : "";

        if ((title.length() > 0) || (subtitle.length() > 0)) {
            setVisibility(View.VISIBLE);
            ViewUtils.setText(titleView, title);
            ViewUtils.setText(subtitleView, subtitle);
        } else {
            setVisibility(View.GONE);
        }
    }
}
