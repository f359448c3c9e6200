/*
 * Callback contract for receiving RTSP message text and learning that a stream's connection has
 * ended.
 */
package com.minovo.interfaces;

public interface RtspListener {
	
	public void rtspMessageIndication( String message );
	
	public void rtspConnectionTerminated( int streamID );
	
}
