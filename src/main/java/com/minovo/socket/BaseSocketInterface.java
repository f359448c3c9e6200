/*
 * Contract for connecting a stream source, receiving, and queuing raw RTP packets with their size.
 */
package com.minovo.socket;

public interface BaseSocketInterface {

	public boolean connect();
	
	public boolean receive();
	
	public void appendList( byte[] server_packet, int size );

}
