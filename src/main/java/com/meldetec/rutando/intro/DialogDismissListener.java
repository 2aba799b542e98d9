package com.meldetec.rutando.intro;

import android.content.DialogInterface;

/**
 * Dismisses the owner's dialog, whichever button was pressed.
 */
class DialogDismissListener implements DialogInterface.OnClickListener {
    final IntroActivity owner;

    DialogDismissListener(IntroActivity owner) {
        this.owner = owner;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
        owner.dismissDialog();
	}


}
