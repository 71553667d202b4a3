/*
 * A NamedEntity that also carries a url string, written to the Parcel after NamedEntity's fields.
 */
package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Camera extends NamedEntity implements Parcelable {
	public static final Parcelable.Creator CREATOR = new CameraCreator();
	private String url = null; //rtsp地址

	public Camera() {
	}

	public Camera(Parcel source) {
		super(source);
		// The url is read after super so the read order matches writeToParcel, which writes it
		// last.
		url = source.readString();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(url);
	}
}
