/*
 * Builds an RTSP stream URL for one device channel from values in an Android Bundle.
 */
package com.mibetro.ui;

import android.os.Bundle;

public class RtspUrlBuilder {

//	rtsp://serverAddress:port/service?PUID-ChannelNo=puid-channel&PlayMethod=0&StreamingType=1&A=zxvnms
	private String serverAddress = "10.72.68.15:8006";
	private int port = 8006;
	private String puid = "180101111000006";
	private int channel = 1;
	
	/**
	 * Every field is replaced from the bundle. A missing string key gives null and a missing int
	 * key gives 0, and both appear as text in the URL.
	 */
	public RtspUrlBuilder(Bundle extras){
		serverAddress = extras.getString("valip");
		port = extras.getInt("port");
		puid = extras.getString("puid");
		channel = extras.getInt("channel");
	}
	
	/**
	 * For puid P and channel 2, the query holds PUID-ChannelNo=P-2; the other parameters are
	 * fixed.
	 */
	public String buildUrl(){
		return   "rtsp://" + serverAddress + ":" + port + "/" +
		         "service?" + "PUID-ChannelNo=" + puid + "-" + channel +
		         "&PlayMethod=0" +
		         "&StreamingType=1" +
		         "&A=zxvnms";
	}
	
}
