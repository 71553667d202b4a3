/*
 * Rebuilds AlarmException objects from a Parcel and makes typed arrays of them; the two overrides
 * just forward to the typed helpers.
 */
package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

class AlarmExceptionCreator implements Parcelable.Creator 
{
	public AlarmException createAlarmException(Parcel source)
	{
		return new AlarmException(source);
	}
	
	/**
	 * Entries start null until the Parcel reader fills them.
	 */
	public AlarmException[] newAlarmExceptionArray(int size)
	{
		return new AlarmException[size];
	}

	@Override
	public Object createFromParcel(Parcel source)
	{
		return createAlarmException(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return newAlarmExceptionArray(size);
	}
}
