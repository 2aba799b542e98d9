/*
 * Clears the showing flag and the current message without notifying any callback, then lets
 * JGMessageManager show the next message.
 */
package com.meldetec.rutando.intro.JGUtilManager;

class ResetMessageTask implements Runnable
{
	final JGMessageManager manager;

	ResetMessageTask(JGMessageManager jgMessageManager)
	{
		manager = jgMessageManager;
	}

	@Override
	public void run()
	{
		manager.showing = 0;
		manager.currentMessage = null;
		manager.showNext();
	}
}
