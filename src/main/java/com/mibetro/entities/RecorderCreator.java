/*
 * Rebuilds Recorder objects from a Parcel and makes typed arrays of them; the overrides forward to
 * the typed helpers.
 */
package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

class RecorderCreator implements Parcelable.Creator 
{
	public Recorder createRecorder(Parcel source)
	{
		return new Recorder(source);
	}
	
	public Recorder[] newRecorderArray(int size)
	{
		return new Recorder[size];
	}

	/**
	 * Each call runs Recorder's Parcel constructor at the current read position.
	 */
	@Override
	public Object createFromParcel(Parcel source)
	{
		return createRecorder(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return newRecorderArray(size);
	}
}
