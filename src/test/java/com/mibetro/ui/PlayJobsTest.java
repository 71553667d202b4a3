package com.mibetro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.mibetro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Playing a camera's stream: TCP, UDP, sound, bitrate, pause, first frame, errors and back. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
	private VideoPlayer player = null;

	/**
	 * Presses back so no player keeps its connection into the next test; TestCamera.back does
	 * nothing to a player that is already finishing, as after backStopsEverythingAndCloses.
	 */
	@After
	public void stopPlayer() throws Exception {
		if (player != null) {
			TestCamera.back(player);
		}
	}

	@Test
	public void playsOverTcpWithTheCameraNamedAtPos() throws Exception {
		// 1 GiB of free card space and TCP transport (udp false).
		PlayerHost.prepareDevice(1L << 30, false);
		// Started here because this test opens the player by extras and never goes through
		// TestCamera.url, which would start the camera.
		TestCamera.camera();
		// pos 1 picks the second name of the list, "Gate", which the last assertion expects.
		Bundle extras = TestCamera.extras(8555, "180101111000006", 1, 1,
				CameraListTest.list(1, new String[] { "Lobby", "Gate" }));
		ActivityController controller = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtras(extras));
		// Only created at this point, so the watcher is attached before the player starts
		// connecting and sees every status text.
		player = (VideoPlayer) controller.create().get();
		final List seen = new ArrayList();
		// Every status text is kept, because the final text alone can't show the order of the
		// connection steps.
		player.rtspInfoView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				seen.add(s.toString());
			}
		});
		controller.start().resume().visible();
		PlayerHost.run(3000);
		int connecting = seen.indexOf(player.getString(R.string.ZTENV_RECEIVING_NET_DATA));
		int described = seen.indexOf(player.getString(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_SUCCESS_INFO));
		int started = seen.indexOf(player.getString(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO));
		// indexOf gives the first occurrence, or -1 when a text never appeared. Seen as
		// [receiving, describe ok, play ok], the indices are 0 < 1 < 2 and pass; a missing
		// describe text gives -1 and fails the order check.
		assertTrue(seen.toString(), 0 <= connecting && connecting < described && described < started);

		TestCamera.waitForFrames(player, 5);
		assertEquals(View.GONE, player.loadingProgress.getVisibility());
		assertEquals(352, player.frameSource.getVideoWidth());
		assertEquals(288, player.frameSource.getVideoHeight());
		// An I420-sized buffer whose rows are 32 bytes wider than the picture: (352 + 32) * 288 *
		// 3 / 2 = 165888 bytes.
		assertEquals((352 + 32) * 288 * 3 / 2, player.glRenderer.lastFrame.length);
		// The camera name is checked only after another 3 s of looper time.
		PlayerHost.run(3000);
		assertEquals("Gate", player.cameraInfoView.getText().toString());
	}

	@Test
	public void playsOverUdpWithHolePunchAndKeepAlive() throws Exception {
		// Taken before playing, because the shared camera's log already holds events from earlier
		// tests.
		int punches = TestCamera.events("punch", 0);
		int keepAlives = TestCamera.events("keepalive", 0);
		player = TestCamera.playing(true);
		TestCamera.waitForFrames(player, 5);
		assertEquals(352, player.frameSource.getVideoWidth());
		// The camera logs "punch" for packets on its even (RTP) socket and "keepalive" for packets
		// on its odd one, so both counts must grow over UDP.
		assertTrue(TestCamera.events("punch", 0) > punches);
		assertTrue(TestCamera.events("keepalive", 0) > keepAlives);
	}

	@Test
	public void playsTheCamerasSound() throws Exception {
		// [0] counts all PCM bytes written, [1] keeps the largest absolute sample seen.
		final int[] loudest = new int[2];
		ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				loudest[0] += data.length;
				for (int i = 0; i + 1 < data.length; i += 2) {
					// Little-endian 16-bit samples: the low byte is masked, the high byte keeps
					// its sign. Bytes 0x18, 0xFC give 0xFC18, the short -1000, so 1000.
					loudest[1] = Math.max(loudest[1], Math.abs((short) ((data[i] & 0xFF) | data[i + 1] << 8)));
				}
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			player = TestCamera.playing(false);
			PlayerHost.run(1000);
		} finally {
			// The listener is registered statically, so it is removed even when opening fails, or
			// it would keep counting in later tests.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		assertNotNull(player.audioPlayer);
		// 320 bytes is one 20 ms frame of 8 kHz 16-bit mono, so at least 20 frames (6400 bytes)
		// must arrive within the second.
		assertTrue("pcm bytes " + loudest[0], loudest[0] >= 320 * 20);
		assertTrue("loudest sample " + loudest[1], loudest[1] > 1000);
	}

	@Test
	public void showsBitrateAndLossEveryThreeSeconds() throws Exception {
		player = TestCamera.playing(false);
		PlayerHost.run(3500);
		// A leading space, a nonzero kbps figure, a comma and a percentage, e.g. " 96kbps,0%".
		assertTrue(TestCamera.status(player), TestCamera.status(player).matches(" [1-9]\\d*kbps,\\d+%"));
	}

	@Test
	public void pausesAndPlaysAgainButNotWithinFiveSeconds() throws Exception {
		// Taken before opening, so the 5 s lock on the pause button is measured from the start of
		// playback at the latest.
		long opened = System.currentTimeMillis();
		player = TestCamera.playing(false);
		// Pressed within 5 s of opening: the player must refuse with CLICK_BUTTON_LATER and keep
		// playing.
		player.pauseButton.performClick();
		TestCamera.waitForStatus(player, R.string.CLICK_BUTTON_LATER, 500);
		assertTrue(player.playing);

		// Runs to 5.2 s after opening; if that time has already passed, run gets a negative time
		// and only idles the looper once.
		PlayerHost.run(5200 - (System.currentTimeMillis() - opened));
		int teardowns = TestCamera.events("TEARDOWN", 0);
		player.pauseButton.performClick();
		TestCamera.waitForStatus(player, R.string.PAUSE_SUCCESS_REQUEST_VIDEO_AGAIN, 1000);
		assertFalse(player.playing);
		// events runs the looper 500 ms first, giving the TEARDOWN time to reach the camera;
		// exactly one more is expected.
		assertEquals(teardowns + 1, TestCamera.events("TEARDOWN", 500));

		// Another 5.2 s, so the press that resumes isn't refused as too early.
		PlayerHost.run(5200);
		int plays = TestCamera.events("PLAY", 0);
		int frames = player.glRenderer.frames;
		player.pauseButton.performClick();
		assertTrue(player.playing);
		TestCamera.waitForFrames(player, frames + 5);
		// Resuming sends one PLAY and brings at least five new frames to the renderer.
		assertEquals(plays + 1, TestCamera.events("PLAY", 0));
	}

	@Test
	public void broadcastsTheFirstFrame() throws Exception {
		final Intent[] received = new Intent[1];
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received[0] = intent;
			}
		}, new IntentFilter("com.mibetro.videoplayer.firstframe"));
		player = TestCamera.playing(false);
		PlayerHost.run(500);
		assertNotNull(received[0]);
		assertEquals(352, received[0].getIntExtra("width", 0));
		assertEquals(288, received[0].getIntExtra("height", 0));
		byte[] rgba = received[0].getByteArrayExtra("firstFrame");
		// RGBA: 352 * 288 * 4 = 405504 bytes.
		assertEquals(352 * 288 * 4, rgba.length);
		int lit = 0;
		for (int i = 0; i < rgba.length; i += 4) {
			// A pixel counts as lit when R + G + B exceeds 200; alpha, the fourth byte, is
			// skipped.
			lit += (rgba[i] & 0xFF) + (rgba[i + 1] & 0xFF) + (rgba[i + 2] & 0xFF) > 200 ? 1 : 0;
		}
		// More than a quarter of the pixels, 25344, must be lit, so an all-black frame fails.
		assertTrue("lit pixels " + lit, lit > 352 * 288 / 4);
	}

	@Test
	public void badUrlIsReported() throws Exception {
		PlayerHost.prepareDevice(1L << 30, false);
		// Not an rtsp URL: the player must report a URL error within 500 ms.
		player = PlayerHost.open("http://127.0.0.1/service");
		TestCamera.waitForStatus(player, R.string.ZTENV_ERROR_RTSP_URL, 500);
	}

	@Test
	public void refusedStreamIsReported() throws Exception {
		PlayerHost.prepareDevice(1L << 30, false);
		// The camera answers DESCRIBE on any path but /service with 404, which the player must
		// report as a DESCRIBE response error.
		player = PlayerHost.open(TestCamera.url("/other?PUID-ChannelNo=1-1&A=zxvnms"));
		TestCamera.waitForStatus(player, R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE, 3000);
		assertFalse(player.playing);
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		// Accepts the TCP connection but never reads or answers, so the player connects and then
		// only its own timeout can end the wait, for up to 35 s.
		ServerSocket silent = new ServerSocket(8556, 1, java.net.InetAddress.getByName("127.0.0.1"));
		try {
			PlayerHost.prepareDevice(1L << 30, false);
			player = PlayerHost.open("rtsp://127.0.0.1:8556/service?PUID-ChannelNo=1-1&A=zxvnms");
			TestCamera.waitForStatus(player, R.string.ZTENV_ERROR_TIMEOUT, 35000);
			assertFalse(player.playing);
		} finally {
			// Closed in finally so port 8556 is free again whatever the outcome.
			silent.close();
		}
	}

	@Test
	public void unreachableCameraLeavesTheScreenUsable() throws Exception {
		PlayerHost.prepareDevice(1L << 30, false);
		// Nothing listens on port 8599, so the connection itself fails.
		player = PlayerHost.open(TestCamera.UNREACHABLE);
		PlayerHost.run(1000);
		// No video arrived, so no renderer was created.
		assertEquals(null, player.glRenderer);
		assertEquals(player.getString(R.string.CONNECT_TIMEOUT), TestCamera.status(player));
		// The PTZ button must still open the control panel after the failed connect.
		player.findViewById(R.id.openptz).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.controlLayout).getVisibility());
	}

	@Test
	public void backStopsEverythingAndCloses() throws Exception {
		player = TestCamera.playing(false);
		int teardowns = TestCamera.events("TEARDOWN", 0);
		TestCamera.back(player);
		assertTrue(player.isFinishing());
		assertFalse(player.playing);
		assertEquals(teardowns + 1, TestCamera.events("TEARDOWN", 500));
		// Taken after the TEARDOWN was seen; one more second of looper time must add no frame to
		// the renderer.
		int frames = player.glRenderer.frames;
		PlayerHost.run(1000);
		assertEquals(frames, player.glRenderer.frames);
	}
}
