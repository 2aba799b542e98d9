/*
 * Parcelable creator for JGMessageManager.Message: it rebuilds a message through its Parcel
 * constructor and makes typed arrays of the given length.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageCreator implements Parcelable.Creator<JGMessageManager.Message>
{
	@Override
	public JGMessageManager.Message createFromParcel(Parcel serialized)
	{
		return new JGMessageManager.Message(serialized);
	}
	
	@Override
	public JGMessageManager.Message[] newArray(int count)
	{
		return new JGMessageManager.Message[count];
	}
}
