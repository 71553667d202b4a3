/*
 * Drives one playback. open runs the RTSP handshake through RtspClient and passes the negotiated
 * payload types to the decoder. startAudio and startMedia then read codec, sample rate, ports and
 * transport from that client, so open must come first. stop unwinds everything in a fixed order.
 */
package com.mibetro.stream;

import android.content.Context;
import android.os.Handler;

import com.mibetro.audio.AudioPlayer;

import java.io.IOException;

/**
 * One play of a stream: the RTSP session, then its video and audio over
 * TCP-interleaved (VideoSession) or UDP (AvStreamSession).
 */
public class MediaSession {
	/**
	 * Mode 0 picks AvStreamSession over UDP in startMedia; any other mode picks VideoSession on
	 * the RTSP client's transport.
	 */
	private static int MODE_UDP = 0;
	private int mode = MODE_UDP;
	private String url = null;
	private MediaStreamDecoder decoder = null;
	private Handler handler = null;
	private Context context = null;

	private RtspClient client = null;
	private AudioPlayer audioPlayer = null;
	private VideoSession videoSession = null;
	private AvStreamSession avSession = null;

	public MediaSession(int mode, String url, MediaStreamDecoder decoder,
			Handler handler, Context context) {
		this.mode = mode;
		this.url = url;
		this.decoder = decoder;
		this.handler = handler;
		this.context = context;
	}

	/**
	 * Runs OPTIONS, DESCRIBE, SETUP and PLAY; the status goes to the handler.
	 */
	public void open() throws IOException {
		client = new RtspClient(url, mode, handler);
		if (!client.startSession()) {
			// The client stays assigned after a failed handshake, so stop can still send a
			// teardown and close its transport.
			throw new IOException("rtsp session failed, error " + client.getErrorCode());
		}
		// The decoder gets the negotiated payload types before startMedia creates anything that
		// feeds it packets.
		decoder.setVideoPayloadType(client.getVideoPayloadType());
		decoder.setAudioPayloadType(client.getAudioPayloadType());
	}

	private boolean hasAudio() {
		// Only an AMR codec counts as audio. Any other codec, or null, means there is no
		// AudioPlayer and the media sessions are told there is no audio.
		return "AMR".equals(client.getAudioCodec());
	}

	public void startAudio() {
		if (hasAudio()) {
			audioPlayer = new AudioPlayer(client.getAudioSampleRate());
		}
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	public void startMedia() {
		if (mode == MODE_UDP) {
			avSession = new AvStreamSession(decoder, handler);
			// the receivers punch to the server's rtp ports, the keep-alives go to its rtcp ports
			avSession.configure(client.getServerHost(),
					client.getVideoRtpPort(), client.getVideoRtcpPort(),
					client.getServerVideoRtpPort(), client.getServerVideoRtcpPort(),
					client.getAudioRtpPort(), client.getAudioRtcpPort(),
					client.getServerAudioRtpPort(), client.getServerAudioRtcpPort(),
					hasAudio());
			avSession.start();
			avSession.resume();
		} else {
			videoSession = new VideoSession(client.transport, decoder, handler);
			videoSession.configure("video", client.getServerHost(),
					client.getServerPort(), hasAudio());
			videoSession.startThreads();
			videoSession.resume();
		}
	}

	public void stop() {
		if (client != null) {
			// TEARDOWN goes out while the transport is still open; the transport is closed only
			// after both sessions and the audio player have stopped.
			client.sendTeardown();
		}
		if (videoSession != null) {
			videoSession.stop();
			videoSession = null;
		}
		if (avSession != null) {
			avSession.stop();
			avSession = null;
		}
		// Each member is nulled after it stops, so a second stop call finds nothing left to do.
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		if (client != null) {
			client.closeTransport();
			client = null;
		}
	}
}
