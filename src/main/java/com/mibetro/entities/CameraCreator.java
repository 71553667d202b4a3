/*
 * Rebuilds Camera objects from a Parcel and makes typed arrays of them; the overrides forward to
 * the typed helpers.
 */
package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

class CameraCreator implements Parcelable.Creator 
{
	public Camera createCamera(Parcel source)
	{
		return new Camera(source);
	}
	
	public Camera[] newCameraArray(int size)
	{
		return new Camera[size];
	}

	/**
	 * Each call runs Camera's Parcel constructor at the current read position.
	 */
	@Override
	public Object createFromParcel(Parcel source)
	{
		return createCamera(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return newCameraArray(size);
	}
}
