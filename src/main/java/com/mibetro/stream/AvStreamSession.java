/*
 * Runs one UDP media session. For video, and for audio when enabled, a receiver fills a packet
 * queue that a FrameDecodeThread drains into the shared decoder, while a keep-alive sender works
 * from the local RTCP port. Calls must go configure, then start, which builds and binds the
 * sockets, then resume, which launches the threads. A bind failure in start leaves status at -1,
 * so resume tears down instead. A receiver or reader that stops calls onStop, which runs stop.
 */
package com.mibetro.stream;

import android.os.Handler;

import com.mibetro.listener.StopListener;

import java.util.LinkedList;

public class AvStreamSession implements StopListener {
	/**
	 * The status (0=OK; -1 on error).
	 */
	private int status = 0;
	/**
	 * The audio rtp port.
	 */
	private int audioRtpPort = 0;
	/**
	 * The audio rtcp port.
	 */
	private int audioRtcpPort = 0;
	/**
	 * Server ports: the RTP ones go to the receivers, the RTCP ones to the keep-alive senders.
	 */
	private int serverAudioRtpPort = 0;
	private int serverAudioRtcpPort = 0;
	private int videoRtpPort = 0;
	/**
	 * The video rtcp port.
	 */
	private int videoRtcpPort = 0;
	private int serverVideoRtpPort = 0;
	private int serverVideoRtcpPort = 0;

	private String host = null;
	/**
	 * The timeout.
	 */
	private int timeoutMs = 30000;
	/**
	 * Whether audio is received too.
	 */
	private boolean audioEnabled = false;

	/**
	 * The locks of the video and audio queues.
	 */
	private byte[] videoLock = null;
	private byte[] audioLock = null;

	/**
	 * The packet queues.
	 */
	private LinkedList videoQueue = null;
	private LinkedList audioQueue = null;

	private Handler handler = null;
	private MediaStreamDecoder decoder = null;
	private FrameDecodeThread videoReader = null;
	private FrameDecodeThread audioReader = null;

	private UdpStreamReceiver videoReceiver = null;
	private UdpStreamReceiver audioReceiver = null;

	private UdpKeepAlive videoSender = null;
	private UdpKeepAlive audioSender = null;
	private long totalBytes = 0;

	public AvStreamSession(MediaStreamDecoder decoder, Handler handler) {
		this.decoder = decoder;
		videoQueue = new LinkedList();
		audioQueue = new LinkedList();
		// One-element arrays serve only as monitors, and each receiver shares one with its reader,
		// so waits and notifies pair up per stream.
		videoLock = new byte[1];
		audioLock = new byte[1];
		this.handler = handler;
	}

	public void onStop() {
		stop();
	}

	public void configure(String host, int videoRtpPort, int videoRtcpPort,
			int serverVideoRtpPort, int serverVideoRtcpPort, int audioRtpPort,
			int audioRtcpPort, int serverAudioRtpPort, int serverAudioRtcpPort,
			boolean useAudio) {
		this.host = host;

		this.videoRtpPort = videoRtpPort;
		this.videoRtcpPort = videoRtcpPort;
		this.serverVideoRtcpPort = serverVideoRtcpPort;
		this.serverVideoRtpPort = serverVideoRtpPort;

		this.audioRtpPort = audioRtpPort;
		this.audioRtcpPort = audioRtcpPort;
		this.serverAudioRtcpPort = serverAudioRtcpPort;
		this.serverAudioRtpPort = serverAudioRtpPort;

		audioEnabled = useAudio;
	}

	/**
	 * @see UDP is a connectionless protocol, so create the video receive thread
	 *      directly .
	 * @see videoQueue is for storing received video frame data
	 * @see videoReader Video playback thread
	 * @see audioQueue Audio frame queue
	 * @see videoSender Send the request thread to obtain, or heartbeat thread.
	 */
	public void start() {
		videoReceiver = new UdpStreamReceiver(videoQueue, videoLock, host,
				serverVideoRtpPort, handler);
		videoReceiver.setCallback(this);
		// The reader gets a null second queue and hasAudio false, so it drains only the queue it
		// is given; the audio reader below reads audioQueue through the same single-queue path.
		videoReader = new FrameDecodeThread(decoder, videoQueue, null, videoLock, false);
		videoReader.setListener(this);
		if (audioEnabled) {
			audioReceiver = new UdpStreamReceiver(audioQueue, audioLock,
					host, serverAudioRtpPort, handler);
			audioReceiver.setCallback(this);
			audioReader = new FrameDecodeThread(decoder, audioQueue, null, audioLock, false);
			audioReader.setListener(this);
		}
		videoSender = new UdpKeepAlive(host, serverVideoRtcpPort);
		videoSender.setCallback(videoReceiver);
		// Each bind failure sets status to -1 and returns before any later socket is bound or any
		// packet sent.
		if (videoReceiver.bind(videoRtpPort, timeoutMs) == false) {
			status = -1;
			return;
		}

		if (audioEnabled) {
			if (audioReceiver.bind(audioRtpPort, timeoutMs) == false) {
				status = -1;
				return;
			}
			audioSender = new UdpKeepAlive(host, serverAudioRtcpPort);
			audioSender.setCallback(audioReceiver);
		}

		if (videoSender.bind(videoRtcpPort, timeoutMs) == false) {
			status = -1;
			return;
		}

		if (audioEnabled) {
			if (audioSender.bind(audioRtcpPort, timeoutMs) == false) {
				status = -1;
				return;
			}
		}
		// Hole punches and keep-alive senders start only once every bind has succeeded.
		videoReceiver.sendHolePunch();
		if (audioEnabled && audioReceiver != null) {
			audioReceiver.sendHolePunch();
		}
		videoSender.start();
		if (audioEnabled && audioSender != null) {
			audioSender.start();
		}
	}

	/**
	 * Resume.
	 */
	public void resume() {
		// Precondition: start has run; a nonzero status means a bind failed, so everything is torn
		// down rather than started.
		if (status != 0)
			stop();
		else {
			videoReader.start();
			videoReceiver.start();
			if (audioEnabled) {
				// Names must be set before start, because FrameDecodeThread.start reads the name
				// when it creates the thread.
				audioReceiver.setThreadName("AudioSocketThread");
				audioReceiver.start();
				audioReader.setThreadName("AudioDecodeThread");
				audioReader.start();
			}
		}
	}

	/**
	 * Each member is closed once and set to null, so a second call skips what the first already
	 * closed.
	 */
	public void stop() {
		if (null != videoSender) {
			videoSender.close();
			videoSender = null;
		}
		if (null != audioSender) {
			audioSender.close();
			audioSender = null;
		}

		if (null != audioReceiver) {
			// Byte counts from both receivers are added up, each read just before its receiver
			// closes.
			totalBytes += audioReceiver.getTotalBytes();
			audioReceiver.close();
			audioReceiver = null;
		}

		if (null != videoReceiver) {
			totalBytes += videoReceiver.getTotalBytes();
			videoReceiver.close();
			videoReceiver = null;
		}

		if (null != videoReader) {
			videoReader.stop();
			try {
				// The decode loop reads its stop flag only at the top of each pass; the audio
				// reader gets no such pause.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			videoReader = null;
		}

		if (null != audioReader) {
			audioReader.stop();
			audioReader = null;
		}
	}

	public long getTotalBytes() {
		return totalBytes;
	}
}
