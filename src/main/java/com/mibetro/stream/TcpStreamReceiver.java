/*
 * Reads a TCP stream of framed RTP packets on its own thread and inserts each one into a shared
 * video or audio list, ordered by sequence number, for a consumer that waits on the lock array.
 * Each frame is a 4-byte header (two tag bytes, two length bytes) followed by the packet, which
 * parsePacket splits and enqueue files. The loop also feeds counters that TcpRateTask reads and
 * resets every 3000 ms under this object's monitor. run() calls the listener's onStop however the
 * loop ends.
 */
package com.mibetro.stream;

import android.os.Handler;

import com.mibetro.listener.StopListener;
import com.mibetro.media.RtpPacket;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class TcpStreamReceiver implements Runnable {

	/**
	 * Volatile because stop() runs on a different thread from the loop that reads this flag.
	 */
	private volatile boolean running = true;

	private LinkedList videoPackets = null;
	private LinkedList audioPackets = null;
	private byte lock[] = null;

	// 包头
	private byte header[] = null;

	boolean started = false;
	/**
	 * packetCount, bytesRecv, firstSeq and lastSeq are shared with TcpRateTask, and both sides
	 * change them only while holding this object's monitor.
	 */
	int packetCount = 0;
	int expectedPackets = 0;
	int bytesRecv = 0;
	int firstSeq = 0;
	int lastSeq = 0;
	private boolean firstPacket = true;
	Handler handler = null;

	private Timer timer = null;
	private TimerTask timerTask = null;
	private long totalBytes = 0;
	SocketClient connection = null;
	protected StopListener listener = null;
	
	protected int errorCode = 0;

	private int audioPayloadType = 118;
	private int videoPayloadType = 96;

	public TcpStreamReceiver(SocketClient connection, LinkedList videoPackets, LinkedList audioPackets, byte lock[], Handler handler) {
		this.videoPackets = videoPackets;
		this.audioPackets = audioPackets;
		this.lock = lock;
		this.handler = handler;
		this.connection = connection;
	}

	/**
	 * Reads the 12-byte RTP header: the sequence number from bytes 2-3, payload type and marker
	 * from byte 1, and unsigned 32-bit values from bytes 4-7 and 8-11, masked so a leading 0xFF
	 * byte is not sign-extended. The caller only passes frames longer than 12 bytes, so the
	 * payload is never empty.
	 */
	private RtpPacket parsePacket(byte[] packet, int packetSize) {

		// 2-3 byte 序列号
		int seq = (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF);

		// 1 pt 负载类型
		byte payloadType = (byte) (packet[1] & 0xFF & 0x7F);

		// 1 marker 标识位
		byte marker = (byte) ((packet[1] & 0xFF) >> 7 & 1);

		// 4-7 时间戳
		long timeStamp = ((packet[4] & 0xFF) << 24 | (packet[5] & 0xFF) << 16 | (packet[6] & 0xFF) << 8 | (packet[7] & 0xFF)) & 0xFFFFFFFFL;

		// 8-11 ntp时间戳
		long ntpTimeValue = ((packet[8] & 0xFF) << 24 | (packet[9] & 0xFF) << 16 | (packet[10] & 0xFF) << 8 | (packet[11] & 0xFF)) & 0xFFFFFFFFL;

		// 构建一个packet
		RtpPacket rtpPkt = new RtpPacket();
		rtpPkt.setNtpTimeValue(ntpTimeValue);
		rtpPkt.setPayloadType(payloadType);
		rtpPkt.setTimestamp(timeStamp);
		rtpPkt.setSequenceNumber(seq);
		rtpPkt.setMarker(marker);

		// 抛弃前12个字节的RTP头
		byte[] data = new byte[packetSize - 12];
		System.arraycopy(packet, 12, data, 0, (packetSize - 12));

		rtpPkt.setPayload(data);
		return rtpPkt;

	}

	/**
	 * 将rtp包存入队列 排序
	 */
	private void enqueue(RtpPacket packet) {
		// Inserts the packet before the first same-type entry that is behind it by signed 16-bit
		// difference, so each list runs newest first: 7 added to [6, 5] gives [7, 6, 5], and 2
		// goes ahead of 65535 because (short)(65535 - 2) is negative. A duplicate is not behind
		// its twin, so it lands after it. Every non-video payload type goes to the audio list.
		int seq = packet.getSequenceNumber();
		byte payloadType = packet.getPayloadType();
		synchronized (lock) {
			int size = 0;
			int i = 0;
			if (payloadType == videoPayloadType) {
				size = videoPackets.size();
			} else {
				size = audioPackets.size();
			}

			if (size != 0) {

				for (i = 0; i < size; i++) {
					RtpPacket rtpPkt = null;
					if (payloadType == videoPayloadType) {
						rtpPkt = (RtpPacket) videoPackets.get(i);
					} else {
						rtpPkt = (RtpPacket) audioPackets.get(i);
					}

					// sequence numbers wrap at 65536
					if ((payloadType == rtpPkt.getPayloadType()) && ((short) (rtpPkt.getSequenceNumber() - seq) < 0)) {
						if (i == 0) {
							if (payloadType == videoPayloadType) {
								videoPackets.addFirst(packet);
							} else {
								audioPackets.addFirst(packet);
							}
							lock.notifyAll();
							return;
						} else {
							if (payloadType == videoPayloadType) {
								videoPackets.add(i, packet);
							} else {
								audioPackets.add(i, packet);
							}
							lock.notifyAll();
							return;
						}
					}
				}
				if (payloadType == videoPayloadType) {
					videoPackets.addLast(packet);
				} else {
					audioPackets.addLast(packet);
				}
			} else {
				if (payloadType == videoPayloadType) {
					videoPackets.add(packet);
				} else {
					audioPackets.add(packet);
				}
				lock.notifyAll();
			}
			lock.notifyAll();
		}
	}
	
	public void start() {
		if (errorCode != 0) {
			return;
		}
		new Thread(this).start();
	}

	public void setListener(StopListener listener) {
		this.listener = listener;
	}

	public void receiveLoop() {

		timer = new Timer();
		timerTask = new TcpRateTask(this);
		// The first report comes after 10 ms, then one every 3000 ms until stop() cancels the
		// timer.
		timer.schedule(timerTask, 10, 3000);

		while (running) {
			// Repeats the read until all 4 header bytes have arrived, since a single read may
			// return fewer.
			header = new byte[4];
			int offset = 0;
			int dataLen = 4;
			while (dataLen > 0) {
				int len = 0;
				try {
					len = connection.input.read(header, offset, dataLen);
					totalBytes += len;
					synchronized (this) {
						bytesRecv += len;
					}
					if (started == false && len > 0) {
						started = true;
					}
					if (-1 == len){
						errorCode = 50005;
						return;
					}
					dataLen -= len;
					offset += len;

				} catch (SocketTimeoutException e) {
					running = false;
					e.printStackTrace();
					return;
				} catch (IOException e) {
					running = false;
					errorCode = 50002;
					e.printStackTrace();
					return;
				}
			}
			byte[] data = null;

			// 前两字节为帧头标识，后两字节为包长
			int frameTag = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
			int size = 0;
			// Only these two tags, with a length above a bare 12-byte header, get a body read;
			// otherwise data stays null and the loop moves on to the next header.
			if (frameTag == 9216 || frameTag == 9218) {
				size = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
				if (size > 12) { // 当前包还含有数据
					data = new byte[size];
					offset = 0;
					dataLen = size;
					while (dataLen > 0) {
						try {
							int len = connection.input.read(data, offset, dataLen);
							synchronized (this) {
								bytesRecv += len;
							}
							totalBytes += len;
							if (-1 == len){
								errorCode = 50005;
								return;
							}
							if (len == 0) {
								errorCode = 50006;
								running = true;
								return;
							}
							dataLen -= len;
							offset += len;

						} catch (SocketTimeoutException e) {
							running = false;
							errorCode = 50004;
							e.printStackTrace();
							return;
						} catch (IOException e) {
							running = false;
							errorCode = 50002;
							e.printStackTrace();
							return;
						}
					}
				}
			}
			
			if (data == null) {
				continue;
			}
			RtpPacket rtpPkt = parsePacket(data, size);
			synchronized (this) {
				packetCount++;
				// The first packet also seeds firstSeq, so the first loss window starts from it.
				lastSeq = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
				if (firstPacket) {
					firstSeq = lastSeq;
					firstPacket = false;
				}
			}
			enqueue(rtpPkt);
			header = null;
		}
	}

	/**
	 * Clears both lists under the same lock that enqueue uses. The loop checks running only at the
	 * top of an iteration, so a read that is already blocked keeps waiting.
	 */
	public synchronized void stop() {
		running = false;

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		synchronized (lock) {
			if (audioPackets != null) {
				audioPackets.clear();
			}

			if (videoPackets != null) {
				videoPackets.clear();
			}
		}
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	@Override
	public void run() {
		try {
			receiveLoop();
		} finally {
			// Runs on every exit from the loop, whether normal or caused by an error.
			listener.onStop();
		}
	}
}
