package com.meldetec.rutando.intro.Global;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds urls through the JGUrl parcel constructor. A parcelled JGUrlLink comes back as a plain
 * JGUrl.
 */
final class JGUrlCreator implements Parcelable.Creator<JGUrl>
{
	@Override
	public JGUrl createFromParcel(Parcel serialized)
	{
		return new JGUrl(serialized);
	}

	@Override
	public JGUrl[] newArray(int count)
	{
		return new JGUrl[count];
	}
}
