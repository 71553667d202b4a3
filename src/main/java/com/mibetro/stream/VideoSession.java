/*
 * Runs one TCP media session: a TcpStreamReceiver on the given transport fills the video and audio
 * queues, and a single FrameDecodeThread drains them under one shared lock, alternating between
 * them when audio is enabled. startThreads connects a HeartbeatSender to the configured host and
 * port; if that fails, status becomes -1 and resume tears down instead of starting threads. Calls
 * go configure, startThreads, resume, and the decode thread calls onStop when its loop ends.
 */
package com.mibetro.stream;

import android.os.Handler;
import android.util.Log;

import com.mibetro.listener.StopListener;

import java.util.LinkedList;

public class VideoSession implements StopListener {
	private int status = 0;
	private String serverHost = null;
	private int serverPort = 0;
	private String label = null;
	private int timeoutMs = 30000;
	private boolean audioEnabled = false;
	/**
	 * One lock for both queues, since the single decode thread waits on it for either one.
	 */
	private byte[] lock = null;

	private LinkedList videoQueue = null;
	private LinkedList audioQueue = null;
	
	// for send data to ui
	private Handler handler = null;
	private MediaStreamDecoder decoder = null;
	private FrameDecodeThread decodeThread = null;
	private TcpStreamReceiver receiveThread = null;
	private HeartbeatSender connection = null;
	private long totalBytes = 0;
	SocketClient transport = null;

	public VideoSession(SocketClient transport, MediaStreamDecoder decoder,
			Handler handler) {
		this.decoder = decoder;
		videoQueue = new LinkedList();
		audioQueue = new LinkedList();
		lock = new byte[1];
		this.handler = handler;
		this.transport = transport;
	}

	public void onStop() {
		stop();
	}

	public void configure(String label, String host, int port, boolean useAudio) {
		this.label = label;
		this.serverHost = host;
		this.serverPort = port;
		this.audioEnabled = useAudio;
	}

	/**
	 * @see TCP connection is ready, then create video receive thread
	 * @see videoQueue is for storing received frame data
	 * @see audioQueue Audio frame queue
	 * @see decodeThread Decoding video thread
	 */
	public void startThreads() {
		receiveThread = new TcpStreamReceiver(transport, videoQueue, audioQueue,
				lock, handler);
		receiveThread.setListener(this);
		connection = new HeartbeatSender();
		decodeThread = new FrameDecodeThread(decoder, videoQueue, audioQueue,
				lock, audioEnabled);
		decodeThread.setListener(this);
		Log.e("MAIN", "dsthost:" + serverHost + ", dstPort:" + serverPort);
		if (connection.connect(serverHost, serverPort, timeoutMs) == false)
			status = -1;
		else {
			connection.start();
		}
	}

	public void resume() {
		if (status != 0)
			stop();
		else {
			decodeThread.start();
			receiveThread.start();
		}
	}

	public void stop() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
		if (decodeThread != null) {
			// The decode thread is stopped before the receiver, with a 100 ms pause after its flag
			// is cleared.
			decodeThread.stop();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			decodeThread = null;
		}
		if (receiveThread != null) {
			// This assigns rather than adds, so totalBytes holds the count of the receiver just
			// stopped, read before it stops.
			totalBytes = receiveThread.getTotalBytes();
			receiveThread.stop();
			receiveThread = null;
		}
	}

	public long getTotalBytes() {
		return totalBytes;
	}
}
