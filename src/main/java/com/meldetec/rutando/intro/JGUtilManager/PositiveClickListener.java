/*
 * Handles the dialog's positive button: it clears the showing flag and, when both a callback and a
 * current message exist, reports the message as accepted with its data, clears it and schedules
 * showNext after 4000 ms.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener
{
	final JGMessageManager owner;
	
	PositiveClickListener(JGMessageManager msgMgr)
	{
		owner = msgMgr;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		owner.showing = 0;

		if(owner.callback != null && owner.currentMessage != null)
		{
			owner.callback.onMessageShown(true, owner.currentMessage.data);
			owner.currentMessage = null;
			owner.handler.postDelayed(new PositiveResetTask(this), 4000);
		}
	}
}
