/*
 * Feeds hand-built RTP datagrams to BaseSocket.appendList and reads back RTPList, which must hold
 * parsed RTPPacket objects with the highest sequence number first. Datagrams under 12 bytes, or
 * whose given length runs past the array, must be left out. Numbers just after the wrap from 65535
 * to 0 count as newest.
 */
package com.minovo.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseSocketTest {
	/**
	 * Version 2 (0x80) and payload type 96, with the sequence number big-endian in bytes 2 and 3,
	 * then the payload; timestamp and SSRC stay zero.
	 */
	private static byte[] rtp(int seq, byte... payload) {
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte) 0x80;
		packet[1] = 96;
		packet[2] = (byte) (seq >> 8);
		packet[3] = (byte) seq;
		System.arraycopy(payload, 0, packet, 12, payload.length);
		return packet;
	}

	@Test
	public void appendListKeepsPacketsBySequenceSmallestLastAndDropsShortOnes() {
		BaseSocket socket = new BaseSocket("rtsp://127.0.0.1:554/s", 0, null, null);
		for (int seq : new int[] { 14, 12, 11, 15, 13, 9, 300 }) {
			byte[] packet = rtp(seq, (byte) seq);
			socket.appendList(packet, packet.length);
		}
		socket.appendList(new byte[11], 11);
		socket.appendList(rtp(20), 40);
		// 300 uses both sequence bytes (0x01, 0x2C) yet must still sort as largest; its one-byte
		// payload is (byte) 300, which the payload check compares too.
		int[] order = { 300, 15, 14, 13, 12, 11, 9 };
		assertEquals(order.length, socket.RTPList.size());
		for (int i = 0; i < order.length; i++) {
			RTPPacket packet = (RTPPacket) socket.RTPList.get(i);
			assertEquals(order[i], packet.getSequenceNumber());
			assertArrayEquals(new byte[] { (byte) order[i] }, packet.getData());
		}
	}

	@Test
	public void appendListKeepsNumbersAfterTheWrapToZeroAsNewest() {
		BaseSocket socket = new BaseSocket("rtsp://127.0.0.1:554/s", 0, null, null);
		for (int seq : new int[] { 65534, 0, 65535, 1 }) {
			socket.appendList(rtp(seq), 12);
		}
		// Descending order across the wrap: 1 and 0 sort before 65535 and 65534.
		int[] order = { 1, 0, 65535, 65534 };
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], ((RTPPacket) socket.RTPList.get(i)).getSequenceNumber());
		}
	}
}
