/*
 * Extracts the picture width, height and log2MaxFrameNum from an H.264 sequence parameter set.
 * parseResolution calls parseSps, which copies the bytes into a static 300-byte buffer through
 * initReader. It then walks the fields in bitstream order with a BitReader cursor, using readBit,
 * readBits, skipBits and the Exp-Golomb readers, which all read that one buffer. A decoded size
 * missing from the known-size table is replaced by 720x576. parseResolution also uses 720x576 when
 * the width or height is not positive. Because the buffer is static, every instance reads the same
 * bytes.
 */
package com.mibetro.media;

import android.util.Log;

public class H264SpsParser {

	/**
	 * Holds the SPS bytes being parsed; input longer than 300 bytes makes the copy in initReader
	 * throw.
	 */
	private static byte[] buffer = new byte[300];
	
	private int maxWidth  = 720;

	private int maxHeight = 576;
	
	/**
	 * Decoded sizes listed here are kept as they are; any other size is replaced by maxWidth x
	 * maxHeight. Duplicate rows only cost an extra comparison.
	 */
	private int[][] knownSizes = {
			{ 528, 384},
			{ 352, 288},
			{ 176, 144},
			{ 704, 288},
			{ 704, 576},
			{ 320, 240},
			{ 720, 576},
			{ 1280, 720},
			{ 1920, 1080},
			{ 1280, 960},
			{ 704, 288},
			{ 640, 480},
			{ 800, 600},
			{ 1024, 768},
			{ 2048, 1536},
			{ 2560, 2048},
			{ 1280, 1024},
			{ 1600, 1200},
			{ 1920, 1200},
			{ 2560, 1600},
			{ 2560, 1920},
			{ 1280, 960},
			{ 960, 576},
	};

	/**
	 * Entry n has its low n bits set and entry 0 stays 0; readers use it to keep the wanted bits
	 * of a shifted byte.
	 */
	static int[] bitMasks = new int[33];
	static {
		bitMasks[ 1] = 0x01;
		bitMasks[ 2] = 0x03;
		bitMasks[ 3] = 0x07;
		bitMasks[ 4] = 0x0F;
		bitMasks[ 5] = 0x1F;
		bitMasks[ 6] = 0x3F;
		bitMasks[ 7] = 0x7F;
		bitMasks[ 8] = 0xFF;
		bitMasks[ 9] = 0x1FF;
		bitMasks[10] = 0x3FF;
		bitMasks[11] = 0x7FF;
		bitMasks[12] = 0xFFF;
		bitMasks[13] = 0x1FFF;
		bitMasks[14] = 0x3FFF;
		bitMasks[15] = 0x7FFF;
		bitMasks[16] = 0xFFFF;
		bitMasks[17] = 0x1FFFF;
		bitMasks[18] = 0x3FFFF;
		bitMasks[19] = 0x7FFFF;
		bitMasks[20] = 0xFFFFF;
		bitMasks[21] = 0x1FFFFF;
		bitMasks[22] = 0x3FFFFF;
		bitMasks[23] = 0x7FFFFF;
		bitMasks[24] = 0xFFFFFF;
		bitMasks[25] = 0x1FFFFFF;
		bitMasks[26] = 0x3FFFFFF;
		bitMasks[27] = 0x7FFFFFF;
		bitMasks[28] = 0xFFFFFFF;
		bitMasks[29] = 0x1FFFFFFF;
		bitMasks[30] = 0x3FFFFFFF;
		bitMasks[31] = 0x7FFFFFFF;
		bitMasks[32] = 0xFFFFFFFF;
	}

	/**
	 * Reads one bit, most significant first. bitPos counts the unread bits left in the current
	 * byte, so it is decremented before the shift; at 0 the cursor moves to the next byte with 8
	 * bits. Past byteLimit it returns 0 and does not move.
	 */
	static int readBit(BitReader bs) {
		int value = 0;
		if (bs.bytePos < bs.byteLimit) {
			--bs.bitPos;
			int shifted = buffer[bs.bytePos] >> bs.bitPos;
			value = shifted & 1;
			if (bs.bitPos == 0) { ++bs.bytePos; bs.bitPos = 8; }
		}
		return value;
	}
	
	
	/**
	 * Reads a big-endian field across byte boundaries. Example with bitPos 3 and numBits 5: rv is
	 * -2, so the low 3 bits of the byte are shifted left by 2, then the next byte adds its top 2
	 * bits through (b >> 6) & 3. If byteLimit is reached first, the partly filled value is
	 * returned.
	 */
	static int readBits (BitReader bs, int numBits) {
		int value = 0;
		while (numBits > 0 && bs.bytePos < bs.byteLimit) {
			int rv = bs.bitPos - numBits;
			if (rv < 0) {
				// Masking with bitMasks[bitPos] also strips the sign extension of the signed byte.
				value |= (buffer[bs.bytePos] & bitMasks[bs.bitPos]) << -rv;
				numBits -= bs.bitPos;
				++bs.bytePos;
				bs.bitPos = 8;
			} else {
				value |= (buffer[bs.bytePos] >> rv) & bitMasks[numBits];
				bs.bitPos -= numBits;
				if (bs.bitPos == 0) { ++bs.bytePos; bs.bitPos = 8; }
				break;
			}
		}
		return value;
	}
	

	/**
	 * Must run before any read, and length must fit in the 300-byte buffer.
	 */
	static void initReader(BitReader bs, byte[] spsn, int offset, int length) {
	
		System.arraycopy(spsn, offset, buffer, 0, length);
		
		bs.bitBase = 0;  // don't care for H264
		bs.bytePos = 0;
		bs.byteLimit = length;
		bs.bitPos = 8;
	}
	
	private boolean isKnownSize(int width, int height) {
		int nSize = knownSizes.length;		
		for (int i = 0; i < nSize; ++i) {
			if (width == knownSizes[i][0] && height == knownSizes[i][1]) {
				Log.i("Resultaion","find the size of("+width+","+height +")" );
				return true;
			}
			
		}
		return false;
	}
	
	/**
	 * Decodes ue(v): it counts zero bits up to the first 1, which readBit also consumes, then
	 * reads that many bits and adds 2^zeros - 1. Example 00111: zeros is 2, diff is 3, the suffix
	 * 11 is 3, so the result is 6. Counting stops at 32 zeros or at byteLimit.
	 */
	static int readUnsignedExpGolomb(BitReader bs) {
		int zeros = 0;

		while (readBit(bs) == 0 && bs.bytePos < bs.byteLimit && zeros < 32) ++zeros;

		int diff = (1 << zeros) - 1;
		return diff + readBits(bs, zeros);
	}
	
	/**
	 * Maps ue codeNum to se(v), odd values positive and even values negative: 0→0, 1→1, 2→-1, 3→2,
	 * 4→-2.
	 */
	static int readSignedExpGolomb(BitReader bs) {
		int codeNum = readUnsignedExpGolomb(bs);
		return ((codeNum & 0x01) == 1) ? (codeNum + 1) / 2 : -(codeNum / 2);
	}


	/**
	 * Moves the cursor without reading or checking byteLimit. Example: skipping 8 from bitPos 3
	 * gives -5, so bytes is 13/8 = 1; the cursor moves one byte and bitPos is back at 3. Reaching
	 * exactly 0 also moves one byte and resets bitPos to 8.
	 */
	static void skipBits(BitReader bs, int numBits) {
		bs.bitPos -= numBits;
		if (bs.bitPos <= 0) {
			int bytes = (8 - bs.bitPos) / 8;
			bs.bytePos += bytes;
			bs.bitPos += 8 * bytes;
		}
	}

	/**
	 * Each read must match the SPS syntax in order, or every later field is misaligned. The first
	 * copied byte is read as profile_idc. Width, height and log2MaxFrameNum are set only when
	 * seq_parameter_set_id is below 32; otherwise the SpsInfo is returned as constructed.
	 */
	private SpsInfo parseSps(byte spsn[], int start, int length)
    {
		
		int profileIdc;
		int spsId;
		int log2MaxFrameNum;
		int picOrderCntType;
		// Default of 1 (4:2:0) applies to profiles that don't signal it, and it decides the crop
		// units below.
		int chromaFormatIdc = 1;
		BitReader bs = new BitReader(this);
		SpsInfo spsInfo = new SpsInfo(this);

		// init parse
		H264SpsParser.initReader(bs, spsn, start, length);
        int iPictureWidth, iPictureHeight;

		// read sps header
		profileIdc = readBits(bs,8);
		skipBits(bs,8);		// constraint_set_flags
		skipBits(bs,8);		// level_idc
		spsId = readUnsignedExpGolomb(bs);

		// process
		if (spsId < 32) {
			// Only these profiles carry chroma format, bit depth and scaling-list fields, which
			// must be consumed before the common fields.
			if (profileIdc == 100
					|| profileIdc == 110
					|| profileIdc == 122
					|| profileIdc == 244
					|| profileIdc == 44
					|| profileIdc == 83
					|| profileIdc == 86) {
				chromaFormatIdc = readUnsignedExpGolomb(bs);
				if (chromaFormatIdc == 3) {
					skipBits(bs, 1);	// separate_colour_plane_flag
				}
				int bitDepthLumaMinus8 = readUnsignedExpGolomb(bs);
				int bitDepthChromaMinus8 = readUnsignedExpGolomb(bs);

				skipBits(bs, 1);	// transform bypass flag
				int seqScalingMatrixPresentFlag = readBits(bs, 1);
				if (seqScalingMatrixPresentFlag != 0) {
					// Scaling lists are parsed only to advance the cursor: 8 lists, or 12 when
					// chromaFormatIdc is 3, the first six with 16 entries and the rest with 64.
					int limit = (3 != chromaFormatIdc) ? 8 : 12;

					for (int i = 0; i < limit; ++i) {
						int seqScalingListPresetFlag = readBits(bs, 1);
						if (seqScalingListPresetFlag != 0) {
							int sizeOfScalingList = (i < 6) ? 16 : 64;
							int lastScale = 8;
							int nextScale = 8;
							for (int j = 0; j < sizeOfScalingList; ++j) {
								// Once nextScale wraps to 0, the remaining entries of that list
								// consume no bits.
								if (nextScale != 0) {
									nextScale = (lastScale + readSignedExpGolomb(bs) + 256) % 256;
								}
								if (nextScale != 0) {
									lastScale = nextScale;
								}
							}
						}
					}
				}
			}
			// get log2MaxFrameNum for slice parser later
            log2MaxFrameNum = readUnsignedExpGolomb(bs);
            picOrderCntType = readUnsignedExpGolomb(bs);

            // Type 0 has one more ue field, which is read and discarded; type 2 has none.
            if( picOrderCntType == 0 )
            {
                readUnsignedExpGolomb(bs);
            }
            else if( picOrderCntType == 1 )
            {
                readBits(bs, 1);			// delta_pic_order_always_zero_flag
                readSignedExpGolomb(bs);				// offset_for_non_ref_pic
                readSignedExpGolomb(bs);				// offset_for_top_to_bottom_field
                int i = readUnsignedExpGolomb(bs);
                // Capping the count at 256 bounds the loop on a corrupt value.
                if(i > 256) i = 256;
                while(i>0)
                {
                    readSignedExpGolomb(bs);	// offset_for_ref_frame
                    i--;
                }
            }
			int max_num_ref_frames = readUnsignedExpGolomb(bs);
			skipBits(bs, 1);	// gaps_in_frame_num_value_allowed_flag

			int pic_width_in_mbs_minus1 = readUnsignedExpGolomb(bs);
			int pic_height_in_map_units_minus1 = readUnsignedExpGolomb(bs);

			int frame_mbs_only_flag = readBits(bs, 1);
			// Example: pic_width_in_mbs_minus1 119 gives 1920, and pic_height_in_map_units_minus1
			// 67 with frame_mbs_only_flag 1 gives 1088; with the flag at 0 the height doubles.
			iPictureWidth = (pic_width_in_mbs_minus1+1)*16;
			iPictureHeight = ( 2 - frame_mbs_only_flag )*(( pic_height_in_map_units_minus1 + 1 )*16);
			if (frame_mbs_only_flag == 0) {
				skipBits(bs, 1);	// mb_adaptive_frame_field_flag
			}
			skipBits(bs, 1);	// direct_8x8_inference_flag
			if (readBits(bs, 1) != 0) {	// frame_cropping_flag: the crop offsets are in chroma samples
				// The two reads per line are left+right, then top+bottom. Example: progressive
				// 4:2:0 with height 1088 and a bottom crop of 4 gives 1088 - 2*4 = 1080.
				int cropUnitX = (chromaFormatIdc == 1 || chromaFormatIdc == 2) ? 2 : 1;
				int cropUnitY = (chromaFormatIdc == 1 ? 2 : 1) * (2 - frame_mbs_only_flag);
				iPictureWidth -= cropUnitX * (readUnsignedExpGolomb(bs) + readUnsignedExpGolomb(bs));
				iPictureHeight -= cropUnitY * (readUnsignedExpGolomb(bs) + readUnsignedExpGolomb(bs));
			}
			Log.i("Resultaion","width:"+iPictureWidth+",iPictureHeight:"+iPictureHeight +",log2_max_frame_num:"+log2MaxFrameNum);
			//check iPicturewidth and iPictureHeight
			if (!isKnownSize(iPictureWidth, iPictureHeight)) {
				iPictureWidth = maxWidth;
				iPictureHeight = maxHeight;
				Log.i("Resultaion","reset iPictureWidth to max size" );
			}
			spsInfo.setWidth (iPictureWidth);
			spsInfo.setHeight(iPictureHeight);
			spsInfo.setLog2MaxFrameNum(log2MaxFrameNum);
		}
		return spsInfo;
	}

	/**
	 * Catches any exception from parseSps and keeps a newly built SpsInfo. It then sets a
	 * non-positive width or height to the max values, so callers get an SpsInfo rather than an
	 * exception.
	 */
	public SpsInfo parseResolution (byte[] spsn, int start, int length)
	{
		SpsInfo spsInfo = new SpsInfo(this);

		try {
			spsInfo = this.parseSps(spsn, start, length);
			
        } 
		catch (Exception e) {
				
            e.printStackTrace();
            System.out.println("Exception happend set widht and height to max");
        }

		if((spsInfo.getWidth () <= 0) || (spsInfo.getHeight() <= 0)){
			 spsInfo.setWidth(this.maxWidth);
			 spsInfo.setHeight(this.maxHeight);
			 System.out.println("getWidth or getHeight is less than 0 set to max value");
		}
	   			
		return spsInfo;
	}

} // class H264SpsParser
