/*
 * Card content panel that combines an image gallery, header and body web views, a scroll view, an
 * audio player and slideshow buttons. Every constructor runs initViews, which inflates the layout,
 * reads the saved font percentage and sets up the web views. setCard then loads a card's HTML,
 * audio and button state. onMeasure gives the gallery a 4:3 frame and builds its adapter once a
 * width is known. Font changes are saved and sent to the pages through JavaScript.
 * selectCardsByName either hands matching images to a parent fragment or scrolls to the first one.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListenerAdapter;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.jg.media.ImageCard;
import com.meldetec.rutando.jg.media.PoiRecord;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.SKView_05.CardImageInfo;

import java.io.File;
import java.util.ArrayList;

public class ContentView extends FrameLayout {
    static final int DEFAULT_SIZE = 12;

    private WebView headerView;
    private WebView infoView;
    private ScrollView scrollView;
    private JGGalleryView gallery;
    private PoiRecord card;
    /**
     * Image count of the current card, set by setCard; a count above one enables the slideshow
     * controls.
     */
    int cardCount;
    private FrameLayout galleryFrame;
    TextView progressText;
    private JGAudioPlayer audioPlayer;
    /**
     * Text the progress label had when inflated, read once in initViews; empty when the label is
     * missing.
     */
    String progressFormat;
    ImageButton playPauseButton;
    CardImageInfo cardInfo;
    /**
     * Percentage applied to the HTML font, loaded from the "htmlFontSizePercentage" preference
     * with 100 as the default.
     */
    int fontSizePercentage;
    /**
     * How many of the two web views accepted HTML in the last setCard that had metadata, so a
     * value from 0 to 2.
     */
    int loadedWebViews = 0;
    /**
     * One client instance serves both web views.
     */
    private WebViewClient webViewClient = new ContentWebViewClient(this);
    GalleryListenerAdapter galleryListener = new GalleryPageListener(this);
    /**
     * When set, selectCardsByName passes images to this fragment instead of scrolling the gallery.
     */
    CardFragment2 parentFragment;

    private void setupGalleryAdapter(int width, int height) {
        // Builds the adapter at most once. It needs a card and a gallery, and an existing adapter
        // is kept until clearGallery removes it; the next measure after that builds a fresh one.
        if (card==null || gallery == null || gallery.getAdapter()!=null) return;

        CardItemAdapter adapter = new CardItemAdapter(getContext(), card.getImages());
        adapter.setItemListener(new ImageSelectListener(this));
        adapter.updateItemSizes(width, height);
        gallery.setAdapter(adapter);
    }

    final void selectCardsByName(ArrayList<String> arrayList) {
        if (arrayList==null) return ;
        if (parentFragment!=null) {
            // This branch expects the gallery and its adapter to exist already.
            CardItemAdapter adapter = (CardItemAdapter)gallery.getAdapter();
            ArrayList<ImageCard> images = new ArrayList<ImageCard>(arrayList.size());
            for (String name:arrayList) {
                // Names missing from the adapter give a negative index and are skipped, so the
                // result keeps input order without gaps. For example, names a, x, b with x unknown
                // yield two images.
                int index = adapter.indexOfImage(name);
                ImageCard item = index < 0 ? null : (ImageCard)adapter.getItem(index);
                if (item!=null) images.add(item);
            }
            parentFragment.setImageItems(images);
        }
        else {
            // Without a parent fragment only the first name matters: the scroll view returns to
            // the top and the gallery jumps to that image.
            if (gallery==null || scrollView==null || arrayList.size()<1) return;
            scrollView.smoothScrollTo(0, 0);
            gallery.showItem(((CardItemAdapter)gallery.getAdapter()).indexOfImage(arrayList.get(0)), true);
        }
    }

    public ContentView(Context context) {
        super(context);
        initViews();
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        // The children must be inflated before the lookups below; most later uses check each view
        // for null in case the layout lacks it.
        inflate(getContext(), R.layout.jgview_05_contentview, this);

        fontSizePercentage = AppSettings.getPreferences().getInt("htmlFontSizePercentage", 100);

        audioPlayer = (JGAudioPlayer)findViewById(R.id.audioPlayer);
        gallery = (JGGalleryView)findViewById(R.id.cardImageGallery);
        galleryFrame = (FrameLayout)findViewById(R.id.cardImageGalleryFrame);
        headerView = (WebView)findViewById(R.id.headerContent);
        infoView = (WebView)findViewById(R.id.infoContent);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        cardInfo = (CardImageInfo)findViewById(R.id.cardImageInfo);
        progressText = (TextView)findViewById(R.id.slideshowProgress);
        // The text is cast to String, so the layout's label text must be a plain string.
        progressFormat = (progressText!=null)?(String)progressText.getText():"";
        if (gallery!=null) gallery.setGalleryListener(galleryListener);

        if (headerView!=null) {
            ViewUtils.applyBackground(headerView, getContext(), R.color.background_view_05);
            // JavaScript is enabled only at runtime, not in the layout editor preview.
            if (!isInEditMode()) headerView.getSettings().setJavaScriptEnabled(true);
            headerView.setOnTouchListener(new ConsumeTouchListener(this));
            headerView.setVerticalScrollBarEnabled(false);
            headerView.setHorizontalScrollBarEnabled(false);
            headerView.setWebViewClient(webViewClient);
        }

        if (infoView!=null) {
            infoView.setOnTouchListener(new MoveTouchListener(this));
            infoView.setVerticalScrollBarEnabled(false);
            infoView.setHorizontalScrollBarEnabled(false);
            ViewUtils.applyBackground(infoView, getContext(), R.color.background_view_05);
            if (!isInEditMode()) infoView.getSettings().setJavaScriptEnabled(true);
            infoView.setWebViewClient(webViewClient);
        }


    }

    /**
     * Both manual steps first stop auto-advance; this one moves forward, and stopSlideshow moves
     * back.
     */
    final void startSlideshow() {
        if (gallery !=null) {
            stopAutoScroll();
            gallery.showNext();
        }
    }

    final void stopSlideshow() {
        if (gallery !=null) {
            stopAutoScroll();
            gallery.showPrevious();
        }
    }

    /**
     * Has no null check of its own; toggleAutoScroll and the step methods test gallery before
     * calling it.
     */
    private void startAutoScroll() {
        gallery.activate();
    }

    final void toggleAutoScroll() {
        if (gallery!=null) {
            if (gallery.isActive()) stopAutoScroll();
            else startAutoScroll();
        }
    }

    private void stopAutoScroll() {
        gallery.deactivate();
    }

    /**
     * The card must be non-null. Its image count decides the controls: one image leaves previous,
     * next and play/pause disabled, with no listeners attached.
     */
    public void setCard(PoiRecord card, boolean startPlaying) {
        this.card = card;
        this.cardCount = this.card.getImageCount();
        boolean needGallery = this.cardCount >1;

        ImageButton b = (ImageButton) findViewById(R.id.btnSlideshowPrevious);
        if (b !=null) {
            b.setEnabled(needGallery);
            if (needGallery) b.setOnClickListener(new ContentReloadClickListener(this));
        }

        b = (ImageButton) findViewById(R.id.btnSlideshowNext);
        if (b!=null) {
            b.setEnabled(needGallery);
            if (needGallery) b.setOnClickListener(new ContentBackClickListener(this));
        }

        playPauseButton = (ImageButton) findViewById(R.id.btnSlideshowPlayPause);
        if (playPauseButton!=null) {
            playPauseButton.setEnabled(needGallery);
            if (needGallery) playPauseButton.setOnClickListener(new ContentInfoClickListener(this));
        }

        // The gallery learns its parent scroll view only when there is more than one image.
        if (gallery!=null && needGallery) gallery.setParentScroll(scrollView);

        int count = 0;
        // loadedWebViews is updated only when the card has metadata; otherwise the previous count
        // remains.
        if (card.getMetadata()!=null) {
            if (ViewUtils.loadHtml(headerView, card.getMetadata().getHead())) count++;
            if (ViewUtils.loadHtml(infoView, card.getMetadata().getHtml())) count ++;
            loadedWebViews = count;
        }

        if (audioPlayer!=null) {
            File audioFile = card.audioFile();
            // The player is shown only when the card has an audio file, and startPlaying is passed
            // through to loadAudio.
            if (audioFile!=null) {
                audioPlayer.setVisibility(View.VISIBLE);
                audioPlayer.loadAudio(audioFile, startPlaying);
            }
            else audioPlayer.setVisibility(View.GONE);
        }
    }

    /**
     * Dropping the adapter lets setupGalleryAdapter build a new one on the next measure.
     */
    public void clearGallery() {
        if (gallery!=null) gallery.setAdapter(null);
    }

    /**
     * Counterpart of pauseMedia: reloads the audio player and refreshes the gallery that
     * pauseMedia marked dirty.
     */
    public void resumeMedia() {
        if (audioPlayer!=null) audioPlayer.reload();
        if (gallery!=null) gallery.refresh();
    }

    public void pauseMedia() {
        if (audioPlayer!=null) audioPlayer.suspend();
        if (gallery!=null) gallery.markDirty();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (gallery==null) return;

        int galleryWidth = gallery.getMeasuredWidth();
        // Nothing is sized until the gallery has a positive measured width.
        if (galleryWidth<=0) return;

        // The frame is 4:3, so a width of 800 gives a height of 600.
        int height = galleryWidth*3/4;

        // The wrapping frame is resized when present, otherwise the gallery itself.
        View frame = galleryFrame!=null?galleryFrame:gallery;
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        if (params == null) return;

        params.height = height;
        params.width = galleryWidth;
        frame.setLayoutParams(params);
        // The adapter receives the same width and height for its item sizes.
        setupGalleryAdapter(galleryWidth, height);
    }

    public int getFontSizePercentage() {
        return fontSizePercentage;
    }

    public void setFontSizePercentage(int fontSizePercentage) {
        // Setting the same value does nothing, so repeated calls neither write preferences nor run
        // scripts.
        if (this.fontSizePercentage==fontSizePercentage) return;

        this.fontSizePercentage = fontSizePercentage;
        // SharedPreferences apply writes in the background; later initViews calls read this value
        // back.
        AppSettings.getPreferences().edit().putInt("htmlFontSizePercentage", fontSizePercentage).apply();

        // Scripts run only when loadedWebViews is 0. After a setCard that loaded both pages it is
        // 2, so the new size is saved but no changeFontSize call is made.
        if (loadedWebViews==0) {
            // Calls the page's changeFontSize function with the percentage, for example
            // changeFontSize(120).
            if (infoView!=null) infoView.loadUrl("javascript:changeFontSize("+fontSizePercentage+")");
            if (headerView!=null) headerView.loadUrl("javascript:changeFontSize("+fontSizePercentage+")");
        }
    }

    public void setParentFragment(CardFragment2 cardFragment) {
        this.parentFragment = cardFragment;
    }
}
