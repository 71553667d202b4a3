/*
 * Parses an RTSP URL string into host, port, channel, stream index and auth parts. The constructor
 * trims and checks the URL and stores the host; each getter recomputes its value from the stored
 * URL on every call. Query values are found by substring search and end at the next '&'.
 */
package com.mibetro.media;

import android.util.Log;

public class RtspUrl {
	private String url;
	private String host;
	public RtspUrl(String url) {
		this.url=url.trim();
		if (!this.url.startsWith("rtsp://")) {
			throw new IllegalArgumentException("Not RTSP URL");
		}
		if (this.url.length()<16) {
			throw new IllegalArgumentException("Malformed RTSP, RTSP must have ip and port");			
		}
		host=extractHost(this.url);
		if (!isValidIp(host)) {
			throw new IllegalArgumentException("Malformed RTSP, RTSP must contain a correct ip");			
		}
		
	}
	private boolean isValidIp(String ip) {
		if (!ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) return false;
		String[] s=ip.split("\\.");
		if(Integer.parseInt(s[0]) <= 255)
			 if(Integer.parseInt(s[1])<=255)
				 if(Integer.parseInt(s[2])<=255)
						 if(Integer.parseInt(s[3])<=255)
							 return true; 
					    
		 return false; 

	}
	private String extractHost(String url) {
		//"rtsp://xxxx:123/"
		String str=this.url.substring(7);
		int c=str.indexOf(':');
		int slash=str.indexOf('/');
		
		if (c==-1 || (slash != -1 && slash < c)) {
			c=slash;
			if(c != -1) {
				str=str.substring(0,c);
			}
		}
		else {
			str=str.substring(0, c);    //str="hostname"
		}
		return str;
	}
	
	/**
	 * Returns the text between "PUID-ChannelNo=" and the next '&', or empty when either is absent.
	 */
	private String getChannelNo(){
		String channelNo = "";
		int index = this.url.indexOf("PUID-ChannelNo=");
		if(-1 != index){
			int end = this.url.indexOf("&",index);
			if(-1 != end){
			channelNo = this.url.substring(index+"PUID-ChannelNo=".length(),end);
			}
		}
		
		return channelNo;
	}
	
	public String getHost() {
		return host;
	}
	/**
	 * The port is the text after ':' when that colon comes before the first '/', otherwise 554; a
	 * non-numeric port throws NumberFormatException.
	 */
	public int getPort() {
		String str=url.substring(7);
		int c=str.indexOf(':');
		int end=  str.indexOf('/');
		if (end == -1) {
			end = str.length();
		}
		String p=null;
		if (c!=-1 && c < end ) {
			p=str.substring(c+1,end);
			return Integer.parseInt(p);
		}
		return 554;
	}
	/**
	 * Takes the value after the first "A=" and tries "sessionid=" only when "A=" is absent; a
	 * value with no following '&' yields empty. The logs mask the value.
	 */
	public String getAuthOrSessionId() {
		String auth="";
		int index=this.url.indexOf("A=");
		if (-1 != index) {
	        int end=this.url.indexOf("&",index);
	        if(-1 != end){
	        	auth = this.url.substring(index+2,end);
	        	Log.d("MAIN","auth is:***");
	        }
		} else {
			index=this.url.indexOf("sessionid");
	        int end=this.url.indexOf("&",index);
	        if(-1 != index && -1 != end){
	        	auth = this.url.substring(index+"sessionid=".length(),end);
	        	Log.d("MAIN","sessionid is:***");		        	
	        }
			
		}
		return auth;
	}

	public String getChannelId() {
		String channelId="";
		String channelNo = this.getChannelNo();
		if(channelNo.length() > 0){
			int index = channelNo.indexOf("-");
			if(-1 != index){
				channelId = channelNo.substring(0, index);
			}
		}
		
		return channelId;
	}
	/**
	 * Example: PUID-ChannelNo=3-2& gives channel id 3 and stream 2; with no dash, or nothing after
	 * it, this returns 1.
	 */
	public int getStreamIndex() {
		String streamIndex = "";
		String channelNo = this.getChannelNo();
		
		if(channelNo.length() > 0){
			int end = channelNo.length();
			int index = channelNo.indexOf("-");
			if(-1 != index){
				streamIndex = channelNo.substring(index+1, end);
			}
			
			if(!streamIndex.equalsIgnoreCase("")) {
				return Integer.parseInt(streamIndex);    	
			}
		}
		
    	return 1;	   	
	}	
}
