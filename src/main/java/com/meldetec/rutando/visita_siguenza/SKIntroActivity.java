/*
 * Binds the inherited intro fields to this app's layout views after the base setup, starting
 * paused and with no title text.
 */
package com.meldetec.rutando.visita_siguenza;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.IntroActivity;

public class SKIntroActivity extends IntroActivity {

    @Override
    protected void initViews() {
        super.initViews();
        paused = true;

        introLayer = findViewById(R.id.centerBand);
        
        titleText = null;
        loadingView = findViewById(R.id.backgroundFootFrame);
        errorView = findViewById(R.id.backgroundFootImage);
        subtitleText = (TextView) findViewById(R.id.backgroundTitle);
        footerText = (TextView) findViewById(R.id.backgroundTransitionTitle);
        previousButton = (ImageButton) findViewById(R.id.btnNext);
        nextButton = (ImageButton) findViewById(R.id.btnPrevious);
        progressContainer = findViewById(R.id.viewEnter);
        statusText = (TextView) findViewById(R.id.labelEnter);
        progressText = (TextView) findViewById(R.id.progressText);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        // Any of these views may be missing from the layout, so the uses below check for null.
        // Without an error view, the placeholder is null.
        placeholderDrawable = errorView != null ? errorView.getBackground() : null;
        // The pivot sits at the top-left, so any scale or rotation applied to the loading view is
        // anchored at that corner.
        if (loadingView != null) {
            loadingView.setPivotX(0.0F);
            loadingView.setPivotY(0.0F);
        }
        if (progressBar != null) {
            progressBar.setOnTouchListener(new ProgressTouchListener(this));
            progressBar.setFocusable(false);
        }

        // The cancel button takes the status text's typeface so both read alike. This needs both
        // views present.
        if (cancelButton != null && statusText != null) {
            cancelButton.setTypeface(statusText.getTypeface());
        }
        // The downloading frame and the bottom area start hidden.
        ViewUtils.setVisibility(findViewById(R.id.downloadingFrame), View.GONE);
        
        setBottomVisibility(View.GONE);
    }
}
