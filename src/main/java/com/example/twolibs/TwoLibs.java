/*
 * Wraps a native frame decoder from the "d-second" library: the constructor calls native
 * initialize, decodeFrame passes input and output buffers to native decodeOneFrame, and cleanup
 * calls native destroy. Width and height come back through the int arrays.
 */
package com.example.twolibs;

import android.util.Log;

public class TwoLibs {
	static {
		// Runs once when the class loads, before any native method here can be called.
		System.loadLibrary("d-second");
	}

	public TwoLibs(){
		// The long that initialize returns is discarded.
		initialize();
	}
	
	public int decodeFrame(byte[] in, int inLen, byte[] out, int[] width, int[] height){
		return decodeOneFrame(in, inLen, out, width, height);
	}
	
	public void cleanup(){
		destroy();
	}
	
	/**
	 * With timeTest true, logs the native call's wall-clock milliseconds at verbose level; either
	 * way the native return code is returned unchanged.
	 */
	public int decodeFrame(byte[] in, int inLen, byte[] out, int[] width, int[] height, boolean timeTest){
		int returnCode = 0;
		if(timeTest){
			long start = System.currentTimeMillis();
			returnCode = decodeOneFrame(in, inLen, out, width, height);
			long end = System.currentTimeMillis();
			Log.v("decodeFrame", "decodeFrame cost time" + (end - start) + "ms");
		} else {
			returnCode = decodeOneFrame(in, inLen, out, width, height);
		}
		return returnCode;
	}
	
	public native long initialize();

	public native int decodeOneFrame(byte[] in, int inLen, byte[] out,
			int[] width, int[] height);

	public native void destroy();
	
}
