package com.ztenv.amrlib;

/**
 * Stand-in for the platform's AMR-NB codec library: decoding hands on to
 * Debian's opencore-amrnb through stubs/jni/amrlib.c (libamrlib).
 */
public class AMRNBEnDecode {
	private long decoder = 0;

	public synchronized void init() {
		decoder = createDecoder();
	}

	/**
	 * @param frame
	 *            one AMR frame behind its header byte
	 * @param pcm
	 *            gets 160 samples, 16-bit little endian (320 bytes)
	 * @param bfi
	 *            bad frame indication
	 */
	public synchronized int decode(byte[] frame, byte[] pcm, int bfi) {
		if (decoder == 0) {
			return -1;
		}
		return decodeFrame(decoder, frame, pcm, bfi);
	}

	public synchronized void exit() {
		if (decoder != 0) {
			destroyDecoder(decoder);
			decoder = 0;
		}
	}

	private static native long createDecoder();
	private static native int decodeFrame(long decoder, byte[] frame, byte[] pcm, int bfi);
	private static native void destroyDecoder(long decoder);

	static {
		System.loadLibrary("amrlib");
	}
}
