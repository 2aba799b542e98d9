package com.meldetec.rutando.intro;

import com.meldetec.rutando.intro.Global.JGUrl;

/**
 * Task that opens a url in the main activity.
 *
 */
class OpenUrlTask implements Runnable {
    final JGMainActivity activity;
    final JGUrl url;
    
    /**
     * Prepares navigation to provided url
     * 
     * @param main MainActivity object to show
     * @param url Target url to manage
     */
    OpenUrlTask(JGMainActivity main, JGUrl url) {
        this.activity = main;
        this.url = url;
    }

	@Override
	public void run() {
		// The deep link is opened with no extra argument; this task can be posted to run later.
		activity.openUrl(url, null); 
	}
}
