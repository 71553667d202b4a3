/*
 * Runs a loop on its own thread that takes RTP packets from one or two shared queues under a
 * common lock and feeds each payload, sequence number, timestamp and payload type to the decoder.
 * With hasAudio false it reads only the first queue; with it true it alternates between video and
 * audio. However the loop ends, it releases the decoder and calls the listener's onStop.
 */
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
	/**
	 * A queue is read only once it holds at least this many packets: 10 for the first queue, and 2
	 * for audio in alternating mode.
	 */
	private int videoQueueThreshold = 10;
	private int alternateThreshold = 2;
	private String threadName = "VideoDecodeThread";
	private boolean videoTurn = true;

	public FrameDecodeThread(MediaStreamDecoder mediaDecoder, LinkedList videoQueue, LinkedList audioQueue,
			byte[] lock, boolean hasAudio) {
		decoder = mediaDecoder;
		this.videoQueue = videoQueue;
		this.audioQueue = audioQueue;
		this.lock = lock;
		this.hasAudio = hasAudio;
	}

	private void releaseDecoder() {
		if (decoder != null) {
			decoder.release();
		}
	}

	private void decodeLoop() {
		RtpPacket rtpPacket = null;
		try {
			while (running) {
				rtpPacket = null;
				if (!hasAudio) {
					synchronized (lock) {
						while (videoQueue.size() < videoQueueThreshold) {
							lock.wait();
						}
						rtpPacket = (RtpPacket) videoQueue.removeLast();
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
							rtpPacket = (RtpPacket) videoQueue.removeLast();
						} else {
							rtpPacket = (RtpPacket) audioQueue.removeLast();
						}
					}
				}
				if (null != rtpPacket) {
					decoder.feedPacket(rtpPacket.getPayload(),
							rtpPacket.getSequenceNumber(),
							(int) rtpPacket.getTimestamp(), rtpPacket.getPayloadType());
				}
			}
			Log.e("FFMPEGSample", "out decode thread------------");
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseDecoder();
			// setListener must be called before start, since this call is made unconditionally.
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
