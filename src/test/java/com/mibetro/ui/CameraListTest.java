/*
 * Checks that CommonListParcel carries typed lists through a Parcel, and that VideoPlayer takes
 * its camera name from such a list. Lists are written by hand in a fixed layout, read with the
 * CREATOR, written back and read again.
 */
package com.mibetro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.mibetro.entities.AlarmException;
import com.mibetro.entities.Camera;
import com.mibetro.entities.Recorder;
import com.mibetro.entities.Parcelable.CommonListParcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Camera, alarm and recorder lists travel in a CommonListParcel. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

	/** A list of the given type as another screen writes it: type, then the typed list. */
	static CommonListParcel list(int type, String[] names) {
		// Layout: list type, count, then for each item a 1, the name, a host, a code and a type
		// string, plus an RTSP URL only for type 1.
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(type);
		parcel.writeInt(names.length);
		for (int i = 0; i < names.length; i++) {
			parcel.writeInt(1);
			parcel.writeString(names[i]);
			parcel.writeString("127.0.0.1");
			parcel.writeString("code" + i);
			parcel.writeString("type" + type);
			if (type == 1) {
				parcel.writeString("rtsp://127.0.0.1:8555/service");
			}
		}
		// Rewinds before reading; otherwise createFromParcel would start at the end of the data.
		parcel.setDataPosition(0);
		return (CommonListParcel) CommonListParcel.CREATOR.createFromParcel(parcel);
	}

	private static List roundTrip(CommonListParcel clp) {
		Parcel parcel = Parcel.obtain();
		clp.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Reads back what writeToParcel wrote, so the write and read layouts must match.
		return (List) ((CommonListParcel) CommonListParcel.CREATOR.createFromParcel(parcel)).getItems();
	}

	@Test
	public void listsOfEachTypeSurviveAParcel() {
		// Indexed by type code: 1 is Camera, 3 AlarmException and 7 Recorder; the other slots stay
		// null and are never read.
		Class[] classes = { null, Camera.class, null, AlarmException.class, null, null, null, Recorder.class };
		int[] types = { 1, 3, 7 };
		for (int t = 0; t < types.length; t++) {
			List items = roundTrip(list(types[t], new String[] { "first", "second" }));
			assertEquals(2, items.size());
			// Checks the second item, so a wrong count or a layout shift that misplaces items
			// shows up.
			assertTrue(classes[types[t]].isInstance(items.get(1)));
			assertEquals("second", ((com.mibetro.entities.NamedEntity) items.get(1)).getName());
		}
	}

	@Test
	public void playerNamesTheRecorderAtPos() {
		PlayerHost.prepareDevice(1L << 30, false);
		// The name the test expects is the list's third entry, index 2.
		Bundle extras = TestCamera.extras(8599, "180101111000007", 2, 2,
				list(7, new String[] { "A", "B", "Yard recorder" }));
		// setup drives the activity through its creation lifecycle with these extras.
		VideoPlayer player = (VideoPlayer) Robolectric.buildActivity(VideoPlayer.class,
				new Intent().putExtras(extras)).setup().get();
		assertEquals("Yard recorder", player.cameraName);
	}
}
