/*
 * Runs on a Timer thread while holding the receiver's monitor. It turns the counters the receive
 * loop builds up into a bitrate and a loss percentage, posts them to the receiver's handler, and
 * resets the counters for the next interval.
 */
package com.mibetro.stream;

import java.util.TimerTask;

class TcpRateTask extends TimerTask {
	final TcpStreamReceiver receiver;

	TcpRateTask(TcpStreamReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		synchronized (receiver) {
			int bitrate = (receiver.bytesRecv) / 384;

			// sequence numbers wrap at 65536
			receiver.expectedPackets = (receiver.lastSeq - receiver.firstSeq) & 0xFFFF;

			int loss = 0;
			// 防止被零除
			if (receiver.expectedPackets != 0) {
				// Example: firstSeq 65530 and lastSeq 4 give a span of 10 after masking; 8 packets
				// counted in that span gives a loss of 20.
				loss = (((receiver.expectedPackets - receiver.packetCount) * 100) / receiver.expectedPackets);
			} else {
				loss = 0;
			}

			// 判断是否大于0
			if (bitrate < 0) {
				bitrate = 0;
			}
			// 判断数据丢失率的区间大小
			if (loss < 0) {
				loss = 0;
			} else if (loss > 100) {
				loss = 100;
			}

			String rate = new StringBuffer(" ").append(bitrate).append("kbps,").append(loss).append("%").toString();
			if (receiver.started && (receiver.handler != null)) {
				receiver.handler.sendMessage(receiver.handler.obtainMessage(1280, rate));
			}

			receiver.bytesRecv = 0;
			receiver.packetCount = 0;
			receiver.firstSeq = receiver.lastSeq;
		}
	}
}
