/*
 * A NamedEntity with no fields of its own, so its Parcel form is NamedEntity's, plus a CREATOR.
 */
package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Recorder extends NamedEntity implements Parcelable {
	public static final Parcelable.Creator CREATOR = new RecorderCreator();

	public Recorder(Parcel source) {
		super(source);
	}
}
