/*
 * Carries a list of Camera, AlarmException or Recorder objects through a Parcel. The list is
 * prefixed by an int tag that tells the reader which creator to use, so the reading constructor
 * and writeToParcel must agree on that layout.
 */
package com.mibetro.entities.Parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mibetro.entities.AlarmException;
import com.mibetro.entities.Camera;
import com.mibetro.entities.Recorder;

import java.util.LinkedList;
import java.util.List;

public class CommonListParcel implements Parcelable {
	private List items;
	private int type;
	public static final Parcelable.Creator CREATOR = new CommonListParcelCreator();

	/**
	 * 构造函数type为1时 构造Camera对象；type为3时 构造AlarmException对象；type为7时 构造Recorder对象
	 */
	public CommonListParcel(Parcel source) {
		Log.d("MAIN", "listparcel in");
		type = source.readInt();
		// Any other tag leaves items null, so getItems then returns null.
		if (type == 1) {
			items = new LinkedList();
			source.readTypedList(items, Camera.CREATOR);
		} else if (type == 3) {
			items = new LinkedList();
			source.readTypedList(items, AlarmException.CREATOR);
		} else if (type == 7) {
			items = new LinkedList();
			source.readTypedList(items, Recorder.CREATOR);
		}

	}
	public Object getItems(){
		return items;
	}
	public int describeContents() {
		// 默认返回0
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		Log.d("MAIN", "writeToParcel in");
		// The tag is written first because the constructor reads it before the list.
		dest.writeInt(type);
		dest.writeTypedList(items);
	}

}
