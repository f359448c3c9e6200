/*
 * Loads the video2 native library and wraps its decoder. Construction calls initialize,
 * decodeFrame forwards ByteBuffers to decodeOneFrame, and cleanup calls destroy. Unlike the H264
 * classes, it does not extend Decode.
 */
package com.minovo.decoder;

import java.nio.ByteBuffer;

public class MPEG4Decode {
	static {
		System.loadLibrary("video2");
	}
	
	
	public MPEG4Decode()  {
        initialize();
    }
	
	
	public void cleanup() {
		destroy();
	}
	
	public int decodeFrame(ByteBuffer pInHeaderBuffer, int size, ByteBuffer pBuffer) {
        return decodeOneFrame(pInHeaderBuffer, size, pBuffer);
    }
	
    /**
     * Static, so every instance drives the same native entry points; each new instance calls
     * initialize again.
     */
    private static native long initialize();
    private static native int decodeOneFrame(ByteBuffer pInHeaderBuffer, int size, ByteBuffer pBuffer);
	private static native void destroy();
   
}
