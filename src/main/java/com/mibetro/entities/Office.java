/*
 * A NamedEntity with no fields of its own, so its Parcel form is NamedEntity's, plus a CREATOR.
 */
package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Office extends NamedEntity implements Parcelable {
	public static final Parcelable.Creator CREATOR = new OfficeCreator();

	public Office(Parcel source) {
		super(source);
	}
}
