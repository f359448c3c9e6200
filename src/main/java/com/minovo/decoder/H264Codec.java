/*
 * Wraps the native decode-second library for byte-array H.264 decoding. The library loads once,
 * when the class is first used. The constructor then calls initialize, decodeFrame passes buffers
 * through decodeOneFrame with logging around the call, and cleanup calls destroy.
 */
package com.minovo.decoder;

import android.util.Log;

public class H264Codec extends Decode {
	private static String TAG = "H264Decode";
	static {
		Log.w(TAG, "before load lib");
		// Throws UnsatisfiedLinkError if the library cannot be found or loaded.
		System.loadLibrary("decode-second");
		Log.w(TAG, "after load lib");
	}
	
	
	public H264Codec()  {
		Log.w(TAG, "before use InitDecoder");
        initialize();
        Log.w(TAG, "after use InitDecoder");
    }

	public void cleanup() {
		destroy();
	}
	
	public int decodeFrame(byte[] pInHeaderBuffer, int size, byte[] pBuffer) {
    	Log.w(TAG, "before use decodeOneFrame");
        // Callers get whatever decodeOneFrame returns, not the input size.
        size = decodeOneFrame(pInHeaderBuffer, size, pBuffer);
        Log.w(TAG, "after use decodeOneFrame");
        return size;
    }
	
    public native long  initialize();
	public native int decodeOneFrame(byte[] pInHeaderBuffer, int size, byte[] pBuffer);
	public native void destroy();
   
}
