/*
 * Drives a VideoPlayer activity under Robolectric through its controls: a snapshot saved as a
 * JPEG; recording refused on a removed or too-small card and then written as a 3gp with a 352 by
 * 288 track; PTZ buttons and gestures sent as PTZ lines with their operation IDs; fullscreen,
 * double tap and rotation toggling the controls; and the incoming-call broadcast shown as a
 * status. After each test the player held in the field is passed to TestCamera.back.
 */
package com.mibetro.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.mibetro.R;
import com.mibetro.media.StorageConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.tools.Path;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The player's controls: snapshot, recording, PTZ, layout and the incoming call. */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {
	private VideoPlayer player = null;

	@After
	public void stopPlayer() throws Exception {
		if (player != null) {
			TestCamera.back(player);
		}
	}

	/**
	 * Returns the most recently modified file with the suffix, with ties going to the later file
	 * in listing order; it returns null if listFiles gives null or nothing matches.
	 */
	private static File newest(String dir, String suffix) {
		File[] files = new File(dir).listFiles();
		File found = null;
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(suffix)
					&& (found == null || files[i].lastModified() >= found.lastModified())) {
				found = files[i];
			}
		}
		return found;
	}

	@Test
	public void snapshotIsAJpegOfTheCurrentFrame() throws Exception {
		// First checks that the button refuses with this message while no video plays.
		TestCamera.refusedWithoutVideo(R.id.snap, R.string.CAN_NOT_SNAP_PICTURE);

		player = TestCamera.playing(false);
		player.findViewById(R.id.snap).performClick();
		// Waits up to 3000 ms for the success status before reading the file.
		TestCamera.waitForStatus(player, R.string.STORAGESTATE_SNAP_SUCCESS, 3000);
		File snap = newest(StorageConfig.SNAP_DIR, ".jpg");
		FileInputStream in = new FileInputStream(snap);
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();
	}

	@Test
	public void recordsAPlayable3gpAndRefusesWhenItCanNot() throws Exception {
		TestCamera.refusedWithoutVideo(R.id.record, R.string.CAN_NOT_RECORD);

		player = TestCamera.playing(false);
		View record = player.findViewById(R.id.record);
		// A removed card must produce the unusable-card message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		record.performClick();
		TestCamera.waitForStatus(player, R.string.unuseful_sdcard, 500);
		// With 10L << 20 (10485760) passed to prepareDevice, the click must produce the
		// storage-full message and recording must stay off.
		PlayerHost.prepareDevice(10L << 20, false);
		record.performClick();
		TestCamera.waitForStatus(player, R.string.storage_is_full, 500);
		assertFalse(player.recording);

		// With 1L << 30 (1073741824), the click must start recording, and this is checked straight
		// away, without waiting.
		PlayerHost.prepareDevice(1L << 30, false);
		record.performClick();
		assertTrue(player.recording);
		// Lets 3000 ms pass through PlayerHost.run before the second click stops recording.
		PlayerHost.run(3000);
		record.performClick();
		TestCamera.waitForStatus(player, R.string.record_successfully, 500);
		IsoFile video = new IsoFile(newest(StorageConfig.RECORD_DIR, ".3gp").getPath());
		// Reads the track header under the movie box; its width and height are fixed-point values,
		// cast to int for the comparison.
		TrackHeaderBox track = (TrackHeaderBox) Path.getPath(video, "moov/trak/tkhd");
		assertEquals(352, (int) track.getWidth());
		assertEquals(288, (int) track.getHeight());
		video.close();
	}

	/**
	 * A one-finger event at (x, y) with downTime 0; eventTime carries the test's timing.
	 */
	private static MotionEvent touch(int action, long time, float x, float y) {
		return MotionEvent.obtain(0, time, action, x, y, 0);
	}

	/**
	 * Two fingers on y = 200, at 200 minus and plus spread, so spread 50 puts them 100 apart and
	 * spread 150 puts them 300 apart.
	 */
	private static MotionEvent pinch(int action, long time, float spread) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i].x = 200 + (i == 0 ? -spread : spread);
			at[i].y = 200;
		}
		// Pointer count 2 with these ids and coordinates; the remaining arguments are meta state,
		// buttons, x and y precision of 1, device, edge flags, source and flags.
		return MotionEvent.obtain(0, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void ptzButtonsAndGesturesReachTheCamera() throws Exception {
		// %d is the operation ID; the test counts events with ID 15 as releases.
		String ptz = "PTZ OpId=%d PUID=180101111000007 channel=2";
		PlayerHost.prepareDevice(1L << 30, false);
		TestCamera.camera();
		player = PlayerHost.open(TestCamera.UNREACHABLE);
		player.findViewById(R.id.openptz).performClick();
		int[] buttons = { R.id.up, R.id.down, R.id.left, R.id.right, R.id.zoomIn, R.id.zoomOut, R.id.near, R.id.far };
		// ops[i] is the ID expected for buttons[i]: up 1, down 2, left 3, right 4, zoom in 7, zoom
		// out 8, near 9, far 10.
		int[] ops = { 1, 2, 3, 4, 7, 8, 9, 10 };
		// Baseline count of releases, read with a second argument of 0; the checks after input
		// pass 100.
		int releases = TestCamera.events(String.format(ptz, 15), 0);
		for (int i = 0; i < buttons.length; i++) {
			View button = player.findViewById(buttons[i]);
			button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 5, 5));
			button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 5, 5));
			assertEquals(1, TestCamera.events(String.format(ptz, ops[i]), 100));
		}
		// The releases must have grown by at least one for each button pressed and lifted.
		assertTrue(TestCamera.events(String.format(ptz, 15), 0) >= releases + buttons.length);

		long t = SystemClock.uptimeMillis();
		// A swipe from x 300 to 60 over 20 ms. The left button already produced one op 3 event, so
		// a total of 2 expects the swipe to add exactly one.
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t, 300, 300));
		player.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 10, 200, 300));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, t + 20, 60, 300));
		assertEquals(2, TestCamera.events(String.format(ptz, 3), 100));

		// A pinch that spreads the fingers from 100 to 300 apart; op 7 reaching 2 expects one
		// zoom-in beyond the button's.
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t + 100, 200, 200));
		player.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, t + 110, 50));
		player.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, t + 130, 100));
		player.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, t + 150, 150));
		player.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, t + 170, 150));
		assertEquals(2, TestCamera.events(String.format(ptz, 7), 100));

		releases = TestCamera.events(String.format(ptz, 15), 0);
		// A still 50 ms tap must add exactly one release.
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t + 1000, 100, 100));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, t + 1050, 100, 100));
		assertEquals(releases + 1, TestCamera.events(String.format(ptz, 15), 100));
	}

	@Test
	public void fullscreenDoubleTapAndRotationHideAndShowTheControls() throws Exception {
		player = TestCamera.playing(false);
		// Fullscreen is expected to hide the controls and the status text and to request
		// landscape.
		player.findViewById(R.id.fullscreen).performClick();
		assertTrue(player.controlsHidden);
		assertEquals(View.GONE, player.findViewById(R.id.statustext).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

		long t = SystemClock.uptimeMillis();
		// Two taps at one spot, 150 ms apart, form a double tap that must bring the controls back.
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t, 100, 100));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, t + 50, 100, 100));
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t + 150, 100, 100));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, t + 200, 100, 100));
		assertFalse(player.controlsHidden);
		assertEquals(View.VISIBLE, player.findViewById(R.id.statustext).getVisibility());

		// onConfigurationChanged is called directly after each qualifier change: landscape must
		// hide the controls and portrait must show them.
		RuntimeEnvironment.setQualifiers("+land");
		player.onConfigurationChanged(player.getResources().getConfiguration());
		assertTrue(player.controlsHidden);
		RuntimeEnvironment.setQualifiers("+port");
		player.onConfigurationChanged(player.getResources().getConfiguration());
		assertFalse(player.controlsHidden);

		View panel = player.findViewById(R.id.controlLayout);
		// The PTZ button toggles the control panel between visible and invisible.
		player.findViewById(R.id.openptz).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		player.findViewById(R.id.openptz).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void incomingCallIsShown() throws Exception {
		PlayerHost.prepareDevice(1L << 30, false);
		player = PlayerHost.open(TestCamera.UNREACHABLE);
		// A broadcast carrying the ringing state; the test expects the incoming-call status within
		// 500 ms.
		player.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		TestCamera.waitForStatus(player, R.string.NOTIFY_INCOMING_DIALOG, 500);
	}
}
