/*
 * Streams 16-bit mono PCM into an AudioTrack that starts playing on construction. updateFrame and
 * release both lock the player, so once release has nulled the track, later frames are dropped
 * rather than written.
 */
package com.mibetro.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the camera's sound: 16-bit mono PCM, as MediaStreamDecoder posts it.
 */
public class AudioPlayer {
	private AudioTrack track = null;

	public AudioPlayer(int sampleRate) {
		int size = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The stream buffer is at least 3200 bytes (1600 samples), even when the platform minimum
		// is smaller.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(size, 3200), AudioTrack.MODE_STREAM);
		track.play();
	}

	public synchronized void updateFrame(byte[] pcm) {
		if (track != null) {
			track.write(pcm, 0, pcm.length);
		}
	}

	public synchronized void release() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}
}
