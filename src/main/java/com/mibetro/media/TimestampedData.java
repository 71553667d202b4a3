/*
 * Pairs a byte array with a long timestamp; the timestamp can change later, but the array
 * reference cannot.
 */
package com.mibetro.media;

public class TimestampedData {
	private byte[] data;
	private long timestamp;
	
	public TimestampedData(byte[] data, long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public byte[] getData() {
		return data;
	}
	
}
