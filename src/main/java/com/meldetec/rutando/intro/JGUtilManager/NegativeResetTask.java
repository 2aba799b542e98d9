/*
 * Posted by NegativeClickListener with a 4000 ms delay; it calls showNext on the listener's
 * JGMessageManager.
 */
package com.meldetec.rutando.intro.JGUtilManager;

class NegativeResetTask implements Runnable
{
	final NegativeClickListener owner;

	NegativeResetTask(NegativeClickListener clickListener)
	{
		owner = clickListener;
	}

	@Override
	public void run()
	{
		owner.owner.showNext();
	}
}
