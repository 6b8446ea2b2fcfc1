/* JNI glue for yuku.vorbislib.VorbisEncoder over libvorbisenc, libvorbis and libogg. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <vorbis/vorbisenc.h>

typedef struct {
	int channels;
	ogg_stream_state os;
	vorbis_info vi;
	vorbis_comment vc;
	vorbis_dsp_state vd;
	vorbis_block vb;
	unsigned char *buf;
	long len, cap;
} state;

static void put(state *s, const unsigned char *p, long n) {
	if (s->len + n > s->cap) {
		s->cap = (s->len + n) * 2;
		s->buf = realloc(s->buf, s->cap);
	}
	memcpy(s->buf + s->len, p, n);
	s->len += n;
}

static void put_page(state *s, ogg_page *og) {
	put(s, og->header, og->header_len);
	put(s, og->body, og->body_len);
}

static jint take(JNIEnv *env, state *s, jbyteArray out, jint out_size) {
	long n = s->len < out_size ? s->len : out_size;
	if (n < 0) n = 0;
	(*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) s->buf);
	memmove(s->buf, s->buf + n, s->len - n);
	s->len -= n;
	return n;
}

static void drain(state *s) {
	ogg_packet op;
	ogg_page og;
	while (vorbis_analysis_blockout(&s->vd, &s->vb) == 1) {
		vorbis_analysis(&s->vb, NULL);
		vorbis_bitrate_addblock(&s->vb);
		while (vorbis_bitrate_flushpacket(&s->vd, &op)) {
			ogg_stream_packetin(&s->os, &op);
			while (ogg_stream_pageout(&s->os, &og)) put_page(s, &og);
		}
	}
}

static void release(state *s) {
	ogg_stream_clear(&s->os);
	vorbis_block_clear(&s->vb);
	vorbis_dsp_clear(&s->vd);
	vorbis_comment_clear(&s->vc);
	vorbis_info_clear(&s->vi);
	free(s->buf);
	free(s);
}

JNIEXPORT jint JNICALL Java_yuku_vorbislib_VorbisEncoder_init(JNIEnv *env, jobject o, jint channels, jint rate, jfloat quality, jbyteArray out, jint out_size, jlongArray addr) {
	state *s = calloc(1, sizeof(state));
	ogg_packet h, hc, hcode;
	ogg_page og;
	jlong a = 0;
	int res;
	s->channels = channels;
	vorbis_info_init(&s->vi);
	res = vorbis_encode_init_vbr(&s->vi, channels, rate, quality);
	if (res) {
		vorbis_info_clear(&s->vi);
		free(s);
		(*env)->SetLongArrayRegion(env, addr, 0, 1, &a);
		return res < 0 ? res : -1;
	}
	vorbis_comment_init(&s->vc);
	vorbis_analysis_init(&s->vd, &s->vi);
	vorbis_block_init(&s->vd, &s->vb);
	ogg_stream_init(&s->os, rand());
	vorbis_analysis_headerout(&s->vd, &s->vc, &h, &hc, &hcode);
	ogg_stream_packetin(&s->os, &h);
	ogg_stream_packetin(&s->os, &hc);
	ogg_stream_packetin(&s->os, &hcode);
	while (ogg_stream_flush(&s->os, &og)) put_page(s, &og);
	if (s->len > out_size) {
		release(s);
		(*env)->SetLongArrayRegion(env, addr, 0, 1, &a);
		return -1;
	}
	a = (jlong) (intptr_t) s;
	(*env)->SetLongArrayRegion(env, addr, 0, 1, &a);
	return take(env, s, out, out_size);
}

JNIEXPORT jint JNICALL Java_yuku_vorbislib_VorbisEncoder_encode_1block(JNIEnv *env, jobject o, jlong addr, jshortArray in, jint offset, jint count, jbyteArray out, jint out_size) {
	state *s = (state *) (intptr_t) addr;
	int frames = count / s->channels;
	if (frames > 0) {
		jshort *p = (*env)->GetShortArrayElements(env, in, NULL);
		float **b = vorbis_analysis_buffer(&s->vd, frames);
		int i, c;
		for (i = 0; i < frames; i++)
			for (c = 0; c < s->channels; c++)
				b[c][i] = p[offset + i * s->channels + c] / 32768.f;
		(*env)->ReleaseShortArrayElements(env, in, p, JNI_ABORT);
		vorbis_analysis_wrote(&s->vd, frames);
		drain(s);
	}
	return take(env, s, out, out_size);
}

JNIEXPORT jint JNICALL Java_yuku_vorbislib_VorbisEncoder_encode_1last(JNIEnv *env, jobject o, jlong addr, jbyteArray out, jint out_size) {
	state *s = (state *) (intptr_t) addr;
	ogg_page og;
	jint n;
	vorbis_analysis_wrote(&s->vd, 0);
	drain(s);
	while (ogg_stream_flush(&s->os, &og)) put_page(s, &og);
	n = take(env, s, out, out_size);
	release(s);
	return n;
}
