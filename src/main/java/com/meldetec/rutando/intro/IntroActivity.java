package com.meldetec.rutando.intro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListenerAdapter;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.intro.Global.ContentIds;
import com.meldetec.rutando.intro.Global.JGUrl;
import com.meldetec.rutando.intro.Global.JGUrlLink;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;
import com.meldetec.rutando.intro.JGView_Intro.BackgroundLinkView;
import com.meldetec.rutando.intro.JGView_Intro.GalleryAdapter;
import com.meldetec.rutando.intro.JGView_Intro.OnLinkClickListener;
import com.meldetec.rutando.jg.content.Program;
import com.meldetec.rutando.jg.content2.PoiListener;
import com.meldetec.rutando.jg.news.BackgroundNews;
import com.meldetec.rutando.jg.download.DownloadObserver;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.SKHelpActivity;
import com.meldetec.rutando.visita_siguenza.SKMainActivity;

/**
 * @class IntroActivity
 * 
 * @brief Intro view
 * 
 */
@SuppressLint("Registered")
public class IntroActivity extends Activity {
	/**
	 * Sentinel start value that matches no state used by setState, so the first setState call
	 * always counts as a change.
	 */
	protected static final int STATE_UNINITIALIZED = -100;
	
	/** Content id resolver used to validate links */
	private ContentIds contentIds = new PositionProvider(this);
	
	/** Listener registered on the project manager */
	private DownloadObserver downloadListener = new PackageRedeemListener(this);

	BackgroundNews mainDownload = null;
	
	BackgroundNews updateDownload = null;

	BackgroundNews backupDownload = null;
	
	com.meldetec.rutando.jg.news.NewsCallback downloadCallback = new SlideListener(this);
	private GalleryListenerAdapter galleryListener = new SlidePageListener(this);
	private OnLinkClickListener linkListener = new LinkClickListener(this);
	
    private Handler handler = new Handler();
	PoiListener guideListener = new DownloadStatusListener(this);
	int pendingState = 0;
	int pageIndex = 0;
	int pageCount = 0;
	boolean waitingDelay;
	boolean isUpdate;

	boolean pendingPlay;

	/** Cached progress display format string */
	String progressFormat;

	protected View introLayer;

    private BackgroundLinkView linkView;

	private float slideDistance;

	boolean navigating;
	

	protected ImageButton previousButton;

	protected ImageButton nextButton;

	protected ImageButton audioButton;

	protected View progressContainer;

	protected TextView statusText;

	boolean busy;
	private boolean restoreUpdate;

	/** First guide */
	com.meldetec.rutando.jg.content2.RouteItem currentGuide;

	/** First program */
	private Program currentProgram;

	/** Target page url */
	private JGUrl enterUrl;

	/** Pending url from the launching intent */
	private JGUrl pendingUrl;

	boolean updateAvailable;
	
	/** Whether there is exactly one program */
	protected Boolean hasProgram;
	boolean resumed;
	protected boolean initialized;
	protected boolean paused;
	protected boolean destroyed;
	private boolean canNavigate;

	private DecelerateInterpolator interpolator = new DecelerateInterpolator();
	private OrientationEventListener orientationListener = null;

	/** Whether audio is enabled */
	private Boolean audioEnabled;

	/** Whether intro audio is active */
	private Boolean introPlaying;

    /** Intro audio player object */
	private MediaPlayer introPlayer;
	/** Intro audio play position */
	private int introPosition;
	
	private boolean galleryPending;

	/** Whether guides are enabled */
	protected Boolean guideEnabled;

	protected TextView titleText;

    /** Current state */
	private int currentState;

	protected TextView subtitleText;

	protected TextView footerText;

    /** Download progress bar */
	protected ProgressBar progressBar;

    /** Currently shown state view */
	private View currentStateView;

	protected View loadingView;

    /** Download progress label */
	protected TextView progressText;

	protected View errorView;

    /** Update cancel button */
	protected Button cancelButton;

	protected Drawable placeholderDrawable;

    /**
     * Filters a link
     * @param link Link to check
     * @return A link when it is valid, or null otherwise
     */
    JGUrlLink filterLink(JGUrlLink link) {
        // A link is kept if it resolves against contentIds, or if guides are disabled and it
        // carries the guide flag; anything else becomes null, which clears the link view.
        return (link.checkValidity(contentIds, true) || (!guideEnabled && link.hasGuideFlag()))
                ? link : null;
    }

	@SuppressLint("StringFormatInvalid")
	void setProgressFraction(float value) {
		if (!guideEnabled) {
		    if (progressFormat != null) {
				// Rounded percentage for the label, e.g. 0.456 gives 46.
				int percent = Math.round(value * 100);
				ViewUtils.setText(progressText, String.format(progressFormat, percent));
			}
			// Update progress bar
			if (progressBar != null) {
				// A fixed maximum of 1000 gives tenth-of-a-percent steps, e.g. 0.456 gives 456.
				progressBar.setMax(1000);
				progressBar.setProgress(Math.round(value * 1000));
			}
		}
	}

	@SuppressLint("StringFormatInvalid")
	void setProgressCounts(int pos, int total) {
		// A zero or negative total gives 0 instead of dividing by zero; the cast truncates, e.g.
		// 299 of 1200 gives 24.
		int percent = (int) ((total > 0) ? (pos / ((float) total)) * 100 : 0);
		if (progressFormat != null) {
			ViewUtils.setText(progressText, String.format(
					progressFormat, percent));
		}
		if (progressBar != null) {
			// Unlike setProgressFraction, the bar works in raw counts here, so its maximum follows
			// the total.
			progressBar.setMax(total);
			progressBar.setProgress(pos);
		}
	}

	/**
	 * Slides a view accordingly to screen coords
	 * 
	 * @param view View to slide (either home or gallery)
	 * @param fraction Slide fraction; negative values slide linearly, positive ones decelerate
	 */
	void slideView(View view, float fraction) {
		// Negative fractions move linearly at twice slideDistance per unit; positive ones
		// decelerate and overshoot by 20%. With slideDistance 1250, -0.5 gives -1250 and 1 gives
		// 1500.
		float offset = (fraction < 0) ? (2 * fraction * slideDistance)
				: (slideDistance * interpolator.getInterpolation(fraction) * 1.2f);
		view.setTranslationX(offset);
	}

	/**
	 * Shows a child view with fade
	 * 
	 * @param child View to fade in
	 * @param animate Whether to animate
	 * @param animDuration Animation duration override
	 */
	private void fadeIn(View child, boolean animate, long animDuration) {
		if (child != null) {
			child.setVisibility(View.VISIBLE);
			// Cancel any running fade first so it cannot finish over this one.
			child.animate().cancel();
			if (animate) {
				// Restart from fully transparent so the fade is always complete, even after a
				// half-finished fade-out.
				child.setAlpha(0);
				child.animate().setDuration(animDuration).alpha(1)
				.setListener(new ShowOnAnimationEnd(this, child));
			} else {
				child.setAlpha(1);
			}
		}
	}

	/**
	 * Binds a link to the background link view.
	 * 
	 * @param url Link for background
	 * @param imgStart First image
	 * @param imgEnd Second image
	 */
	void setBackgroundLink(JGUrlLink url, Drawable imgStart, Drawable imgEnd) {
		if (linkView != null) {
		    // A null url is passed on unchanged so the link view is cleared.
		    if (url != null) {
                url = filterLink(url);
            }
			linkView.bind(url, imgStart, imgEnd);
		}
	}

    /**
	 * Passes a callback to the update download.
     * @param l Project callback
	 */
	void forwardToUpdate(com.meldetec.rutando.jg.news.NewsCallback l) {
		if (updateDownload != null) {
			updateDownload.load(l);
		}
	}

    /**
	 * Starts local package download.
     * @param item Progress reference
	 */
	void startDownload(com.meldetec.rutando.jg.content2.RouteItem item) {
		busy = false;
		pendingPlay = true;
		// Show progress after a short delay if requested
		if (waitingDelay) {
			// The 2000 ms delay keeps the progress view from flashing when a download ends
			// quickly.
			handler.postDelayed(new DownloadRunnable(this, item), 2000L);
		} else {
            showDownloading(item);			
		}
	}

	/**
	 * Refreshes progress if can be shown
	 */
	void applyDownloadState(com.meldetec.rutando.jg.download.guide.GuideDownload item) {
		if (item != null) {
			setProgressCounts(item.getDownloadedBytes(), item.getTotalSize());
		}
	}

	/**
	 * Sets UI to an enabled/disabled state
	 * @param enabled Whether UI is to be enabled
	 */
	private void setControlsEnabled(boolean enabled) {
	    JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery); 
	    if (gallery != null) {
			gallery.setEnabled(enabled);
	    }
	    int visibility = enabled ? View.VISIBLE : View.GONE;
	    ViewUtils.setVisibility(previousButton, visibility);
	    ViewUtils.setVisibility(nextButton, visibility);
	}

	/**
	 * Sets navigation controls visibility
	 * @param prev Whether to show "previous" button
	 * @param next Whether to show "next" button
	 */
	void setNavButtons(boolean prev, boolean next) {
		int vis;
	    vis = prev ? View.VISIBLE : View.GONE; 
	    ViewUtils.setVisibility(previousButton, vis);
	    vis = next ? View.VISIBLE : View.GONE; 
	    ViewUtils.setVisibility(nextButton, vis);
	}


    /**
	 * Initiates notified url onto main activity if navigation is possible.
	 */
	private void handlePendingUrl() { 
		// The url is kept until navigation is allowed; setBottomVisibility calls this again. Type
		// 9 runs a query only when the project manager exists. Type -1 is dropped. Once handled,
		// the url is cleared.
		if ((pendingUrl != null) && canNavigate) {
			if (pendingUrl.getType() == 9) {
			    if (ProjectManager.isInitialized()) {
				    ProjectManager.getInstance().runQuery(pendingUrl.getHostAndPath());
                }
			} else if (pendingUrl.getType() != -1) {
				openMainActivity(pendingUrl);
			}
			pendingUrl = null;
		}
	}

	/**
	 * Switches to a new state and shows its view.
	 * @param state State to show
	 */
	void setState(int state) {
		if (currentState != state) {
			// Hiding the bottom layer also sets canNavigate to false until a later state shows it
			// again.
			setBottomVisibility(View.INVISIBLE);
			currentState = state;
			View child = null;
			switch (state) {
			// States 0, 1 and 4 only record the state. State 3 and unknown states leave child
			// null, so the current view just fades out.
			case -2:
				child = findViewById(R.id.serverUnavailableFrame);
				break;
			case 0:
			case 1:
			case 4:
				// No view change for these states
				return;
			case 2:
				child = findViewById(R.id.downloadingFrame);
				break;
			}
			// Crossfade only when the view really changes, so repeated states do not flash.
			if (currentStateView != child) {
				fadeOut(currentStateView, true, 400);
				fadeIn(child, true, 400);
				currentStateView = child;
			}
			// State 3 shows no view of its own. It reloads the guides, which may show the bottom
			// layer again.
			if (state == 3) {
				loadGuides();
			}
		}
	}

	/**
	 * Hides a child view with fade
	 * @param child View to fade out
	 * @param animate Whether to animate
	 * @param animDuration Animation duration override
	 */
	final void fadeOut(View child, boolean animate, long animDuration) {
		if (child != null) {
			// Cancel a running fade-in so its end listener cannot act after this fade-out starts.
			child.animate().cancel();
			if (animate) {
				child.animate().setDuration(animDuration).alpha(0)
				.setListener(new HideOnAnimationEnd(this, child));
			} else {
				child.setVisibility(View.GONE);
			}
		}			
	}

	/**
	 * Binds a link to the background link view without images.
	 * 
	 * @param url Link for background
	 */
	void applyLink(JGUrlLink url) {
		BackgroundLinkView linkView = this.linkView;
        // Requires initViews to have found the link view; unlike setBackgroundLink there is no
        // null check here.
        linkView.bind(url != null ? filterLink(url) : null, null/*img1*/, null/*img2*/);
	}

    /**
	 * Shows the download view and enqueues the guide download.
     * @param item Progress reference
	 */
	void showDownloading(com.meldetec.rutando.jg.content2.RouteItem item) {
		// Enable cancelation of update process
		ViewUtils.setVisibility(cancelButton, isUpdate ? View.VISIBLE : View.GONE);
		// Change progress view title
		ViewUtils.setText(progressText, getResources().getString(isUpdate ? R.string.view_01_progress_title_update : R.string.view_01_progress_title));
		// ProjectManager.getInstance() is used without an isInitialized check, so this must only
		// run after the manager is set up.
		fadeIn(findViewById(R.id.downloadingFrame), true, 400);
	    ProjectManager.getInstance().enqueueDownload(item);
	}

	/** Hook for additional setup; does nothing */
	@SuppressWarnings("static-method")
	private void onSetupNoop() {
	}

	/**
	 * Updates view on gallery state changes
	 * @param stage Current state
	 */
	void onGalleryState(int stage) {
		// Stage 3 disables the controls and marks the gallery pending. Stage 1 or 2 attaches the
		// adapter once, only if pending. Other stages are ignored.
		switch (stage) {
			case 1:
			case 2:
				if (galleryPending) {
					setControlsEnabled(true);
					// Complete gallery setup
					((JGGalleryView) findViewById(R.id.backgroundGallery))
							.setAdapter(new GalleryAdapter(ProjectManager
									.getInstance().getNewsData().getVisibleItems(), getApplicationContext()));
				}
				galleryPending = false;
				return;
			case 3:
				setControlsEnabled(false);
				galleryPending = true;
				return;
		}
	}

	/**
	 * Resumes update download process unless the guide is being deleted.
     * 
     * @param guideItem Progress reference
	 */
	private void resumeDownload(com.meldetec.rutando.jg.content2.RouteItem guideItem) {
		// Guides in state 4 are left alone. Otherwise the current state is replayed through the
		// listener with pendingState reset, so the UI catches up.
		if ((guideItem != null) && (guideItem.getState() != 4)) {
			busy = false;
			waitingDelay = false;
			pendingState = -1;
			guideListener.onRangeChanged(guideItem, guideItem.getState(), 0);
		}
	}

	/** Cleanly removes guide references, so they can be changed with no effect on UI */
	private void releaseGuides() {
		if (currentGuide != null) {
			// Unregister and release each base before dropping the reference; later changes to the
			// old objects then no longer affect the UI.
			currentGuide.removeListener(guideListener);
			currentGuide.releaseBase();
			currentGuide = null;
		}
		if (currentProgram != null) {
			currentProgram.releaseBase();
			currentProgram = null;
		}
	}

	/** Changes progress display for first install. If guides are available, the first is shown. */
	private void loadGuides() {
		ProjectManager pm = ProjectManager.getInstance();
		if (pm == null) {
			return;
		}
		// Release the old guide first so its listener stops driving this screen.
		releaseGuides();
		// hasProgram is true only for exactly one program, which makes index 0 safe below.
		hasProgram = pm.getDataStore().getProgramCount() == 1;
		currentGuide = guideEnabled ? pm.getDataStore().getSendaAt(0) : null;
		currentProgram = hasProgram ? pm.getDataStore().getProgramAt(0) : null;
		pendingState = -1;
		isUpdate = false;
		waitingDelay = false;
		busy = false;
		if (currentGuide != null) {
			enterUrl = new JGUrl("showGuide://" + currentGuide.getId());
			// Register the listener, then feed it the current state at once, so the UI does not
			// wait for the next change.
			currentGuide.addListener(guideListener);
			guideListener.onRangeChanged(currentGuide, currentGuide.getState(), 0);
			refreshGallery();
		} else {
			setBottomVisibility(View.VISIBLE);
			// currentProgram is non-null here whenever hasProgram is true, because both come from
			// the same count.
			enterUrl = hasProgram ? new JGUrl("showProgram://" + currentProgram.getId()) : null;
		}
	}

	/**
	 * Cancels the current guide download while the cancel button is shown
	 */
	final void cancelGuide() {
		// The cancel button is visible only for update downloads (see showDownloading), so a first
		// install cannot be cancelled here.
		if (ProjectManager.isInitialized() && cancelButton.getVisibility() == View.VISIBLE) {
			ProjectManager.getInstance().queueRequest(currentGuide);
			pendingPlay = false;
		}
	}

	/**
	 * Recycles gallery pages and refreshes the background link
	 */
	final void refreshGallery() {
		JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
		if (gallery != null) {
			GalleryAdapter adapter = (GalleryAdapter) gallery.getAdapter();
			if (adapter != null) {
				adapter.recycleAll();
			}
			refreshProgress();
		}
	}

	/**
	 * Stops current audio
	 */
	private void stopIntroAudio() {
		if (introPlayer != null) {
			// Save the position before releasing, so a later play can resume there. The player is
			// discarded and recreated on the next play.
			introPosition = introPlayer.getCurrentPosition();
			introPlayer.stop();
			introPlayer.reset();
			introPlayer.release();
		} else {
			introPosition = 0;
		}
		ViewUtils.setVisible(audioButton, false);
		introPlayer = null;
	}
	
	/**
	 * Plays intro audio
	 */
  	private void playIntroAudio() {
		// Look up the intro audio resource
  		int guideAudio = getResources().getIdentifier("intro", "raw", getPackageName());
		// getIdentifier returns 0 when there is no raw "intro" resource; the audio button then
		// stays hidden.
		if (guideAudio > 0) {
			if (introPlayer == null) {
				introPlayer = MediaPlayer.create(getApplicationContext(), guideAudio);
				introPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
			}
			ViewUtils.setVisible(audioButton, true);
			// Resumes from the saved position. This is 0 after stopAudio, or the pause point after
			// onPause.
			introPlayer.seekTo(introPosition);
			introPlayer.start();
		} else {
			introPlayer = null;
			ViewUtils.setVisibility(audioButton, View.INVISIBLE);
		}
    }

    /**
     * Opens current introduction audio when available
     */
	private void startAudio() {
		if (!introPlaying) {
			introPlaying = true;
			playIntroAudio();
		}
	}

    /**
     * Stops current introduction audio and resets position
     */
	final void stopAudio() {
		if (introPlaying) {
			introPlaying = false;
			stopIntroAudio();
			// Unlike onPause, a full stop resets the position, so the next start plays from the
			// beginning.
			introPosition = 0;
		}
	}

	/**
	 * Changes navigation link for gallery update
	 */
	private void refreshProgress() {
		BackgroundNews news = updateDownload;
		if (news != null) {
			setBackgroundLink(news.getLink(), news.getButtonOff(), news.getButtonOn());
		}
	}

	
	/**
	 * Resolves views and sets up listeners
	 */
	protected void initViews() {
		setContentView(R.layout.activity_skintro);
		this.audioButton = (ImageButton) findViewById(R.id.btnAudio);
		ViewUtils.setVisible(this.audioButton, false);

		// One and a quarter screen widths, e.g. 1000 px wide gives 1250, so a slid view ends fully
		// off screen.
		slideDistance = getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels * 1.25f;
		linkView = (BackgroundLinkView) findViewById(R.id.backgroundLinkView);
		if (linkView != null) {
			linkView.setListener(linkListener);
		}
		JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
		gallery.setGalleryListener(galleryListener);
		gallery.setChangeThreshold(0);
	}

	/**
	 * Changes visibility of update progress layer
	 * @param visibility Some value of View.VISIBLE, View.INVISBLE or View.GONE
	 */
	protected void setBottomVisibility(int visibility) {
		ViewUtils.setVisibility(progressContainer, visibility);
		// Navigation is allowed only while the bottom layer is fully visible. Any queued url is
		// retried right away.
		canNavigate = (visibility == View.VISIBLE);
		handlePendingUrl();
	}

	/**
	 * Opens main activity
	 * @param url Target url to go to
	 */
	public void openMainActivity(JGUrl url) {
		// Does nothing while navigation is blocked. restoreUpdate makes onResume resume the guide
		// download after returning.
		if (canNavigate) {
			navigating = false;
			restoreUpdate = true;
			if (orientationListener != null) {
				// The listener is enabled again in onWindowFocusChanged when this screen gets
				// focus back.
				orientationListener.disable();
			}
			Intent intent = new Intent(this, SKMainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.meldetec.rutando.JGMainActivity.showItem", url);
			intent.putExtra("bundle", bundle);
			startActivity(intent);
		}
	}

	/**
	 * Tries to open phone dialer
	 * @param number Phone number string
	 */
	public void dialPhone(String number) {
		try {
			// Failures such as a missing dialer are logged and ignored.
			startActivity(new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			Log.e("vSiguenza", "Can't open dial for " + number);
		}
	}

	/**
	 * Tries to open uri with a generic program
	 * @param uri Uri to send along intent
	 * @return Whether it was possible to send uri with some intent
	 */
	public boolean openUri(Uri uri) {
		try {
			// Returns false instead of throwing when no app can handle the uri.
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		JGTextManager.getInstance().showConfirm("main_alert_close_app",
				new DialogDismissListener(this), null, this);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Request landscape again after every configuration change, so the screen stays landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resumed = true;
		initialized = true;
		paused = false;
		destroyed = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		initViews();

		audioEnabled = AppSettings.getPreferences().getBoolean(
				"audioIntroEnabled", true);
		// debugMode holds the plist flag "singleGuide": the intro then handles the first guide.
		guideEnabled = AppSettings.debugMode;

		// Reset to the sentinel so the first setState always applies its view.
		currentState = STATE_UNINITIALIZED;
		if (savedInstanceState == null) {
			introPosition = 0;
			restoreUpdate = false;
		} else {
			// A missing key gives -1, which stops the audio starting on its own below.
			introPosition = savedInstanceState.getInt("introPosition", -1);
			restoreUpdate = savedInstanceState.getBoolean("restoreUpdate", false);
		}
		introPlaying = false;
		// Autoplay needs both a usable position and the saved preference.
		if ((introPosition >= 0) && audioEnabled) {
			startAudio();
		}
		if (ProjectManager.isInitialized()) {
			// Set before onGalleryState so stage 1 or 2 attaches the adapter now. Stage 3 waits
			// for a later stage.
			galleryPending = true;
	  		updateAvailable = ProjectManager.getInstance().isWifiConnected();
			ProjectManager.getInstance().addListener(downloadListener);
		    onGalleryState(ProjectManager.getInstance().getStage());
		}
		onSetupNoop();

		orientationListener = new OrientationChangeListener(this, this, SensorManager.SENSOR_DELAY_NORMAL);
        if (!orientationListener.canDetectOrientation()) {
            // A null listener means no sensor; every use is null-checked.
            orientationListener = null;
		}

		navigating = false;

		// No moving to another page if no valid pending url exists
		if ((savedInstanceState == null) && JGUrl.isViewIntent(getIntent())) {
			Uri uri = getIntent().getData();
			pendingUrl = (uri != null) ? JGUrl.fromPathAfter(uri, getResources().getString(R.string.pathToken))
			        : null;
			// Nothing above sets canNavigate, so the url normally waits until the bottom layer is
			// shown.
			handlePendingUrl();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Release the player before teardown.
		stopAudio();
		releaseGuides();
		super.onDestroy();
		JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
		if (gallery != null) {
			gallery.setAdapter(null);
		}
		if ((downloadListener != null) && ProjectManager.isInitialized()) {
			// Matches the addListener in onCreate.
			ProjectManager.getInstance().removeListener(downloadListener);
		}
		introLayer = null;
		titleText = null;
		loadingView = null;
		subtitleText = null;
		footerText = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if (LogManager.getInstance() != null) {
			LogManager.getInstance().endSession();
		}
		if (introPlaying) {
			// stopIntroAudio keeps introPlaying and the position, so onResume plays on from the
			// same point.
			stopIntroAudio();
		}
		JGGalleryView gal = (JGGalleryView) findViewById(R.id.backgroundGallery);
		if (gal != null) {
			// The news data is released while paused. onResume refreshes the gallery.
			gal.markDirty();
			if (ProjectManager.getInstance() != null) {
				ProjectManager.getInstance().getNewsData().measureCacheReduction();
			}
		}
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

	/**
	 * Shows cancel confirmation for the current guide download
	 * @param view The clicked view
	 */
	public void onPressCancel(View view) {
		if (currentGuide == null) {
			return;
		}
		JGTextManager.getInstance().showTokenConfirm("alert_upd_cancel",
				new ConfirmClickListener(this), null, this, "$[guide]", currentGuide.toString());
	}

	/**
	 * Navigates to main activity
	 * @param view The clicked view
	 */
	public void onPressEnter(View view) {
		openMainActivity(enterUrl);
    }

    /**
     * Navigates to general help
     * @param view The clicked view
     */
	public void onPressHelp(View view) {
		if (orientationListener != null) {
			orientationListener.disable();
		}
		Intent intent = new Intent(this, SKHelpActivity.class);
        intent.putExtra("com.meldetec.rutando.JGHelpActivity.default", 0);
		startActivity(intent);
		LogManager.logWithData(5, String.valueOf(0));
    }

    /**
	 * Shows next frame in gallery
     * @param view The clicked view
	 */
	public void onPressNext(View view) {
	    JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
	    if (gallery != null) {
			gallery.showNext();
	    }
	}
	
	/**
	 * Shows previous frame in gallery
     * @param view The clicked view
	 */
	public void onPressPrevious(View view) {
	    JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
	    if (gallery != null) {
			gallery.showPrevious();
	    }
	}
	
  	/**
     * Performs screen on actions
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
		if (LogManager.getInstance() != null) {
			LogManager.getInstance().beginSession();
		}
	
        if (introPlaying) {
        	playIntroAudio();
        }
        JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (gallery != null) {
        	gallery.refresh();
        }
        // The download resumes only if sync did not start and we are back from openMainActivity.
        if (ProjectManager.isInitialized() && !ProjectManager.getInstance().tryStartSync(true) && restoreUpdate) {
			resumeDownload(currentGuide);
        }
		// Cleared on every resume, so the resume happens only once per trip to the main activity.
		restoreUpdate = false;
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate to resume audio and download after recreation.
		outState.putInt("introPosition", introPosition);
		outState.putBoolean("restoreUpdate", restoreUpdate);
		super.onSaveInstanceState(outState);
	}

	public void onToggleAudio(View view) {
		// The new setting is the reverse of the current playing state, and it is saved right away.
		audioEnabled = !introPlaying;
		AppSettings.getPreferences().edit().putBoolean("audioIntroEnabled", audioEnabled).apply();
		if (audioEnabled) {
			startAudio();
		} else {
			stopAudio();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Cached bitmaps are dropped at every trim level.
		MemoryManager.getInstance().recycleAll();
		super.onTrimMemory(level);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Balances the disable calls made on pause and before leaving the screen.
		if (hasFocus && (orientationListener != null)) {
			orientationListener.enable();
		}
	}
}
