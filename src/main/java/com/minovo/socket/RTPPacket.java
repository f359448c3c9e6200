/*
 * Holds the header fields and payload of one RTP packet as plain mutable state. It parses nothing
 * itself, so each field keeps zero or null until its setter runs.
 */
package com.minovo.socket;

/**
 * 
 * @brief RTPPacket类
 * @details 一个RTP报文的包头字段和负载，由BaseSocket.appendList填充，供DecodeThread按序列号取出
 */
public class RTPPacket {
	
	private long SSRC = 0;
	private byte payloadType = 0;
	private long timeStamp = 0;
	/**
	 * An int holds the full 16-bit range, 0 to 65535, without turning negative; the wrap test
	 * reads 65535 back.
	 */
	private int sequenceNumber = 0;
	private byte marker = 0;
	private byte[] data = null; //去掉12字节包头后的负载
	
	public void setSSRC( long SSRC ){
		this.SSRC = SSRC;
	}
	
	public void setPayloadType( byte payloadType ){
		this.payloadType = payloadType;
	}
	
	public void setTimeStamp( long timeStamp ){
		this.timeStamp = timeStamp;
	}
	
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	
	public void setSequenceNumber( int sequenceNumber ){
		this.sequenceNumber = sequenceNumber;
	}
	
	public void setMarker( byte marker ){
		this.marker = marker;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void setData( byte[] data ){
		this.data = data;
	}
	
}
