/*
 * Wraps one Camera for a Parcel. The Camera is written as a nested Parcelable and read back with
 * Camera's class loader, so the reading side must have that class available.
 */
package com.mibetro.entities.Parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.mibetro.entities.Camera;

/**
 * Carries one device (a camera) between screens.
 */
public class DeviceParcelable implements Parcelable {
	private Camera device;
	public static final Parcelable.Creator CREATOR = new DeviceParcelableCreator();

	public DeviceParcelable(Parcel source) {
		device = (Camera) source.readParcelable(Camera.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(device, flags);
	}
}
