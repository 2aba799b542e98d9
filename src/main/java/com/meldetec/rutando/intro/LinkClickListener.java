package com.meldetec.rutando.intro;

import com.meldetec.rutando.intro.Global.JGUrlLink;
import com.meldetec.rutando.intro.JGView_Intro.OnLinkClickListener;

class LinkClickListener implements OnLinkClickListener {

	final IntroActivity screen;

	LinkClickListener(IntroActivity screen) {
		this.screen = screen;
	}

	@Override
	public void onLinkClick(JGUrlLink link) {
		switch (link.getType())
		{
			// Web links (0 unknown scheme, 1 http) open outside the app and phone links (2) in the
			// dialer. Images (7) are ignored; any other content link opens the main activity.
			case 0:
			case 1:
				screen.openUri(link.getUri());
				break;
			case 2:
				screen.dialPhone(link.getHostAndPath());
				break;
			case 7:
				// Ignored
				break;
			default:
				screen.openMainActivity(screen.filterLink(link));
				break;
		}
	}
}
