/*
 * Keeps a heap budget 8 MiB below the runtime maximum and frees memory on request, first through
 * registered MemoryReclaimer objects and then through ProjectManager. reclaim asks the reclaimers
 * in registration order until the need is covered. recycleAll, which the decoders call after
 * OutOfMemoryError, makes every reclaimer recycle, trims ProjectManager and requests garbage
 * collection.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import android.util.Log;

import com.meldetec.rutando.jg.download.ProjectManager;

import java.util.ArrayList;

public class MemoryManager
{
	private ArrayList<MemoryReclaimer> reclaimables = new ArrayList<>();
	private long maxBudget;
	private long usedMemory;
	private long availableMemory;
	private byte[] reserve = null;
	private static MemoryManager instance;
	
	public static MemoryManager getInstance()
	{
		return instance;
	}
	
	public static void init()
	{
		// A second call replaces the instance, which drops the registered reclaimers.
		instance = new MemoryManager();
	}
	
	public MemoryManager()
	{
		maxBudget 		= Runtime.getRuntime().maxMemory() - 8 * 1024 * 1024;
	    usedMemory 		= Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	    // Snapshot taken at construction; getAvailableMemory and computeCacheSize keep using it.
	    availableMemory = maxBudget - usedMemory;
	}

	public int computeCacheSize(float percent, int max)
	{
		// Example: 40,000,000 bytes available at 0.1 gives 4,000,000, then capped by max.
		return Math.min((int) (availableMemory * percent), max);
	}
	
	public synchronized void reclaim(long amountNeeded)
	{
		// Adds a 10% margin: 1,000,000 becomes 1,100,000.
		amountNeeded = amountNeeded * 110 / 100;

		if(getFreeHeap() < amountNeeded)
		{
			for(MemoryReclaimer reclaimable : reclaimables)
			{
				// Each reclaimer reports what it freed, which lowers the remaining need passed to
				// the next one.
				amountNeeded -= reclaimable.releaseMemory(amountNeeded);

				if(amountNeeded <= 0)
					return;
			}

			ProjectManager.getInstance().trimCache(amountNeeded);
		}
	}
	
	public void register(MemoryReclaimer reclaimable)
	{
		reclaimables.add(reclaimable);
	}
	
	public synchronized long getFreeHeap()
	{
		// Budget minus the memory currently in use.
		return maxBudget - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
	}
	
	public void unregister(MemoryReclaimer reclaimable)
	{
		reclaimables.remove(reclaimable);
	}
	
	public interface MemoryReclaimer
	{
		long	releaseMemory(long amountNeeded);
		void	recycle();
	}

	public long getAvailableMemory()
	{
		return availableMemory;
	}

	public synchronized void recycleAll()
	{
		Log.d("MemoryManager", "recycle Objects ");

		for(MemoryReclaimer reclaimable : reclaimables)
			reclaimable.recycle();

		ProjectManager.getInstance().trimMemory();
		System.gc();
	}
}
