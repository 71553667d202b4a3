/*
 * Wraps one value written with Parcel.writeValue and read back with readValue, so it can hold any
 * type those methods accept. This class's loader restores Parcelable or Serializable values.
 */
package com.mibetro.entities.Parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries one value that a Parcel can write between screens.
 */
public class ObjectParcelable implements Parcelable {
	private Object object;
	public static final Parcelable.Creator CREATOR = new ObjectParcelableCreator();

	public ObjectParcelable(Parcel source) {
		object = source.readValue(ObjectParcelable.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(object);
	}
}
