package com.meldetec.rutando.intro;

import android.content.DialogInterface;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final IntroActivity owner;

    ConfirmClickListener(IntroActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // busy is set before cancelling, so a later range-5 notification shows the bottom area
        // instead of progress. currentGuide must be non-null here.
        owner.busy = true;
        owner.cancelGuide();
        LogManager.logWithData(70, String.valueOf(owner.currentGuide.getDownloadCode()));
    }
}
