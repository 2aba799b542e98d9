/*
 * Shows one gallery image by inflating the gallery_image_view layout into this frame, with a
 * touch-enabled image view and a card with the image's info. The view keeps the drawable it
 * currently shows, so that setting a new one marks the old one recycled.
 */
package com.meldetec.rutando.intro.JGGallery;

import android.content.Context;
import android.widget.FrameLayout;

import com.meldetec.library.extensions.JGTouchImageView;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.RecyclingDrawable;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.SKView_05.CardImageInfo;

public class ImageItemView extends FrameLayout {
    private JGTouchImageView imageView;
    private CardImageInfo imageInfo;
    private RecyclingDrawable imageDrawable;

    public ImageItemView(Context context) {
        super(context);
        this.initViews(context);
    }

    private void initViews(Context context) {
        ImageItemView.inflate(context, R.layout.gallery_image_view, this);
        this.imageView = (JGTouchImageView) findViewById(R.id.imageViewScaled);
        this.imageInfo = (CardImageInfo) findViewById(R.id.cardImageInfo);
    }

    public RecyclingDrawable getImageDrawable() {
        return this.imageDrawable;
    }

    /**
     * The previous drawable is marked recycled before it is replaced, so a caller must not keep
     * using a drawable once a new one is set. Passing null still recycles the old drawable and
     * leaves none held.
     */
    public void setImageDrawable(RecyclingDrawable drawable) {
        if (this.imageDrawable != null) {
            this.imageDrawable.setRecycled(true);
        }

        this.imageDrawable = drawable;
        // findViewById returns null when the layout lacks the id, so both setters check their view
        // before use.
        if (this.imageView != null ) {
            this.imageView.setImageDrawable(drawable);
        }
    }

    public void setImageInfo(ImageItem imageInfo) {
        if (this.imageInfo != null) {
            this.imageInfo.setImageInfo(imageInfo);
        }
    }
}
