package com.meldetec.rutando.intro;

import android.content.DialogInterface;

/**
 * Positive answer of the close-app question: closes the owner screen.
 */
class DialogDismissListener implements DialogInterface.OnClickListener {
    final IntroActivity owner;

    DialogDismissListener(IntroActivity owner) {
        this.owner = owner;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
        owner.finish();
	}


}
