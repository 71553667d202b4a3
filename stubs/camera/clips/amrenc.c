/* Writes a 2 s, 440 Hz AMR-NB clip (MR122) to stdout with opencore-amrnb. */
#include <math.h>
#include <stdio.h>
#include <opencore-amrnb/interf_enc.h>

int main(void)
{
	void *enc = Encoder_Interface_init(0);
	short pcm[160];
	unsigned char frame[64];
	fwrite("#!AMR\n", 1, 6, stdout);
	for (int f = 0; f < 100; f++) {
		for (int i = 0; i < 160; i++)
			pcm[i] = (short)(8000 * sin(2 * M_PI * 440 * (f * 160 + i) / 8000.0));
		int n = Encoder_Interface_Encode(enc, MR122, pcm, frame, 0);
		fwrite(frame, 1, n, stdout);
	}
	Encoder_Interface_exit(enc);
	return 0;
}
