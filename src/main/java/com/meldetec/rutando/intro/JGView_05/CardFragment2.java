/*
 * Builds the card screen for one navigation item and forwards its actions to `host`.
 * `onCreateView` inflates the layout and passes it to `bindCard`, which fills the banner, title,
 * coordinates, icon, font-size buttons and content view from a `PoiRecord` made for the item. It
 * also wires the action buttons to one shared click listener. Banner text is computed once through
 * the subclass's `getBannerTags` and stored on the navigation item, so later binds reuse it.
 * `onStart` and `onStop` resume and pause the media, logo animation and GPS timer, and
 * `onDestroyView` clears listeners and returns the guide handle to `host`.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.intro.Global.JGUrl;
import com.meldetec.rutando.intro.JGGallery.ImageItem;
import com.meldetec.rutando.intro.JGMainActivity;
import com.meldetec.rutando.intro.JGUtilManager.GestureController;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.media.ImageCard;
import com.meldetec.rutando.jg.media.PoiRecord;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.SKView_05.GuideDetailTagProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class CardFragment2 extends BaseJGFragment{

	/**
	 * Created in `bindCard` and set to null in `onDestroyView`. `refreshCardView`,
	 * `requestDirections` and `openLink` read it without a null check, so they only work between
	 * those two points.
	 */
	private PoiRecord cardItem;
	private ContentView contentView;

	/**
	 * Lazy cache filled by `getImageItems`. `bindCard` resets it to null so a newly bound card
	 * never reuses the previous card's images.
	 */
	private ImageItem[] imageItems;
	private JGMainActivity.NavigationItem navigationItem;
	private ImageView logoView;
	/**
	 * Taken from `host.guideFor` in `bindCard` and handed back through `host.releaseGuideItem` in
	 * `onDestroyView`.
	 */
	private MapGuide cardHandle;
	private int navigationId;

	private ArrayList<ImageButton> fontSizeButtons;

	private GestureController gpsTimer;
	TextView geoLabel, distanceLabel;
	String distanceFormat;
	/**
	 * `currentLocation` starts as the card's own location in `bindCard`. `requestDirections` reads
	 * both fields while holding the fragment's lock.
	 */
	LatLng currentLocation, destination;


	/**
	 * A single instance serves every button set up through `setupButton`. The Integer tag on the
	 * clicked view tells it which command was pressed: 0 pano, 1 route, 2 video, 3 font size.
	 */
	private View.OnClickListener clickListener = new CardControlClickListener(this);
	
	/**
	 * Replaces the tokens in the text the view already holds with the given values and writes the
	 * result back. A missing view returns null, and `bindCard` then stores that null as the banner
	 * text.
	 */
	private String formatText(TextView contentView, List<String> text) {
		if (contentView != null) {
			String translatedText = JGTextManager.replaceTokensList(contentView.getText().toString(), text);
			contentView.setText(translatedText);		
			return translatedText;
		}
		return null;
	}

	private void setupButton(View btnView, int visibility, int cmd) {
		if (btnView != null) {
			btnView.setVisibility(visibility);
			btnView.setTag(cmd);
			btnView.setOnClickListener(clickListener);
		}		
	}


	/**
	 * Keeps the list's order and length, so an empty list gives an empty array.
	 */
	private ImageItem[] toImageItems(ArrayList<ImageCard> images) {
		ImageItem[] cardImages = new ImageItem[images.size()];
		for (int f = 0; f < cardImages.length; f++) {
			cardImages[f] = images.get(f).getImage();
		}
		return cardImages;
	}

	/**
	 * Selects only the button whose stored percentage equals the argument. Needs `contentView` and
	 * `fontSizeButtons`, which `bindCard` sets only when the layout has a content view.
	 */
	final void setFontSize(int percentage) {
		contentView.setFontSizePercentage(percentage);
		for (ImageButton btn : fontSizeButtons) {
			btn.setSelected( (Integer) btn.getTag(R.id.fontSizePercentage) == percentage );			
		}
	}
	
	/**
	 * The concrete subclass returned here supplies `getBannerTags`.
	 */
	public static CardFragment2 newInstance() {
		return new GuideDetailTagProvider();
	}

	private ImageItem[] getImageItems() {
		if (imageItems == null)	imageItems = toImageItems(cardItem.getImages());
		return imageItems;
	}

	final void refreshCardView() {
		openCardUrl(cardItem.getId(), 1);
		LogManager.logWithData(58, cardItem.getId());
	}

	/**
	 * Does nothing without a host or a current location. Coordinates are passed longitude first.
	 */
	final void requestDirections() {
		if (host!= null && currentLocation != null) {
			synchronized (this) {
				if  (destination != null)
					host.openDirections(destination.lng, destination.lat, currentLocation.lng, currentLocation.lat, cardItem.getTitle());
				else
					host.openMyLocationDirections(currentLocation.lng, currentLocation.lat, cardItem.getTitle());
			}
		}		

	}

	/**
	 * The video button is shown only when the video count is above zero.
	 */
	final void openLink() {
		openUrl(new JGUrl(cardItem.getVideos().get(0).getUrl()));
	}

	/**
	 * Called only from `bindCard`, right after the timer is created. The listener added here is
	 * removed by `clearListeners` in `onDestroyView`.
	 */
	private void startGpsTimer() {
		gpsTimer.setMinZoom(0.5f);
		gpsTimer.addListener(new CardLoadCallback(this), 2);				
	}
	
	/**
	 * Supplies the token values for both banner lines. It is called only when the navigation item
	 * has no stored banner text yet.
	 */
	protected abstract List<String> getBannerTags(RouteItem guideInfo);

	protected View bindCard(View viewGroup, JGMainActivity.NavigationItem itemData) {
		notifyHostItem(3);
		navigationItem = itemData;
		// Cleared before anything else, so a failed bind still never shows stale gallery images.
		imageItems = null;

		// With a null view or item nothing is bound, but `navigationItem` has already been
		// replaced.
		if (viewGroup !=null && itemData != null){

			logoView = viewGroup.findViewById(R.id.logo);
			// The translated "card_icons" string is split on '|' into animation frames. The frame
			// duration comes from settings, defaulting to 10000.
			ArrayList<String> icons = JGTextManager.splitToStrings(JGTextManager.getInstance().translate("card_icons"),"\\|");
			ViewUtils.setDrawable(logoView , ViewUtils.createAnimation(getContext(),icons,SettingsManager.getInstance().getInt("logoDuration", 10000)));

			navigationId = itemData.getItemId();

			// The handle must be non-null, because the `PoiRecord` below takes its language filter
			// from it.
			cardHandle = host.guideFor(navigationId);

			//sets title bar data
			if (itemData.hasData()){
				// Reuses the banner text stored by an earlier bind instead of formatting again.
				ViewUtils.setText((TextView)viewGroup.findViewById(R.id.bannerTitle), itemData.getDataUrl());
				ViewUtils.setText((TextView)viewGroup.findViewById(R.id.bannerSubTitle), itemData.getDataPath());
			} else {
				RouteItem guideInfo = itemData.getGuideInfo();
				List<String> tags  =  getBannerTags(guideInfo);
				itemData.setDataUrl(formatText((TextView)viewGroup.findViewById(R.id.bannerTitle), tags));
				itemData.setDataPath(formatText((TextView)viewGroup.findViewById(R.id.bannerSubTitle), tags));
				// Released only after both banner lines have been formatted from it.
				guideInfo.releaseBase();
			}

			cardItem = new PoiRecord(getActivity(), itemData.getItemId(), itemData.getName(), cardHandle.getLanguageFilter());

			TextView text = (TextView)viewGroup.findViewById(R.id.descripTitle);
			if (text != null) {
				text.setText(cardItem.getTitle());
				text.setSelected(true);
			}

			// creates gps control
			if (cardItem.hasLocation()){
				currentLocation = cardItem.getLocation();
				

				distanceLabel = (TextView)viewGroup.findViewById(R.id.distanceLabel);
				
				geoLabel = (TextView)viewGroup.findViewById(R.id.geoLabel);
				ViewUtils.setText(geoLabel, cardItem.getCoordinatesText());
				
				// The GPS timer is created only when the location mode is positive and the card
				// has coordinates.
				if (itemData.getLocationMode() > 0 && currentLocation != null){
					// Falls back to "%s" when the string resource is missing, which shows the
					// distance value alone.
					distanceFormat = JGTextManager.getInstance().getStringByIdOr(R.string.view_05_card_gps_distance, "%s");
					gpsTimer = new GestureController(getContext());
					startGpsTimer();
				}

			}

			ImageView miniIcon = (ImageView)viewGroup.findViewById(R.id.imgIcon);
			if (miniIcon != null) miniIcon.setImageDrawable(cardItem.getIconDrawable());


			contentView = (ContentView)viewGroup.findViewById(R.id.contentView);
			if (contentView !=null) {

				// collects the font size buttons btnSize_0, btnSize_1, ... until one is missing
				fontSizeButtons = new ArrayList<>();
				ImageButton fontSizeBtn = (ImageButton) ViewUtils.findViewByIdName(viewGroup,"btnSize_0");
				int f =0;
				while (fontSizeBtn != null) {
					// Each button's layout tag is parsed as its percentage and stored under
					// `fontSizePercentage`. For example, a tag "120" stores 120, and the button is
					// selected when the content view is at 120. A non-numeric tag throws
					// `NumberFormatException`.
					fontSizeBtn.setTag(R.id.fontSizePercentage, Integer.parseInt(fontSizeBtn.getTag().toString()));
					fontSizeBtn.setSelected( (Integer) fontSizeBtn.getTag(R.id.fontSizePercentage) == contentView.getFontSizePercentage() );			
					fontSizeButtons.add(fontSizeBtn);
					setupButton(fontSizeBtn,View.VISIBLE, 3);
					f++;
					// Stops at the first missing name. With `btnSize_0` to `btnSize_2` present and
					// `btnSize_3` absent, three buttons are collected.
					fontSizeBtn = (ImageButton) ViewUtils.findViewByIdName(viewGroup,"btnSize_"+f);
				}

				// Gives the content view a path back to this fragment, which image taps use to
				// reach `selectImage`.
				contentView.setParentFragment(this);
				contentView.setCard(cardItem, itemData.isAudioOn());

			}

			// The pano button is hidden when the host shows multiple pages, even if a pano exists.
			setupButton(viewGroup.findViewById(R.id.panoBtnView),		cardItem.isPanoAvailable() && !host.hasMultiplePages()?View.VISIBLE:View.GONE, 0);
			setupButton(viewGroup.findViewById(R.id.videoBtnView),		cardItem.getVideoCount() > 0?View.VISIBLE:View.GONE, 2);
			setupButton(viewGroup.findViewById(R.id.routeToBtnView),	cardItem.usesLocation()?View.VISIBLE:View.GONE, 1);
		}
		return viewGroup;
	}

	public void openCardUrl(String url, int mode) {
		// Does nothing before the first bind. It passes along the banner text cached on the
		// navigation item.
		if (navigationItem != null) super.openItem(url, mode, navigationItem, navigationItem.getDataUrl(), navigationItem.getDataPath());
	}

	/**
	 * Opens the gallery at position 0 and logs the first image. An empty list opens nothing.
	 */
	public void setImageItems(ArrayList<ImageCard> images) {
		if (host != null && images.size() > 0) {
			// Converts the given list afresh rather than using the cached card images.
			host.openGallery(toImageItems(images), cardItem != null?cardItem.openDatabase():null, 0);
			LogManager.logWithData(77, String.valueOf(images.get(0).getId()));
		}
	}

	public void selectImage(int position) {
		if (host != null && cardItem != null) {
			// `position` must be a valid index into the card's images, or reading
			// `items[position]` below throws.
			host.openGallery(getImageItems(), cardItem.openDatabase(), position);
			ImageItem[] items = imageItems;
			LogManager.logWithData(69, items[position] != null? String.valueOf(items[position].getResourceId()):"null");
		}
	}

	@Override
	protected String getCategoryKey() {
		return  "CardFragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, since the fragment manager adds the returned view.
		View rootView = inflater.inflate(R.layout.fragment_jgview_05_card, container, false);
		bindCard(rootView, getNavigationItem());
		return rootView;
	}

	
	@Override
	public void onDestroyView() {
		// Listeners and gallery are cleared and the handle is released before the base class tears
		// down the view.
		if (gpsTimer != null) gpsTimer.clearListeners();
		if (contentView != null) contentView.clearGallery();
		cardItem = null;
		if (cardHandle != null) {
			host.releaseGuideItem(cardHandle);
			cardHandle = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		// Fades the logo in each time the fragment becomes visible, using 500 for both timing
		// arguments.
		ViewUtils.startAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500 );

		if (contentView != null) contentView.resumeMedia();
		if (gpsTimer !=null) gpsTimer.resume();
		super.onStart();
	}

	@Override
	public void onStop() {
		ViewUtils.stopAnimation(logoView);
		if (contentView != null) contentView.pauseMedia();
		if (gpsTimer!= null) gpsTimer.pause();
		super.onStop();	
	}


}
