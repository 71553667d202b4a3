/*
 * Rebuilds DeviceParcelable objects from a Parcel and makes typed arrays of them; createFromParcel
 * and newArray forward to the typed helpers.
 */
package com.mibetro.entities.Parcelable;

import android.os.Parcel;
import android.os.Parcelable;

class DeviceParcelableCreator implements Parcelable.Creator
{
	public DeviceParcelable createDeviceParcelable(Parcel source)
	{
		return new DeviceParcelable(source);
	}
	
	/**
	 * Entries start null until the Parcel reader fills them.
	 */
	public DeviceParcelable[] newDeviceParcelableArray(int size)
	{
		return new DeviceParcelable[size];
	}

	@Override
	public Object createFromParcel(Parcel source)
	{
		return createDeviceParcelable(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return newDeviceParcelableArray(size);
	}
}
