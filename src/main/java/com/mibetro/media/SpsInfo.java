/*
 * Stores picture width, height and log2 max frame number for one H264SpsParser; all three start at
 * zero until set.
 */
package com.mibetro.media;

public class SpsInfo {
	int width;
	int height;
	int log2MaxFrameNum;
	/**
	 * Fixed at construction, unlike the other fields, which have setters.
	 */
	final H264SpsParser parser;
	
	public SpsInfo(H264SpsParser par) {
		parser = par;
		width = 0;
		height = 0;
		log2MaxFrameNum = 0;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	

	public void setLog2MaxFrameNum(int log2MaxFrameNum) {
		this.log2MaxFrameNum = log2MaxFrameNum;
	}
}
