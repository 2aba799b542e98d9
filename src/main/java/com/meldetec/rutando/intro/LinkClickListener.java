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
		switch (link.getAction())
		{
			// Actions 0 and 1 share one handler. Action 7 is dropped, and any other value goes to
			// filterLink.
			case 0:
			case 1:
				screen.openMainActivity(link.getData());
				break;
			case 2:
				screen.dialPhone(link.getPhoneNumber());
				break;
			case 7:
				// Ignored
				break;
			default:
				screen.filterLink(link);
				break;
		}
	}
}
