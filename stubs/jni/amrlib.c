/*
 * Stand-in for the platform's AMR-NB codec library behind
 * com.ztenv.amrlib.AMRNBEnDecode: decoding hands on to Debian's opencore-amrnb.
 */
#include <jni.h>
#include <stdint.h>
#include <opencore-amrnb/interf_dec.h>

JNIEXPORT jlong JNICALL Java_com_ztenv_amrlib_AMRNBEnDecode_createDecoder(JNIEnv *env, jclass cls)
{
	return (jlong)(intptr_t)Decoder_Interface_init();
}

/* one frame with its header byte in, 160 samples (320 bytes) out */
JNIEXPORT jint JNICALL Java_com_ztenv_amrlib_AMRNBEnDecode_decodeFrame(JNIEnv *env, jclass cls, jlong decoder, jbyteArray frame, jbyteArray pcm, jint bfi)
{
	unsigned char in[32] = {0};
	short out[160];
	jsize len = (*env)->GetArrayLength(env, frame);
	if ((*env)->GetArrayLength(env, pcm) < (jsize)sizeof(out))
		return -1;
	(*env)->GetByteArrayRegion(env, frame, 0, len < 32 ? len : 32, (jbyte *)in);
	Decoder_Interface_Decode((void *)(intptr_t)decoder, in, out, bfi);
	(*env)->SetByteArrayRegion(env, pcm, 0, sizeof(out), (jbyte *)out);
	return sizeof(out);
}

JNIEXPORT void JNICALL Java_com_ztenv_amrlib_AMRNBEnDecode_destroyDecoder(JNIEnv *env, jclass cls, jlong decoder)
{
	Decoder_Interface_exit((void *)(intptr_t)decoder);
}
