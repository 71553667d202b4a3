/*
 * Stand-in for the platform's native H.264 decoder library ("decoder") behind
 * com.mibetro.decoder.ZnvH264Decoder. It hands on to Debian's libavcodec and
 * writes each picture as I420 with a luma stride of width + 32 (chroma: half).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>

#define MAX_DECODERS 64

typedef struct {
	int width;
	int height;
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
} Decoder;

static Decoder *decoders[MAX_DECODERS];

static Decoder *find(jint handle)
{
	return handle > 0 && handle < MAX_DECODERS ? decoders[handle] : NULL;
}

JNIEXPORT jint JNICALL Java_com_mibetro_decoder_ZnvH264Decoder_createDecoder(JNIEnv *env, jobject self, jint width, jint height)
{
	for (int i = 1; i < MAX_DECODERS; i++) {
		if (!decoders[i]) {
			decoders[i] = calloc(1, sizeof(Decoder));
			decoders[i]->width = width;
			decoders[i]->height = height;
			return i;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mibetro_decoder_ZnvH264Decoder_openDecoder(JNIEnv *env, jobject self, jint handle)
{
	Decoder *d = find(handle);
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	if (!d || !codec)
		return -1;
	d->ctx = avcodec_alloc_context3(codec);
	d->ctx->thread_count = 1;
	d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (avcodec_open2(d->ctx, codec, NULL) < 0)
		return -1;
	d->pkt = av_packet_alloc();
	d->frame = av_frame_alloc();
	return 0;
}

/* > 0: a picture is in dst; 0: none yet; < 0: error */
JNIEXPORT jint JNICALL Java_com_mibetro_decoder_ZnvH264Decoder_decodeFrameToYuv(JNIEnv *env, jobject self, jint handle, jbyteArray src, jint len, jbyteArray dst)
{
	Decoder *d = find(handle);
	if (!d || !d->ctx || len <= 0 || av_new_packet(d->pkt, len) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, src, 0, len, (jbyte *)d->pkt->data);
	int ret = avcodec_send_packet(d->ctx, d->pkt);
	av_packet_unref(d->pkt);
	if (ret < 0)
		return -1;
	ret = avcodec_receive_frame(d->ctx, d->frame);
	if (ret == AVERROR(EAGAIN))
		return 0;
	if (ret < 0)
		return -1;

	int stride = d->width + 32;
	int w = d->frame->width < d->width ? d->frame->width : d->width;
	int h = d->frame->height < d->height ? d->frame->height : d->height;
	if ((*env)->GetArrayLength(env, dst) < stride * d->height * 3 / 2) {
		av_frame_unref(d->frame);
		return -1;
	}
	jbyte *out = (*env)->GetByteArrayElements(env, dst, NULL);
	for (int p = 0; p < 3; p++) {
		int shift = p ? 1 : 0;
		int planeStride = stride >> shift;
		int offset = p == 0 ? 0 : stride * d->height + (p - 1) * planeStride * (d->height >> 1);
		for (int y = 0; y < h >> shift; y++)
			memcpy(out + offset + y * planeStride, d->frame->data[p] + y * d->frame->linesize[p], w >> shift);
	}
	(*env)->ReleaseByteArrayElements(env, dst, out, 0);
	av_frame_unref(d->frame);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_mibetro_decoder_ZnvH264Decoder_closeDecoder(JNIEnv *env, jobject self, jint handle)
{
	Decoder *d = find(handle);
	if (!d)
		return -1;
	avcodec_free_context(&d->ctx);
	av_packet_free(&d->pkt);
	av_frame_free(&d->frame);
	free(d);
	decoders[handle] = NULL;
	return 0;
}
