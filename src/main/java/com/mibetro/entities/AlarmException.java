/*
 * A NamedEntity with no fields of its own, so its Parcel form is exactly NamedEntity's, plus a
 * CREATOR.
 */
package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmException extends NamedEntity implements Parcelable {
	public static final Parcelable.Creator CREATOR = new AlarmExceptionCreator();

	public AlarmException(Parcel source) {
		super(source);
	}
}
