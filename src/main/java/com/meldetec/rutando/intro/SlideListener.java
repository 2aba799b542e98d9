/*
 * Forwards each background news change to the intro screen, passing the item's link and both
 * button values to setBackgroundLink.
 */
package com.meldetec.rutando.intro;

import com.meldetec.rutando.jg.news.BackgroundNews;
import com.meldetec.rutando.jg.news.NewsCallback;

class SlideListener implements NewsCallback {

	final IntroActivity screen;

	SlideListener(IntroActivity screen) {
		this.screen = screen;
	}

	@Override
	public void onNewsChanged(BackgroundNews news) {
		screen.setBackgroundLink(
				news.getLink(),
				news.getButtonOff(),
				news.getButtonOn());
	}
}
