/*
 * Mutable holder for one RTP packet's header values and payload bytes, filled through setters and
 * read back through getters.
 */
package com.mibetro.media;

public class RtpPacket {

	private byte flagA = 0;
	private byte flagB = 0;
	private byte flagC = 0;
	private byte flagD = 0;
	private byte marker = 0;
	private byte payloadType = 0;

	private int sequenceNumber = 0;

	private long timestamp = 0;
	private long ntpTime = 0;
	private long ntpTimeValue = 0;
	
	private byte[] payload;

	public byte getPayloadType() {
		return payloadType;
	}
	
	public void setMarker(byte marker) {
		this.marker = marker;
	}
	
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	

	/**
	 * Keeps the caller's array reference, so later writes to that array show through getPayload.
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setPayloadType(byte payloadType) {
		this.payloadType = payloadType;
	}

	public void setNtpTimeValue(long ntpTimeValue) {
		this.ntpTimeValue = ntpTimeValue;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getPayload() {
		return this.payload;
	}

	@Override
	public String toString() {
		// Reports sequence number, payload type, timestamp and ntpTime; with payload type 96 the
		// text reads "payloadtype96", since no separator is added.
		return "RtpPacket " + sequenceNumber + ": [ payloadtype"
				+ payloadType + ", timeStamp=" + timestamp + ", ntpTime="
				+ ntpTime + "]";
	}
}
