/*
 * Parcelable.Creator for CommonListParcel. The untyped createFromParcel and newArray delegate to
 * typed helpers, which build one instance from the Parcel or an empty array of the requested size.
 */
package com.mibetro.entities.Parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

class CommonListParcelCreator implements Parcelable.Creator {
	public CommonListParcel createCommonListParcel(Parcel source) {
		// Logs every unparcelling under the MAIN tag.
		Log.d("MAIN", "createFromParcel");
		return new CommonListParcel(source);
	}

	public CommonListParcel[] newCommonListParcelArray(int size) {
		return new CommonListParcel[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return createCommonListParcel(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newCommonListParcelArray(size);
	}
}
