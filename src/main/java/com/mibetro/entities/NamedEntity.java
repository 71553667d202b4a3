/*
 * Holds the four string fields shared by named entities and moves them into and out of a Parcel.
 */
package com.mibetro.entities;

import android.os.Parcel;

public class NamedEntity {
	protected String name = null; //名称
	protected String address = null; //ip
	protected String code = null; //编码
	protected String type = null; //类型
	
	public NamedEntity() {
	}

	/**
	 * Must read in the same order writeToParcel writes (name, address, code, type), or every field
	 * shifts into the wrong slot.
	 */
	protected NamedEntity(Parcel source) {
		name = source.readString();
		address = source.readString();
		code = source.readString();
		type = source.readString();
	}

	public String getName(){
		return name;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(code);
		dest.writeString(type);
	}
}
