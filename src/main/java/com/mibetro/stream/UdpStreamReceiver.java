/*
 * Receives RTP over UDP on its own thread and keeps the shared video list ordered by sequence
 * number for a consumer waiting on the lock array. Each datagram updates the counters that
 * UdpRateTask reads and resets every 3000 ms, is parsed into an RtpPacket, and is inserted by
 * enqueue. close() ends the loop, cancels the timer and empties the list, and run() calls the
 * callback's onStop on any exit.
 */
package com.mibetro.stream;

import android.os.Handler;
import android.util.Log;

import com.mibetro.listener.Callback;
import com.mibetro.media.RtpPacket;
import com.mibetro.media.StreamSlot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 类功能说明： 通过udp的连接接收网络码流
 */
public class UdpStreamReceiver extends UdpConnection implements Callback, Runnable {

	private String host = null;
	private int port = 0;

	private boolean running = true;

	private LinkedList videoPackets = null;
	private byte lock[] = null;

	private String threadName = "VideoUDPSocket";
	private StreamSlot config = null;

	boolean started = false;
	/**
	 * Counters shared with UdpRateTask; the loop changes packetCount, bytesRecv and the sequence
	 * fields only while holding this object's monitor.
	 */
	int packetCount = 0;
	int seqSpan = 0;
	int bytesRecv = 0;
	int firstSeq = 0;
	int lastSeq = 0;
	private boolean firstPacket = true;
	Handler handler = null;

	private Timer timer = null;
	private TimerTask timerTask = null;
	private long totalBytes = 0;

	public UdpStreamReceiver(LinkedList videoPackets, byte lock[], String host, int port, Handler handler) {
		this.videoPackets = videoPackets;
		this.lock = lock;
		this.host = host;
		this.port = port;
		this.handler = handler;
	}

	/**
	 * Uses the same header layout as the TCP receiver, plus the padding bit. When that bit is set,
	 * the last byte gives the number of padding bytes to drop, capped at the payload size so the
	 * array length never goes negative. Example: a 112-byte packet whose last byte is 4 leaves 96
	 * payload bytes.
	 */
	private RtpPacket parsePacket(byte[] packet, int packetSize) {

		int dataLen = packetSize - 12;

		// 0 byte 填充位
		byte padding = (byte) ((packet[0] & 0xff) >> 5 & 1);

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

		// 抛弃前12个字节的RTP头，有填充时再去掉末尾的填充字节
		if (padding > 0 && dataLen > 0) {
			dataLen -= Math.min(packet[packetSize - 1] & 0xFF, dataLen);
		}
		byte[] data = new byte[dataLen];
		System.arraycopy(packet, 12, data, 0, dataLen);

		rtpPkt.setPayload(data);
		return rtpPkt;

	}

	/**
	 * 将rtp包存入队列 排序
	 */
	private void enqueue(RtpPacket packet) {
		// Same ordering as the TCP receiver: newest first, using a signed 16-bit difference so
		// that numbers just after the wrap sort ahead of 65535.
		int seq = packet.getSequenceNumber();
		synchronized (lock) {
			int size = videoPackets.size();
			if (size != 0) {
				for (int i = 0; i < size; i++) {
					RtpPacket rtpPkt = (RtpPacket) videoPackets.get(i);
					// sequence numbers wrap at 65536
					if ((short) (rtpPkt.getSequenceNumber() - seq) < 0) {
						if (i == 0) {
							videoPackets.addFirst(packet);
							lock.notifyAll();
							return;
						} else {
							videoPackets.add(i, packet);
							lock.notifyAll();
							return;
						}
					}
				}
				videoPackets.addLast(packet);
			} else {
				videoPackets.add(packet);
			}
			lock.notifyAll();
		}
	}

	public void start() {
		if (errorCode != 0) {
			return;
		}
		new Thread(this, threadName).start();
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	@Override
	public synchronized void close() {
		running = false;
		super.close();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		synchronized (lock) {
			if (videoPackets != null) {
				videoPackets.clear();
			}
		}
	}

	public void receiveLoop() throws IOException {

		byte[] buffer = new byte[maxPacketSize];
		DatagramPacket packet = new DatagramPacket(buffer, maxPacketSize);

		// Only an instance that keeps the default thread name reports rates.
		if ("VideoUDPSocket".equals(threadName)) {
			timer = new Timer();
			timerTask = new UdpRateTask(this);
			timer.schedule(timerTask, 10, 3000);
		}

		while (running) {
			// Resets the length to the full buffer, because receive shrinks it to the size of the
			// last datagram.
			packet.setData(buffer);
			socket.receive(packet);
			int packetLength = packet.getLength();
			// Datagrams shorter than 12 bytes cannot hold an RTP header, so they are skipped
			// without being counted.
			if (packetLength < 12) {
				continue;
			}
			if (started == false && packetLength > 0) {
				started = true;
			}
			totalBytes += packetLength;
			synchronized (this) {
				bytesRecv += packetLength;
				packetCount++;
				lastSeq = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);

				if (firstPacket) {
					firstSeq = lastSeq;
					firstPacket = false;
				}
			}

			// parsePacket copies the payload into a new array, so reusing buffer for the next
			// datagram leaves the queued packet unchanged.
			RtpPacket rtpPkt = parsePacket(buffer, packetLength);
			enqueue(rtpPkt);
		}
	}

	/**
	 * 连续向服务器发送三次udp打洞包
	 */
	protected boolean sendHolePunch() {
		int ioExceptionCnt = 0;
		byte[] data = { (byte) 0x80, 0x60, 0x23, (byte) 0xc7, (byte) 0xcb, (byte) 0xb3, (byte) 0xc9, (byte) 0x98, 0x03, (byte) 0x90, 0x2a, (byte) 0xe0 };
		try {
			// Send three punch packets
			InetAddress server = InetAddress.getByName(host);
			DatagramPacket packet = new DatagramPacket(data, data.length, server, port);
			// All three sends share one try block, so the first failure skips the remaining sends
			// and the method returns false.
			for (int i = 0; i < 3; i++) {
				socket.send(packet);
			}
		} catch (UnknownHostException e) {
			ioExceptionCnt++;
			e.printStackTrace();
		} catch (IOException e) {
			ioExceptionCnt++;
			e.printStackTrace();
		}
		return ioExceptionCnt == 0;
	}

	/**
	 * 获取视频流量
	 * 
	 * @return totalBytes
	 */
	public long getTotalBytes() {
		return totalBytes;
	}

	@Override
	public void run() {
		try {
			receiveLoop();
		} catch (IOException e) {

			Log.e("Media", threadName + " receive ioexcpetion");
			running = false;
			e.printStackTrace();
		} finally {
			// Called on every exit from the loop, whether normal or by exception.
			callback.onStop();
		}
	}
}
