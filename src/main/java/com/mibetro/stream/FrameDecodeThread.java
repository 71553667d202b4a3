package com.mibetro.stream;

import android.util.Log;

import com.mibetro.listener.StopListener;
import com.mibetro.media.RtpPacket;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 解码线程类
 * 
 */
public class FrameDecodeThread implements Runnable {
	private StopListener listener = null;
	private boolean running = true;

	private LinkedList videoQueue = null;
	private LinkedList audioQueue = null;

	private HashMap cache = null;
	private byte[] lock = null;
	private boolean hasAudio = false;
	private MediaStreamDecoder decoder = null;
	private int videoQueueThreshold = 10;
	private int alternateThreshold = 2;
	private String threadName = "VideoDecodeThread";
	private boolean videoTurn = true;

	public FrameDecodeThread(MediaStreamDecoder mediaDecoder, LinkedList vq, LinkedList aq,
			byte[] lock, boolean has) {
		decoder = mediaDecoder;
		videoQueue = vq;
		audioQueue = aq;
		this.lock = lock;
		hasAudio = has;
	}

	private void releaseDecoder() {
		if (decoder != null) {
			decoder.release();
		}
	}

	private void decodeLoop() {
		RtpPacket rtpVideoPacket = null;
		try {
			while (running) {
				rtpVideoPacket = null;
				if (!hasAudio) {
					synchronized (lock) {
						while (videoQueue.size() < videoQueueThreshold) {
							lock.wait();
						}
						rtpVideoPacket = (RtpPacket) videoQueue.removeLast();
					}
				} else {
					synchronized (lock) {
						// alternate between the video and the audio queue
						videoTurn = !videoTurn;
						while (videoTurn ? videoQueue.size() < videoQueueThreshold
								: audioQueue.size() < alternateThreshold) {
							lock.wait();
							videoTurn = !videoTurn;
						}

						if (videoTurn) {
							rtpVideoPacket = (RtpPacket) videoQueue.removeLast();
						} else {
							rtpVideoPacket = (RtpPacket) audioQueue.removeLast();
						}
					}
				}
				if (null != rtpVideoPacket) {
					decoder.feedPacket(rtpVideoPacket.getPayload(),
							rtpVideoPacket.getSequenceNumber(),
							(int) rtpVideoPacket.getTimestamp(), rtpVideoPacket.getPayloadType());
				}
			}
			Log.e("FFMPEGSample", "out decode thread------------");
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseDecoder();
			listener.onStop();
		}
	}

	public void start() {
		new Thread(this, threadName).start();
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public void setListener(StopListener listener) {
		this.listener = listener;
	}

	/* this method is called in another thread so synchronized */
	public synchronized void stop() {
		running = false;
	}

	public void run() {
		decodeLoop();
	}
}
