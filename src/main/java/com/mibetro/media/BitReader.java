/*
 * Holds byte and bit positions tied to one H264SpsParser instance.
 */
package com.mibetro.media;

class BitReader {
	final H264SpsParser parser;
	
	BitReader(H264SpsParser par) {
		parser = par;
	}
	
	int bitPos;
	int bytePos;
	int byteLimit;
	int bitBase;
}
