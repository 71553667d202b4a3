#!/bin/sh
# Makes the stand-in camera's clips (committed beside this script):
# clip.264, 2 s of H.264 baseline at 352x288, 10 frames/s; clip.amr, 2 s of a 440 Hz tone in AMR-NB.
# Needs Debian's ffmpeg, gcc and libopencore-amrnb-dev.
set -e
cd "$(dirname "$0")"
ffmpeg -y -loglevel error -f lavfi -i testsrc=size=352x288:rate=10 -t 2 -c:v libx264 -profile:v baseline \
	-pix_fmt yuv420p -bsf:v h264_mp4toannexb -f h264 clip.264
gcc -O2 amrenc.c -o /tmp/amrenc -lopencore-amrnb -lm
/tmp/amrenc > clip.amr
