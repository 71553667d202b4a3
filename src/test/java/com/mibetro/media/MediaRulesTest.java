/*
 * Checks the rules the player builds on: RtspUrl's parsing of host, port, PUID and stream index,
 * and its refusals; H264SpsParser's frame size; StorageMonitor's mapping of card states to status
 * codes; and SnapshotTask's refusal on a full card. Each storage test sets the shadowed card state
 * before it constructs the object under test.
 */
package com.mibetro.media;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules beneath the player: the camera URL, the stream's size, the card's state. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

	/**
	 * Turns a hex string into bytes, two digits per byte: "c0" parses to 192, and the cast wraps
	 * it to -64. With an odd length the last digit is dropped.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void rtspUrlGivesHostPortPuidAndChannel() {
		// As the assertions read it, the part before the dash is the channel ID and the part after
		// it is the stream index, so 180101111000006-3 gives 180101111000006 and 3.
		RtspUrl url = new RtspUrl("rtsp://127.0.0.1:8020/service?PUID-ChannelNo=180101111000006-3&PlayMethod=0&A=zxvnms");
		assertEquals("127.0.0.1", url.getHost());
		assertEquals(8020, url.getPort());
		assertEquals("180101111000006", url.getChannelId());
		assertEquals(3, url.getStreamIndex());
		// With no port the default 554 is expected, and with no PUID-ChannelNo parameter the
		// stream index is expected to be 1.
		assertEquals(554, new RtspUrl("rtsp://127.0.0.1/service").getPort());
		assertEquals(1, new RtspUrl("rtsp://127.0.0.1/service").getStreamIndex());
		assertEquals("10.0.255.255", new RtspUrl("rtsp://10.0.255.255:554/service").getHost());
		// A URL with a port but no path still yields its port.
		assertEquals(8020, new RtspUrl("rtsp://127.0.0.1:8020").getPort());
	}

	@Test
	public void rtspUrlRejectsOtherSchemesShortUrlsAndBadAddresses() {
		// Each must throw IllegalArgumentException: a non-rtsp scheme, a URL with neither port nor
		// path, a hostname instead of a dotted address, and an octet above 255.
		String[] bad = { "http://127.0.0.1:8020/service", "rtsp://1.2.3.4", "rtsp://camera.local:554/service",
				"rtsp://127.0.0.256:554/service" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new RtspUrl(bad[i]);
				// Reached only if the constructor accepted the string; fail names that string.
				fail(bad[i]);
			} catch (IllegalArgumentException e) {
				// rejected
			}
		}
	}

	@Test
	public void spsGivesAKnownSizeAndFallsBackOnAnUnknownOne() {
		byte[] cif = hex("6742c00cd9016096c044000003000400000300503c50a920");
		// The parser is given the bytes after the first one, via offset 1 and length minus one.
		SpsInfo info = new H264SpsParser().parseResolution(cif, 1, cif.length - 1);
		assertEquals(352, info.getWidth());
		assertEquals(288, info.getHeight());
		// This one is expected to give 720 by 576, the fallback size the test's name refers to.
		byte[] small = hex("6742c00ad9028db011000003000100000300140f122648");
		info = new H264SpsParser().parseResolution(small, 1, small.length - 1);
		assertEquals(720, info.getWidth());
		assertEquals(576, info.getHeight());
		byte[] cropped = hex("6742c028da01e0089f95");
		info = new H264SpsParser().parseResolution(cropped, 1, cropped.length - 1);
		assertEquals(1920, info.getWidth());
		assertEquals(1080, info.getHeight());
	}

	@Test
	public void cardStatesBecomeStatusCodes() {
		String[] states = { Environment.MEDIA_REMOVED, Environment.MEDIA_SHARED, Environment.MEDIA_UNMOUNTED,
				Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_CHECKING };
		// codes[i] is the status expected for states[i]; the state is the assertion message, so a
		// failure names the state that broke.
		int[] codes = { 0x7013, 0x7007, 0x7012, 0x7006, 0x7011 };
		for (int i = 0; i < states.length; i++) {
			ShadowEnvironment.setExternalStorageState(states[i]);
			StorageMonitor monitor = new StorageMonitor();
			assertFalse(monitor.isMounted());
			assertEquals(states[i], codes[i], monitor.getStorageStatus());
		}
		// Unlike the five states above, the mounted state must count as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(new StorageMonitor().isMounted());
	}

	@Test
	public void snapshotOnAFullCardWritesNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers stats for the card's path with 100000 blocks and 100 free and available, a
		// card the test treats as full.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getPath(), 100000, 100, 100);
		File dir = new File(Environment.getExternalStorageDirectory(), "full");
		SnapshotTask task = new SnapshotTask(dir.getPath(),
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new Handler(Looper.getMainLooper()));
		// run is called on the test thread rather than posted, so its result is ready as soon as
		// it returns.
		task.run();
		// 0x7001 is the status expected, and the target directory must not have been created.
		assertEquals(0x7001, task.getStorageStatus());
		assertFalse(dir.exists());
	}
}
