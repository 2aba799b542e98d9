package com.meldetec.rutando.jg.download.info;

/**
 * Orders entries by ascending priority, with locked before unlocked at equal priority.
 * SubscriptionList.sameEntries depends on these runs.
 */
class SubscriptionComparator implements java.util.Comparator<SubscriptionList.SubscriptionEntry> {

	final SubscriptionList owner;

	SubscriptionComparator( SubscriptionList owner )
	{
		this.owner = owner;
	}

	@Override
	public int compare(SubscriptionList.SubscriptionEntry entry1, SubscriptionList.SubscriptionEntry entry2) {
		//Sort by ascending priority, then locked entries first
		if (entry1.priority != entry2.priority)
			return entry1.priority - entry2.priority;
		else /*Both have the same priority*/ {
			if(entry1.locked == entry2.locked) return 0;
			if(entry1.locked)
				return -1;
			else
				return 1;
		}
	}
}
