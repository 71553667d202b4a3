package com.ztenv.record;

import android.util.Log;

import org.mp4parser.Container;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the platform's 3GP recording library. It collects the NAL units
 * it is given (from the first SPS on) as an Annex-B stream beside the record,
 * and on stop() muxes them into an MP4-family .3gp with the served mp4parser.
 */
public class Record3GP {
	private static final byte[] START_CODE = new byte[]{0, 0, 0, 1};
	private int frameRate = 10;
	private String directory = null;
	private String fileName = null;
	private File nalFile = null;
	private FileOutputStream nalStream = null;
	private boolean hasSps = false;

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public synchronized void start() {
		try {
			nalFile = new File(directory, fileName + ".264");
			nalStream = new FileOutputStream(nalFile);
		} catch (IOException e) {
			Log.e("Record3GP", "can not start: " + e.getMessage());
		}
	}

	public synchronized void write(byte[] nal, int length, int timestamp) {
		if (nalStream == null || length <= 0) {
			return;
		}
		if ((nal[0] & 0x1F) == 7) {
			hasSps = true;
		}
		try {
			if (hasSps) {
				nalStream.write(START_CODE);
				nalStream.write(nal, 0, length);
			}
		} catch (IOException e) {
			Log.e("Record3GP", "write failed: " + e.getMessage());
		}
	}

	public synchronized void stop() {
		if (nalStream == null) {
			return;
		}
		try {
			nalStream.close();
			nalStream = null;
			if (!hasSps) {
				return;
			}
			FileDataSourceImpl nals = new FileDataSourceImpl(nalFile);
			Movie movie = new Movie();
			movie.addTrack(new H264TrackImpl(nals, "eng", 90000, 90000 / frameRate));
			Container mp4 = new DefaultMp4Builder().build(movie);
			FileOutputStream out = new FileOutputStream(new File(directory, fileName));
			mp4.writeContainer(out.getChannel());
			out.close();
			nals.close();
		} catch (IOException e) {
			Log.e("Record3GP", "can not finish: " + e.getMessage());
		}
	}

	public synchronized void release() {
		if (nalFile != null) {
			nalFile.delete();
			nalFile = null;
		}
	}
}
