package com.mibetro.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.mibetro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the Android device that hosts the player: runs ui.VideoPlayer
 * under Robolectric with the URL in -Dplay.url (over UDP with -Dplay.udp=true),
 * prints the status line as it changes and what reached the renderer, and
 * presses back after -Dplay.seconds. It does the device's part and no more:
 * a mounted card with free space, the data sources of the two sounds, and a
 * media index that takes the player's snapshots and records.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHost {

	/** The device: a mounted card with the given free bytes, and the player's sounds. */
	public static void prepareDevice(long freeBytes, boolean udp) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getPath(), 1000000,
				(int) (freeBytes / 4096), (int) (freeBytes / 4096));
		int[] sounds = { R.raw.cameraclick, R.raw.videorecord };
		for (int i = 0; i < sounds.length; i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ RuntimeEnvironment.getApplication().getPackageName() + "/" + sounds[i]),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("uiState", 0).edit()
				.putBoolean("Network Con Type", udp).commit();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaIndex());
	}

	/** The device's media index, as it takes files from an app of the player's age: by path. */
	static class MediaIndex extends ContentProvider {
		private int rows = 0;

		public boolean onCreate() {
			return true;
		}

		public synchronized Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, ++rows);
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public static VideoPlayer open(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActivityController controller = Robolectric.buildActivity(VideoPlayer.class, intent);
		return (VideoPlayer) controller.setup().get();
	}

	/** Lets the main looper run the player's messages for the given time. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void play() throws Exception {
		prepareDevice(1L << 30, Boolean.getBoolean("play.udp"));
		VideoPlayer player = open(System.getProperty("play.url"));
		TextView status = (TextView) player.findViewById(R.id.rtspInfoShow);
		TextView camera = (TextView) player.findViewById(R.id.cameraInfoShow);
		String shown = null;
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("play.seconds", 15).intValue();
		while (System.currentTimeMillis() < end) {
			run(50);
			String now = "status: " + status.getText() + " | camera: " + camera.getText();
			if (!now.equals(shown)) {
				System.out.println(now);
				shown = now;
			}
		}
		if (player.glRenderer == null) {
			System.out.println("renderer: no video");
		} else {
			System.out.println("renderer: " + player.glRenderer.frames + " frames of "
					+ player.frameSource.getVideoWidth() + "x" + player.frameSource.getVideoHeight()
					+ ", last frame " + player.glRenderer.lastFrame.length + " bytes");
		}
		player.findViewById(R.id.back).performClick();
		run(200);
		System.out.println("back pressed, finishing: " + player.isFinishing());
	}
}
