/*
 * Rebuilds H.264 NAL units from RTP-style packets (single NAL, SPS, PPS and FU-A fragments) into
 * one start-code-delimited buffer per timestamp, and decodes that buffer once a packet with a new
 * timestamp arrives. Decoded frames go into a FIFO that a consumer drains with getDecodedFrame and
 * refills with recycleBuffer; both lists are guarded by lock. The first SPS parses the resolution
 * and calls open, a PPS is only accepted after an SPS, and slices need both plus a complete IDR.
 * AMR-NB audio packets are split by their table of contents, decoded to PCM and posted to the UI
 * handler.
 */
package com.mibetro.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.mibetro.decoder.ZnvH264Decoder;
import com.mibetro.ui.VideoPlayer;
import com.mibetro.media.H264SpsParser;
import com.mibetro.media.SpsInfo;
import com.mibetro.media.StorageConfig;
import com.mibetro.media.TimestampedData;
import com.ztenv.amrlib.AMRNBEnDecode;

import java.util.LinkedList;

public class MediaStreamDecoder {
	/**
	 * Prepended to every NAL copied into inputBuffer; the recorder copies in videoBuffer,
	 * spsBuffer and ppsBuffer never get it.
	 */
	private static final byte[] START_CODE = new byte[]{0, 0, 0, 1};
	/**
	 * Holds every NAL of the current timestamp; appendInput copies without checking room, so one
	 * timestamp's data must fit in this capacity.
	 */
	private byte[] inputBuffer = new byte[200*1024];
	private int inputSize = 0;
	private String fileExplorerPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private boolean hasSps = false;
	private boolean hasPps = false;
	private boolean keyFrame = false;
	/**
	 * Set once a whole IDR has arrived; until then non-IDR slices and fragments are dropped, and
	 * only resetFlags clears it again.
	 */
	private boolean frameComplete = false;
	private boolean firstPacket = true;
	private boolean fragmentStarted = false;
	private int unusedCounter = 0;
	/**
	 * Sequence number of the previous packet, used to flag a gap inside a fragmented NAL.
	 */
	private int lastSeqNum = 0;
	private VideoPlayer player = null;
	private Handler handler = null;
	private ZnvH264Decoder h264Decoder = null;
	private AMRNBEnDecode amrDecoder = null;

	private final int NAL_TYPE_SLICE = 0x01;
	private final int NAL_TYPE_IDR = 0x05;
	private final int NAL_TYPE_SPS = 0x07;
	private final int NAL_TYPE_PPS = 0x08;
	private final int NAL_TYPE_FU_A = 0x1C;
	
	// AMR-NB frame sizes indexed by frame type; unlisted types have size 0
	private int[] amrFrameSizes = new int[]{ 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

	private int videoBufferOffset = 0;
	/**
	 * Holds one NAL without start code for the recorder; resetOffsets empties it after each send.
	 */
	private byte[] videoBuffer = new byte[200*1024-8];
	
	private int spsOffset = 0;
	private byte[] spsBuffer = new byte[192];
	
	private int ppsOffset = 0;
	private byte[] ppsBuffer = new byte[192];

	private int timestamp = 0;
	private int previousTimestamp = 0;
	private byte[] spsWithStartCode = null;
	private byte[] ppsWithStartCode = null;

	private int videoPayloadType = 96;
	private int audioPayloadType = 97;
	boolean spsParsed = false;
	private int videoWidth = 0;
	private int videoHeight = 0;
	
	/**
	 * Pool of spare frame buffers; decodedBuffers is the FIFO of decoded frames. Both are created
	 * lazily on the first decode.
	 */
	private LinkedList freeBuffers  = null;
	private LinkedList decodedBuffers = null;
    byte[] lock = new byte[1];
    boolean firstFramePending = true;
	int decodeResult = 0;
	private boolean startTimeRecorded = false;
	private long reservedTime1 = 0;
	private long startTimeMillis = 0;
	private long reservedTime2 = 0;
	private long reservedTime3 = 0;
	private long reservedTime4 = 0;
	private int reservedValue = 90;
	private int reservedValue2 = 15;
	
	public MediaStreamDecoder(VideoPlayer player){
		super();
		this.player = player;
		this.handler = VideoPlayer.getMessageHandler();
		SharedPreferences p = player.getSharedPreferences("uiState", Context.MODE_PRIVATE);
		fileExplorerPath = p.getString("File Explorer", StorageConfig.SNAP_DIR);
	}
	
	/**
	 * Takes a spare buffer, or drops the oldest queued frame when more than 20 are waiting, or
	 * else allocates (videoWidth+32)*videoHeight*3/2 bytes; for 640x480 that is 672*480*3/2 =
	 * 483840.
	 */
	private int decodeFrame(long timestamp){
		TimestampedData ts = null;
		if(freeBuffers == null)
		{
			freeBuffers = new LinkedList();
			decodedBuffers = new LinkedList();
		}
		
		synchronized(lock)
		{
			if(freeBuffers.size()>0)
			{
				ts = (TimestampedData) freeBuffers.removeFirst();
			}
			else if(decodedBuffers.size()>20)
			{
				ts = (TimestampedData) decodedBuffers.removeFirst();
			}else{
				ts = new TimestampedData(new byte[(videoWidth+32) * videoHeight * 3/2], 0);
			}
		}
		
		ts.setTimestamp(timestamp);
		// The stored timestamp is that of the packet that triggered the decode, not of the
		// buffered frame.
		decodeResult = h264Decoder.decodeFrame(inputBuffer, inputSize, ts.getData());
		// A negative result returns the buffer to the pool, while 0 still queues it; the
		// first-frame message needs a result above 0.
		if(decodeResult < 0){
			recycleBuffer(ts);
		} else {
			synchronized(lock)
			{
				decodedBuffers.addLast(ts);
			}
		}
		
		if(firstFramePending && decodeResult > 0)
		{
			postMessage(null, 0, 0x102); // first frame decoded
			firstFramePending = false;
		}

		return decodeResult;
	}
	
	/**
	 * Records the time of the first message only; msgId becomes the message's what and i its arg1.
	 */
	private void postMessage(Object o, int i, int msgId) {
		if(!startTimeRecorded){
			startTimeMillis = System.currentTimeMillis();
			startTimeRecorded = true;
		}
		handler.sendMessage(handler.obtainMessage(msgId, i, 0, o));
	}

	 private void appendInput(byte[] data, int offset, int size) {
		 System.arraycopy(data, offset, inputBuffer, inputSize, size);
		 inputSize += size;
	 }

	private void sendVideo(int timeStamp)
	{
		 if(player.recording)
			 player.recorder.write(videoBuffer, videoBufferOffset, timeStamp);
	}
	 
	private void appendVideo(byte[] data, int offset, int size) {
		System.arraycopy(data, offset, videoBuffer, videoBufferOffset, size);
		videoBufferOffset += size;
	}
	
	private void sendSps(int timeStamp)
	{
		 if(player.recording)
			 player.recorder.write(spsBuffer, spsOffset, timeStamp);
	}
	 
	/**
	 * Replaces rather than appends: the offset is reset first so the buffer always holds only the
	 * latest SPS.
	 */
	private void appendSps(byte[] data, int offset, int size) {
		spsOffset = 0;
		System.arraycopy(data, offset, spsBuffer, spsOffset, size);
		spsOffset += size;
	}
	
	private void sendPps(int timeStamp)
	{
		 if(player.recording)
			 player.recorder.write(ppsBuffer, ppsOffset, timeStamp);
	}
	 
	private void appendPps(byte[] data, int offset, int size) {
		ppsOffset = 0;
		System.arraycopy(data, offset, ppsBuffer, ppsOffset, size);
		ppsOffset += size;
	}
	private void resetInput() {
		inputSize = 0;
	}

	private void resetOffsets() {
		videoBufferOffset = 0;
		spsOffset = 0;
		ppsOffset = 0;
	}

	private void resetFlags() {
		hasSps = false;
		hasPps = false;
		frameComplete = false;
	}
	
	 /**
	  * A failed open returns the negative code and leaves the audio decoder and flags unchanged.
	  * On success the flags and input are cleared, which is why the SPS path sets hasSps and
	  * appends the SPS only after calling this.
	  */
	 public int open(int width, int height) {
		 // a new SPS after reset(): the decoders opened before are closed first
		 if(h264Decoder != null)
			 h264Decoder.close();
		 h264Decoder = new ZnvH264Decoder(width, height);
		 int result = h264Decoder.open();
		 
		 if(result < 0)
			 {
				 Log.e("Media", "open zteH264decoder failed!");
				 return result;
			 }
		 else
		 {
			 resetFlags();
			 resetInput();
			 if(amrDecoder != null)
				 amrDecoder.exit();
	         amrDecoder = new AMRNBEnDecode();
	         amrDecoder.init();
	         return 0;
		 }
	 }

	 public int feedH264Packet(byte[] packet, int seqNum, int timestamp) 	{
		int result = 0;
		boolean differentTimestamp = false;

		// A change of timestamp means every packet of the previous frame has arrived.
		if (previousTimestamp == timestamp) {
			differentTimestamp = false;
		} else {
			differentTimestamp = true;
		}

		this.timestamp = timestamp;
		int length = packet.length;

		previousTimestamp = timestamp;
		// a new timestamp means the buffered frame is complete
		if ((differentTimestamp) && (inputSize > 3) && (hasPps)) {
			// Decoding has to come before resetInput, or the buffered frame would be thrown away.
			decodeFrame(timestamp);
		}

		if (differentTimestamp)
			resetInput();

		if (firstPacket) {
			lastSeqNum = seqNum;
			firstPacket = false;
		}

		boolean missingPacket = false;

		// Only forward gaps count: after 10, packet 12 is missing-marked while 11, a repeat of 10
		// or a wrap from 65535 to 0 are not.
		if (lastSeqNum + 1 < seqNum) {
			missingPacket = true;
		}

		lastSeqNum = seqNum;
		
		// The low five bits of the first byte give the NAL type; 0x1C is an FU-A fragment, whose
		// header byte follows.
		int nalUnitType = (packet[0] & 0xFF) & 0x1F;
			if (NAL_TYPE_FU_A == nalUnitType) {

				// The top FU header bits mark start (0x80), end (0x40) or middle (0x00); other
				// combinations append nothing yet still return 1.
				int startEndBits = (packet[1] & 0xFF) & 0xE0;
				if (0x80 == startEndBits) {
					// first fragment
					fragmentStarted = true;

					int fragmentType = (packet[1] & 0xFF) & 0x1F;
					byte[] nalHeader = new byte[1];
					if (NAL_TYPE_IDR == fragmentType) {
						keyFrame = true;
						frameComplete = false;
						if (!hasPps) {
							fragmentStarted = false;
							return -1;
						}
					} else {
						keyFrame = false;
						if (!hasPps) {
							fragmentStarted = false;
							return -1;
						} if (!frameComplete) {
							 fragmentStarted = false;
							return -1;
						}
					}

					// rebuild the NAL header from the FU indicator and FU header
					nalHeader[0] = (byte)((packet[1] & 0xFF & 0x1F) | (packet[0] & 0xFF & 0xE0));

					appendInput(START_CODE, 0, 4);
					appendInput(nalHeader, 0, 1);
					appendInput(packet, 2, length - 2);
					appendVideo(nalHeader, 0, 1);
					appendVideo(packet, 2, length - 2);
				} else if (0x40 == startEndBits) {
					// last fragment
					if (missingPacket) {
						fragmentStarted = false;
						return -1;
					}

					if ((differentTimestamp) || (!fragmentStarted)) {
						return -1;
					}

					// frameComplete becomes true only when the closing fragment of an IDR arrives
					// with a PPS present.
					if ((keyFrame) && (hasPps)) {
						frameComplete = true;
					}

					fragmentStarted = false;
					appendInput(packet, 2, length - 2);
					appendVideo(packet, 2, length - 2);
					// The recorder receives the reassembled NAL only once, at its last fragment.
					sendVideo(this.timestamp);
					resetOffsets();
				} else if (0x00 == startEndBits) {
					// middle fragment
					if (missingPacket) {
						fragmentStarted = false;
						return -1;
					}

					if ((differentTimestamp) || (!fragmentStarted)) {
						return -1;
					}

					appendInput(packet, 2, length - 2);
					appendVideo(packet, 2, length - 2);
				}
				result = 1;

			} else if (NAL_TYPE_SPS == nalUnitType) {
				// The start-code copy is built only once per hasSps cycle; later SPS packets reuse
				// the first copy for decoding while the recorder still gets the current packet.
				if(!hasSps)
				{
					spsWithStartCode = new byte[4 + length];
					System.arraycopy(START_CODE, 0, spsWithStartCode, 0, 4);
					System.arraycopy(packet, 0, spsWithStartCode, 4, length);
					
					 if(!spsParsed){
						Log.e("FFMPEGSample", "spsParserCompleted:" + spsParsed);
	          			 spsParsed = true;
	          			H264SpsParser parser = new H264SpsParser();
	              		// Offset 5 skips the 4-byte start code and the NAL header byte.
	              		SpsInfo spsInfo = parser.parseResolution(spsWithStartCode, 5, spsWithStartCode.length - 5);
	              		videoWidth = spsInfo.getWidth();
	              		videoHeight = spsInfo.getHeight();
	              		Log.e("FFMPEGSample", "parse wi:" + spsInfo.getWidth() + ", hi:" + spsInfo.getHeight());
	              		// Runs once until reset() clears spsParsed, so a new stream resolution
	              		// needs reset() first.
	              		open(videoWidth, videoHeight);
					 }
				}
                this.hasSps = true;
                
				appendInput(spsWithStartCode, 0, spsWithStartCode.length);
				appendSps(packet, 0, length);
				sendSps(this.timestamp);
				resetOffsets();
			} else if (NAL_TYPE_PPS == nalUnitType) {

				// A PPS before any SPS clears all flags and is dropped.
				if (!hasSps) {
					resetFlags();
					return -1;
				}

				ppsOffset = 0;
				if (!hasPps) {
					ppsWithStartCode = new byte[4 + length];
					System.arraycopy(START_CODE, 0, ppsWithStartCode, 0, 4);
					System.arraycopy(packet, 0, ppsWithStartCode, 4, length);
				}

				hasPps = true;
				appendInput(ppsWithStartCode, 0, ppsWithStartCode.length);
				appendPps(packet, 0, length);
				sendPps(this.timestamp);
				resetOffsets();
			} else if (NAL_TYPE_IDR == nalUnitType) {

				if ((!hasSps) || (!hasPps)) {
					return -1;
				}

				frameComplete = true;
				keyFrame = true;
				appendInput(START_CODE, 0, 4);
				appendInput(packet, 0, length);
				appendVideo(packet, 0, length);
				sendVideo(this.timestamp);
				resetOffsets();
			} else if (NAL_TYPE_SLICE == nalUnitType) {

				if ((!hasSps) || (!hasPps)) {
					return -1;
				}

				if(!frameComplete){
					return -1;
				}
				keyFrame = false;
				videoBufferOffset = 0;

				appendInput(START_CODE, 0, 4);
				appendInput(packet, 0, length);
				appendVideo(packet, 0, length);
				sendVideo(this.timestamp);
				resetOffsets();
			} else {
				// Other NAL types, such as SEI, go to the decoder only, without any SPS or PPS
				// check and without reaching the recorder.
				appendInput(START_CODE, 0, 4);
				appendInput(packet, 0, length);
			}
		
		// 1 means an FU-A packet was handled, 0 any other accepted packet, -1 a dropped packet.
		return result;
	}
	 
	/**
	 * Routes by payload type, 96 and 97 unless the setters changed them; other types return -1.
	 */
	public int feedPacket(byte[] packet, int seqNum, int timestamp, int type){
		if(type == videoPayloadType)
		{
			return feedH264Packet(packet, seqNum, timestamp);
		}
		else if(type == audioPayloadType){
			return feedAudioPacket(packet, seqNum, timestamp);
		}
		
		return -1;
	}
	 
	/**
	 * Byte 0 is skipped; entries from byte 1 on form the table of contents, so entries 0xBC then
	 * 0x3C give frames = 2 and payload starting at byte 3.
	 */
	public int feedAudioPacket(byte[] packet, int seqNum, long timestamp){
    	int frames = 1;
    	
    	// count table-of-contents entries; a set F bit means another frame follows
    	while(frames< packet.length && (packet[frames] & 0x80) == 0x80)
    		frames++;
    	if(frames >= packet.length)
    		return -1;	// the table of contents runs to the end: no frame follows
    	
    	int pos = 1 + frames;
    	byte[] pcmSamples = new byte[320 * frames];
    	int j = 0;
	    	byte[] dest;
	    	byte[] srcSample;
	    	for(int k=0; k<frames; k++)
	    	{
	    		// Bits 3 to 6 of each entry index amrFrameSizes: 0x3C gives type 7, so 31 speech
	    		// bytes plus the entry byte with its F bit cleared.
	    		srcSample = new byte[amrFrameSizes[((packet[(1+k)] & 0x78) >> 3)]+1];
	    		srcSample[0] = (byte) (packet[1 + k] & 0x7F);
	    		System.arraycopy(packet, pos, srcSample, 1, srcSample.length - 1);
	    		pos += srcSample.length - 1;
	    		dest = new byte[320];
	    		// Each frame adds 320 PCM bytes; without a decoder the array stays zero-filled and
	    		// is still posted.
	    		if(amrDecoder != null)
	    		{
	    			amrDecoder.decode(srcSample, dest, 0);
	    			System.arraycopy(dest, 0, pcmSamples, j, dest.length);
	    			j += dest.length;
	    		}
	    	}
    	
    	handler.sendMessage(handler.obtainMessage(0x100, pcmSamples));
    	return 0;
    }
	
	 /**
	  * Leaves the decoders open; clearing spsParsed makes the next SPS reparse the resolution and
	  * reopen them.
	  */
	 public void reset() {
		 resetFlags();
		 spsParsed = false;
		 firstFramePending = true;
		 if(freeBuffers != null)
			 freeBuffers.clear();
		 if(decodedBuffers != null)
			 decodedBuffers.clear();
	 }
	 
	 public void setVideoPayloadType(int pt){
		 videoPayloadType = pt;
	 }
	 
	 /**
	  * Callable only after the first decode, since freeBuffers is created there.
	  */
	 public void recycleBuffer(TimestampedData ts) {
			synchronized(lock)
			{
				freeBuffers.addLast(ts);
			}
	 }
	 
	 public void release(){
		 if(h264Decoder != null){
			 Log.e("FFMPEGSample", "rtp release---------");
			 h264Decoder.close();
			 Log.e("FFMPEGSample", "rtp release+++++++++");
	         h264Decoder = null;
	      }
		 
		 if(amrDecoder != null){
			 amrDecoder.exit();
	         amrDecoder = null;
	      }
	 }
	 
	 public void setAudioPayloadType (int pt){
		 audioPayloadType = pt;
		 Log.d("audio", "set audio info--"+ audioPayloadType);
	 }
	 
	 /*
	  * Posts 153 (0x99) when more than 20 decoded frames are queued
	  * and 152 (0x98) when no decoded frame is queued.
	  * */
	 public TimestampedData getDecodedFrame() {
		 // Returns frames in decode order, or null when none is queued; decodedBuffers exists only
		 // after the first decode, so calling this earlier fails.
		 TimestampedData entry = null;
		 if(decodedBuffers.size()>20)
		 {
			 postMessage(null, 0, 0x99);
		 }
		 if(decodedBuffers.size()==0)
		 {
			 postMessage(null, 0, 0x98);
		 }
		 synchronized(lock)
		 {
			 if(decodedBuffers.size()> 0)
				 entry = (TimestampedData) decodedBuffers.removeFirst();
		 }
		 return entry;
	 }
	 
	 /**
	  * Stays 0 until the first SPS has been parsed.
	  */
	 public int getVideoWidth(){
		 return videoWidth;
	 }
	 
	 public int getVideoHeight(){
		 return videoHeight;
	 }
	 
}
