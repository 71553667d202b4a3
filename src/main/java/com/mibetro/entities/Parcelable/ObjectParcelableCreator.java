/*
 * Rebuilds ObjectParcelable objects from a Parcel and makes typed arrays of them; createFromParcel
 * and newArray forward to the typed helpers.
 */
package com.mibetro.entities.Parcelable;

import android.os.Parcel;
import android.os.Parcelable;

class ObjectParcelableCreator implements Parcelable.Creator
{
	public ObjectParcelable createObjectParcelable(Parcel source)
	{
		return new ObjectParcelable(source);
	}
	
	/**
	 * Entries start null until the Parcel reader fills them.
	 */
	public ObjectParcelable[] newObjectParcelableArray(int size)
	{
		return new ObjectParcelable[size];
	}

	@Override
	public Object createFromParcel(Parcel source)
	{
		return createObjectParcelable(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return newObjectParcelableArray(size);
	}
}
