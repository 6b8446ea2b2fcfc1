/*
 * Wraps a native Vorbis encoder. The constructor loads its three native libraries, and init
 * creates the encoder and keeps its address. encode_block and encode_last pass that address back
 * to native code along with caller-supplied output buffers. init must run first.
 */
package yuku.vorbislib;

import android.content.Context;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

public class VorbisEncoder {
	/**
	 * Native encoder address stored by init; it stays zero until init runs.
	 */
	long native_addr;
	
	public VorbisEncoder(Context context, ReLinker.Logger logger) {
		ReLinker.log(logger).loadLibrary(context, "ogg");
		ReLinker.log(logger).loadLibrary(context, "vorbis");
		ReLinker.log(logger).loadLibrary(context, "vorbis-stream");
	}
	
	public int init(int numChannel, int sampleRate, float quality, byte[] out) {
		// A one-element array lets the native init hand the address back as an output parameter.
		long[] addr = {0};
		int res = init(numChannel, sampleRate, quality, out, out.length, addr);
		native_addr = addr[0];
		Log.d("vorbislib", "init returns object addr 0x" + Long.toHexString(native_addr));
		return res;
	}
	
	public int encode_block(short[] in_short, int offset, int count, byte[] out) {
		// Passing out.length as out_size keeps the limit equal to the real array size.
		return encode_block(native_addr, in_short, offset, count, out, out.length);
	}
	
	public int encode_last(byte[] out) {
		return encode_last(native_addr, out, out.length);
	}
	

	/**
	 * @param out_size should not exceed the actual size of the array out
	 */
	private native int init(int numChannel, int sampleRate, float quality, byte[] out, int out_size, long[] addr);

	/**
	 * @param out_size should not exceed the actual size of the array out
	 */
	private native int encode_block(long addr, short[] in_short, int offset, int count, byte[] out, int out_size);

	private native int encode_last(long addr, byte[] out, int out_size);
}
