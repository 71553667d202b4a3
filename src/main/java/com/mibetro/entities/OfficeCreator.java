/*
 * Rebuilds Office objects from a Parcel and makes typed arrays of them; the overrides forward to
 * the typed helpers.
 */
package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

class OfficeCreator implements Parcelable.Creator 
{
	public Office createOffice(Parcel source)
	{
		return new Office(source);
	}
	
	public Office[] newOfficeArray(int size)
	{
		return new Office[size];
	}

	/**
	 * Each call runs Office's Parcel constructor at the current read position.
	 */
	@Override
	public Object createFromParcel(Parcel source)
	{
		return createOffice(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return newOfficeArray(size);
	}
}
