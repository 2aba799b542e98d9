/*
 * Web client for a content view's pages: finished loads update its load counter and font script,
 * and clicked links go to card selection or the parent fragment.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.intro.Global.JGUrl;

class ContentWebViewClient extends WebViewClient {


	final ContentView contentView;

	ContentWebViewClient(ContentView contentView) {
		super();
		this.contentView = contentView;
	}
	
	
	/**
	 * Counts down pending page loads without going below zero, then runs the page's menu script
	 * with the current font percentage.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		if (contentView.loadedWebViews>0) contentView.loadedWebViews--;
		view.loadUrl("javascript:calculateMenu(" + contentView.fontSizePercentage +")");
	}

	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String inUrl) {
		boolean result = false;    
		String lowUrl = inUrl.toLowerCase();

		if (lowUrl.startsWith("showimage://")) {
			// Text from index ContentView.DEFAULT_SIZE onward is lowercased and split on commas
			// into card names.
			contentView.selectCardsByName(JGTextManager.splitToStrings(inUrl.substring(ContentView.DEFAULT_SIZE).toLowerCase(),","));
			result = true;
		} else if (contentView.parentFragment == null || !contentView.parentFragment.openUrl(new JGUrl(inUrl))) {
			result = super.shouldOverrideUrlLoading(view, inUrl);
		}
		else result = true;
		return result;
	}
}
