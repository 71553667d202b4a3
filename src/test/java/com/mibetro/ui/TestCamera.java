package com.mibetro.ui;


import android.os.Bundle;
import android.os.Parcelable;

import com.mibetro.R;

import camera.StandInCamera;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.fail;

/**
 * The stand-in camera on 127.0.0.1:8555, started once for all tests, and the
 * waits that let the player's main looper run.
 */
class TestCamera {
	static final String STREAM = "/service?PUID-ChannelNo=180101111000006-1&PlayMethod=0&StreamingType=1&A=zxvnms";
	/** A port where nothing listens: the camera can't be reached. */
	static final String UNREACHABLE = "rtsp://127.0.0.1:8599/service?PUID-ChannelNo=180101111000007-2&PlayMethod=0&StreamingType=1&A=zxvnms";
	/**
	 * The camera is started on first use and never stopped, so later tests reuse the same server.
	 */
	private static StandInCamera camera = null;

	/**
	 * This is synchronized so that two callers cannot both try to bind port 8555.
	 */
	static synchronized StandInCamera camera() throws IOException {
		if (camera == null) {
			// The clips path is relative to the working directory of the test run.
			camera = new StandInCamera("127.0.0.1", 8555, new File("stubs/camera/clips"));
			camera.start();
		}
		return camera;
	}

	static String url(String path) throws IOException {
		camera();
		return "rtsp://127.0.0.1:8555" + path;
	}

	/** Opens the player on the camera's stream and waits for its first rendered frame. */
	static VideoPlayer playing(boolean udp) throws Exception {
		PlayerHost.prepareDevice(1L << 30, udp);
		VideoPlayer player = PlayerHost.open(url(STREAM));
		waitForFrames(player, 1);
		return player;
	}

	static void waitForFrames(VideoPlayer player, int frames) throws InterruptedException {
		// This waits at most 300 runs of 50 ms, which is 15 s of looper time.
		for (int i = 0; i < 300; i++) {
			PlayerHost.run(50);
			if (player.glRenderer != null && player.glRenderer.frames >= frames) {
				return;
			}
		}
		fail("no video reached the renderer, status: " + status(player));
	}

	static String status(VideoPlayer player) {
		return player.rtspInfoView.getText().toString();
	}

	/** Runs the looper until the status line shows the text, or fails. */
	static void waitForStatus(VideoPlayer player, int text, long millis) throws InterruptedException {
		String expected = player.getString(text);
		// This runs the looper at most millis / 50 times. For example, 500 gives ten runs of 50
		// ms.
		for (long waited = 0; waited < millis; waited += 50) {
			PlayerHost.run(50);
			if (status(player).equals(expected)) {
				return;
			}
		}
		fail("status is '" + status(player) + "', not '" + expected + "'");
	}

	/** Counts the camera's events that start with the prefix, after the looper ran for the time. */
	static int events(String prefix, long millis) throws Exception {
		PlayerHost.run(millis);
		int count = 0;
		List events = camera().events;
		// The camera's threads append through log(), which locks this same list. Counting without
		// the lock could race those appends.
		synchronized (events) {
			for (int i = 0; i < events.size(); i++) {
				if (((String) events.get(i)).startsWith(prefix)) {
					count++;
				}
			}
		}
		return count;
	}

	/** Opens the player on a camera that can't be reached, waits for the failed connect, presses the button and waits for the refusal. */
	static void refusedWithoutVideo(int button, int text) throws Exception {
		PlayerHost.prepareDevice(1L << 30, false);
		VideoPlayer waiting = PlayerHost.open(UNREACHABLE);
		// Port 8599 has no listener, so the connect fails and the status shows the timeout.
		waitForStatus(waiting, R.string.CONNECT_TIMEOUT, 500);
		waiting.findViewById(button).performClick();
		waitForStatus(waiting, text, 500);
		back(waiting);
	}

	/** The extras another screen opens the player with. */
	static Bundle extras(int port, String puid, int channel, int pos, Parcelable cameras) {
		Bundle extras = new Bundle();
		extras.putString("valip", "127.0.0.1");
		extras.putInt("port", port);
		extras.putString("puid", puid);
		extras.putInt("channel", channel);
		extras.putInt("pos", pos);
		extras.putParcelable("RTSP_MANAGER", cameras);
		return extras;
	}

	static void back(VideoPlayer player) throws InterruptedException {
		// A player that is already finishing is skipped, so back is pressed at most once.
		if (!player.isFinishing()) {
			player.findViewById(R.id.back).performClick();
			PlayerHost.run(100);
		}
	}
}
