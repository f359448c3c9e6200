/*
 * Declares the same ByteBuffer decode entry points as MPEG4Decode, plus a separate byte-array set
 * (InitDecoder, DecoderNal, UninitDecoder). Unlike H264Codec, its static block and constructor
 * only log: they load no library and call no native initializer. decodeFrame and cleanup call the
 * static natives directly.
 */
package com.minovo.decoder;

import android.util.Log;

import java.nio.ByteBuffer;

public class H264Decode extends Decode {
	private static String TAG = "H264Decode";
	static {
		Log.w(TAG, "before load lib");
		Log.w(TAG, "after load lib");
	}
	
	
	public H264Decode()  {
		Log.w(TAG, "before use InitDecoder");
        Log.w(TAG, "after use InitDecoder");
    }
	
	
	public void cleanup() {
		destroy();
	}
	
	public int decodeFrame(ByteBuffer pInHeaderBuffer, int size, ByteBuffer pBuffer) {
        // Forwards the arguments unchanged; the static native is not bound to this instance.
        return decodeOneFrame(pInHeaderBuffer, size, pBuffer);
    }
	
    private static native long  initialize();
    private static native int decodeOneFrame(ByteBuffer pInHeaderBuffer, int size, ByteBuffer pBuffer);
	private static native void destroy();
	
	/**
	 * These public instance methods are independent of the private static ByteBuffer methods that
	 * decodeFrame and cleanup use.
	 */
	public native  int InitDecoder();
	public native int  DecoderNal(byte[] inputNal, int nNalLen, byte[] outputbuf);
	
    public native int UninitDecoder();
}
