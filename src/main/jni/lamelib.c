/* JNI glue for yuku.lamelib.LameLib over libmp3lame. */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

#define GF(h) ((lame_global_flags *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_yuku_lamelib_LameLib_lame_1init(JNIEnv *env, jclass c) {
	return (jlong) (intptr_t) lame_init();
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1set_1num_1channels(JNIEnv *env, jclass c, jlong h, jint v) {
	return lame_set_num_channels(GF(h), v);
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1set_1in_1samplerate(JNIEnv *env, jclass c, jlong h, jint v) {
	return lame_set_in_samplerate(GF(h), v);
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1set_1out_1samplerate(JNIEnv *env, jclass c, jlong h, jint v) {
	return lame_set_out_samplerate(GF(h), v);
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1set_1brate(JNIEnv *env, jclass c, jlong h, jint v) {
	return lame_set_brate(GF(h), v);
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1init_1params(JNIEnv *env, jclass c, jlong h) {
	return lame_init_params(GF(h));
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1encode_1buffer(JNIEnv *env, jclass c, jlong h, jshortArray l, jshortArray r, jint n, jbyteArray out, jint size) {
	jshort *pl = (*env)->GetShortArrayElements(env, l, NULL);
	jshort *pr = (*env)->GetShortArrayElements(env, r, NULL);
	jbyte *po = (*env)->GetByteArrayElements(env, out, NULL);
	int res = lame_encode_buffer(GF(h), pl, pr, n, (unsigned char *) po, size);
	(*env)->ReleaseByteArrayElements(env, out, po, 0);
	(*env)->ReleaseShortArrayElements(env, r, pr, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, l, pl, JNI_ABORT);
	return res < 0 ? 0 : res;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1encode_1buffer_1interleaved(JNIEnv *env, jclass c, jlong h, jshortArray pcm, jint n, jbyteArray out, jint size) {
	jshort *pp = (*env)->GetShortArrayElements(env, pcm, NULL);
	jbyte *po = (*env)->GetByteArrayElements(env, out, NULL);
	int res = lame_encode_buffer_interleaved(GF(h), pp, n, (unsigned char *) po, size);
	(*env)->ReleaseByteArrayElements(env, out, po, 0);
	(*env)->ReleaseShortArrayElements(env, pcm, pp, JNI_ABORT);
	return res < 0 ? 0 : res;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1encode_1flush(JNIEnv *env, jclass c, jlong h, jbyteArray out, jint size) {
	jbyte *po = (*env)->GetByteArrayElements(env, out, NULL);
	int res = lame_encode_flush(GF(h), (unsigned char *) po, size);
	(*env)->ReleaseByteArrayElements(env, out, po, 0);
	return res < 0 ? 0 : res;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1close(JNIEnv *env, jclass c, jlong h) {
	return lame_close(GF(h));
}
