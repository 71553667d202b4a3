/*
 * Drives MediaStreamDecoder with H.264 access units loaded from the clips directory. Small NAL
 * units go as single packets and large ones as FU-A fragments, all with rising sequence numbers.
 * The tests check that a key frame followed by the next unit decodes to a padded 352-wide frame,
 * that decoding survives many resets, and that a lost fragment or slices without parameter sets
 * yield -1.
 */
package com.mibetro.stream;

import com.mibetro.media.TimestampedData;
import com.mibetro.ui.PlayerHost;
import com.mibetro.ui.VideoPlayer;

import camera.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** H.264 reassembly: single NAL units and FU-A fragments become decoded frames. */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamDecoderTest {
	private MediaStreamDecoder decoder;
	private List units;
	/**
	 * Shared across feed calls within a test, so every packet, whether sent or skipped, takes the
	 * next number.
	 */
	private int seq = 0;

	@Before
	public void setUp() throws Exception {
		PlayerHost.prepareDevice(1L << 30, false);
		VideoPlayer player = PlayerHost.open("http://127.0.0.1/no-stream");
		decoder = new MediaStreamDecoder(player);
		units = new StandInCamera("127.0.0.1", 0, new File("stubs/camera/clips")).accessUnits;
	}

	/** Feeds the unit's NAL units, big ones as FU-A fragments; skip names a fragment that is lost. */
	private int feed(List unit, int timestamp, int skip) {
		int result = 0;
		for (int n = 0; n < unit.size(); n++) {
			byte[] nal = (byte[]) unit.get(n);
			// NAL units of at most 1000 bytes go whole; feed returns the result of the last packet
			// it fed.
			if (nal.length <= 1000) {
				result = decoder.feedH264Packet(nal, seq++, timestamp);
				continue;
			}
			// The header byte is not copied but folded into the two FU bytes, so payload starts at
			// pos 1; a 2500-byte unit gives fragments of 1000, 1000 and 499 bytes at pos 1, 1001
			// and 2001.
			for (int pos = 1, fragment = 0; pos < nal.length; pos += 1000, fragment++) {
				int len = Math.min(1000, nal.length - pos);
				byte[] fu = new byte[2 + len];
				// FU indicator: the F and NRI bits of the original header, with type 28.
				fu[0] = (byte) ((nal[0] & 0xE0) | 28);
				// FU header: start bit 0x80 on the first fragment, end bit 0x40 on the one that
				// reaches the end, and the original NAL type in the low five bits.
				fu[1] = (byte) ((pos == 1 ? 0x80 : 0) | (pos + len >= nal.length ? 0x40 : 0) | (nal[0] & 0x1F));
				System.arraycopy(nal, pos, fu, 2, len);
				// A skipped fragment still uses up its sequence number, so the decoder sees a gap
				// rather than a shorter unit.
				if (fragment == skip) {
					seq++;
				} else {
					result = decoder.feedH264Packet(fu, seq++, timestamp);
				}
			}
		}
		return result;
	}

	@Test
	public void fragmentsOfAKeyFrameDecodeToAFrameOfTheStreamsSize() {
		// The first unit's last NAL must exceed 2000 bytes, so it goes as at least two fragments;
		// the lost-fragment test depends on this when it drops fragment 1.
		assertTrue(((byte[]) ((List) units.get(0)).get(((List) units.get(0)).size() - 1)).length > 2000);
		// Feeding the key frame returns 1; the test reads the frame only after it has also fed the
		// next unit, at timestamp 9000.
		assertEquals(1, feed((List) units.get(0), 0, -1));
		feed((List) units.get(1), 9000, -1);
		TimestampedData frame = decoder.getDecodedFrame();
		assertNotNull(frame);
		assertEquals(352, decoder.getVideoWidth());
		// The frame is expected to be YUV 4:2:0 with rows 32 bytes wider than the picture: (352 +
		// 32) * 288 * 3 / 2 = 165888 bytes.
		assertEquals((352 + 32) * 288 * 3 / 2, frame.getData().length);
		int sum = 0;
		for (int i = 0; i < 352; i++) {
			// Sums row 100 of the luma plane; an average above 40 per pixel shows a real picture
			// rather than a blank buffer.
			sum += frame.getData()[100 * (352 + 32) + i] & 0xFF;
		}
		assertTrue("luma " + sum, sum > 352 * 40);
	}

	@Test
	public void aNewPlayClosesTheDecodersOfTheLastOne() {
		// more plays than the native library holds decoders at once
		for (int play = 0; play < 64; play++) {
			// Timestamps keep rising across plays: play 2 feeds 36000 and then 45000.
			decoder.reset();
			feed((List) units.get(0), 2 * play * 9000, -1);
			feed((List) units.get(1), (2 * play + 1) * 9000, -1);
			assertNotNull("play " + play, decoder.getDecodedFrame());
		}
	}

	@Test
	public void aLostFragmentDropsTheKeyFrame() {
		// Dropping fragment 1 of the key frame makes feed return -1, and the unit after it is
		// refused as well.
		assertEquals(-1, feed((List) units.get(0), 0, 1));
		assertEquals(-1, feed((List) units.get(1), 9000, -1));
	}

	@Test
	public void slicesBeforeParameterSetsAreRefused() {
		// With no key frame fed first, the second unit alone is refused with -1.
		assertEquals(-1, feed((List) units.get(1), 9000, -1));
	}
}
