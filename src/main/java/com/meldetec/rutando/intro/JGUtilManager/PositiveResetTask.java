/*
 * Posted by PositiveClickListener with a 4000 ms delay; it calls showNext on the listener's
 * JGMessageManager.
 */
package com.meldetec.rutando.intro.JGUtilManager;

class PositiveResetTask implements Runnable
{
	final PositiveClickListener owner;

	PositiveResetTask(PositiveClickListener clickListener)
	{
		owner = clickListener;
	}

	@Override
	public void run()
	{
		owner.owner.showNext();
	}
}
