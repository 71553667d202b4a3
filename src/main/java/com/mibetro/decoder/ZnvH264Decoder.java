/*
 * Wraps a native H.264 decoder loaded from the "decoder" library. The constructor creates a
 * handle, and open, decodeFrame and close each pass that handle to the matching native call.
 */
package com.mibetro.decoder;

public class ZnvH264Decoder {
	int handle=0;
	int width=0;
	int height=0;
	
	public ZnvH264Decoder(int width, int height){
		handle=createDecoder(width,height);				
	}
	
	public int open() {
		return openDecoder(handle);
	}
		
	public int decodeFrame(byte[] pSrc, int len, byte[] pDst) {		
		return decodeFrameToYuv(handle, pSrc, len, pDst);
	}
	
	public int close(){
		return closeDecoder(handle);		
	}

	native int createDecoder(int width, int height);
	native int openDecoder(int handle);
	native int decodeFrameToYuv(int handle, byte[] pSrc, int len, byte[] pDst);
	native int closeDecoder(int handle);
	
	static {
        // Runs once when the class loads, so the native methods are bound before any instance is
        // built.
        System.loadLibrary("decoder");
	}
}
