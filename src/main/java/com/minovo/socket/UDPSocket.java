/*
 * Receives an RTP stream over UDP. receive() opens the RTP and RTCP sockets and sends opening
 * packets to the remote RTP port. It then starts a heartbeat timer that sends a fixed RTCP packet,
 * a lost-packet-rating timer and a decode thread, and loops on the RTP socket, passing each
 * datagram to appendList as an exact-size array. The loop runs while recvRTP is set. close()
 * clears the flags, tears down the RTSP session, closes both sockets and cancels both timers, and
 * a blocked receive() then ends through an exception branch. Each failure branch sets ERRORCODE
 * and sends a UI message.
 */
package com.minovo.socket;

import android.util.Log;

import com.minovo.error.MINOVOStatusCode;
import com.minovo.ui.VideoPlayer;
import com.minovo.util.Consts;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class UDPSocket extends BaseSocket {
	/*
	 * member variables
	 */

	private static final String PLAYPAUSE = "PLAYPAUSE";

	private DatagramSocket udpSocket = null;
	private DatagramSocket RTCPSocket = null;
	private DatagramPacket datagramPacket = null;
	private byte[] recvRTPBuf = null;

	public UDPSocket(String url, int mode, VideoPlayer vp,
			RTPHandleH264 RTPHandlerH264) throws IllegalArgumentException {
		super(url, mode, vp, RTPHandlerH264);
	}

	@Override
	public boolean receive() {
		try {
			// If either local port is already bound, construction throws SocketException, which
			// ends in the first catch branch with the data-socket status code.
			udpSocket = new DatagramSocket(localRTPPort);
			RTCPSocket = new DatagramSocket(localRTCPPort);
			// A read that waits longer than soTimeout throws SocketTimeoutException, a subclass of
			// InterruptedIOException, so it lands in the read-timeout branch below.
			udpSocket.setSoTimeout(soTimeout);
			RTCPSocket.setSoTimeout(soTimeout);

			// Must follow the socket setup: the packets go out from udpSocket, so they leave from
			// localRTPPort, the port that then receives the stream.
			sendRTPHoleData(remoteRTPPort);

			/*
			 * Create for timer processing
			 */
			timer = new Timer();
			HeartBeatTask task = new HeartBeatTask();
			// The first heartbeat fires after heartDelay ms and then every heartPeroid ms on the
			// Timer's own thread, not on this receiving thread.
			timer.schedule(task, heartDelay, heartPeroid);

			lostPacketRatingTimer = new Timer();
			LostPacketRatingTask lostPacketRatingTask = new LostPacketRatingTask();
			lostPacketRatingTimer.schedule(lostPacketRatingTask, lostPacketRatingDelay, lostPacketRatingPeroid);

			/*
			 * Create for Decode processing
			 */
			Decode_Thread = new Thread(new DecodeThread(), "Decode Thread");
			Decode_Thread.start();

			/*
			 * Receive UDP message
			 */
			while (recvRTP) {
				/*
				 * Create a new buffer to store RTP data
				 */

				recvRTPBuf = new byte[RECVRTPSIZE];

				// getLength() reports the bytes actually received, which can be fewer than
				// RECVRTPSIZE.
				datagramPacket = new DatagramPacket(recvRTPBuf,
						recvRTPBuf.length);

				udpSocket.receive(datagramPacket);

				/*
				 * Get RTP data and the sequence number of RTP data
				 */

				RTPLen = datagramPacket.getLength();
				receivedDataBytes += RTPLen;
				receivedPacketsNum++;
				// Bytes 2 and 3 of the RTP header hold the big-endian sequence number; masking
				// with 0xFF stops sign extension, so bytes 0x12 and 0xF4 give 0x12F4 = 4852, not a
				// negative value.
				curSeqNum = (recvRTPBuf[2] & 0xFF) << 8
						| (recvRTPBuf[3] & 0xFF);

				// Seeds lastSeqNum with the first number seen, so the stream need not start at
				// zero.
				if (firstRTPPacket) {
					lastSeqNum = curSeqNum;
					firstRTPPacket = false;
				}

				// Trims the packet to its real size; a 1400-byte datagram yields a 1400-byte array
				// however large RECVRTPSIZE is.
				byte[] RTPData = new byte[RTPLen];
				System.arraycopy(recvRTPBuf, 0, RTPData, 0, RTPLen);
				recvRTPBuf = null;
				datagramPacket = null;

				appendList(RTPData, RTPLen);
			}
		} catch (SocketException e) {
			recvRTP = false;
			decodeRTP = false;
			ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_INITIAL_DATASOCKET;
			sendMessageToUI(Consts.MINOVO_ERROR_INITIAL_DATASOCKET);
			Log.e("SocketException", "SocketException" + e.getMessage());
			e.printStackTrace();
		} catch (InterruptedIOException e) {
			recvRTP = false;
			decodeRTP = false;
			ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_READING_TIMEOUT;
			sendMessageToUI(Consts.MINOVO_ERROR_READ_TIMEOUT);
			Log.e("InterruptedIOException", "InterruptedIOException"
					+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			recvRTP = false;
			decodeRTP = false;
			ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_IOEXCEPTION;
			sendMessageToUI(Consts.MINOVO_ERROR_IOEXCEPTION);
			Log.e("IOException", "IOException" + e.getMessage());
			e.printStackTrace();
		} 
		// Always returns false; control only gets here after the loop ends or an exception is
		// caught.
		return false;
	}

	/**
	 * RTP hole
	 */
	private void sendRTPHoleData(int port) {
		byte RTPHoleData[] = { -128, 96, 35, -57, -53, -77, -55, -104, 3, -112,
				42, -32 };
		try {

			InetAddress inetAddr = InetAddress.getByName(host);
			DatagramPacket pingPacket = new DatagramPacket(RTPHoleData,
					RTPHoleData.length, inetAddr, port);
			// Sent five times because UDP does not guarantee delivery; a failure only sets
			// ERRORCODE and does not stop receive().
			for (int i = 0; i < 5; i++) {
				udpSocket.send(pingPacket);
			}

		} catch (UnknownHostException e) {
			ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_UUKNOWNHOSTEXCEPTION;
			e.printStackTrace();
		} catch (IOException e) {
			ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_IOEXCEPTION;
			e.printStackTrace();
		}
	}

	/**
	 * RTCP hole
	 */
	private void SendRTCPData(int port) {
		// Bytes not assigned below stay zero; the packet goes out from RTCPSocket, so it leaves
		// from localRTCPPort.
		byte RTCPData[] = new byte[28];

		// RTCP header
		RTCPData[0] = -127;
		RTCPData[1] = -55;
		RTCPData[3] = 7;
		RTCPData[4] = -128;
		RTCPData[7] = 41;
		RTCPData[8] = 3;
		RTCPData[9] = -112;
		RTCPData[10] = 42;
		RTCPData[11] = -32;

		RTCPData[13] = -1;
		RTCPData[14] = -1;
		RTCPData[15] = -1;
		RTCPData[17] = 1;
		RTCPData[18] = 36;
		RTCPData[19] = 82;

		RTCPData[23] = 41;

		RTCPData[24] = 1;
		RTCPData[25] = 6;

		RTCPData[26] = 104;
		RTCPData[27] = 120;
		try {

			InetAddress inetAddr = InetAddress.getByName(host);
			DatagramPacket pingPacket = new DatagramPacket(RTCPData,
					RTCPData.length, inetAddr, port);
			RTCPSocket.send(pingPacket);

		} catch (UnknownHostException e) {
			ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_UUKNOWNHOSTEXCEPTION;
			e.printStackTrace();
		} catch (IOException e) {
			ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_IOEXCEPTION;
			e.printStackTrace();
		}
	}

	/**
	 * Clears both flags first so the receive loop stops on its next pass; the RTSP teardown is
	 * sent before the RTSP connection is closed.
	 */
	public synchronized void close() {
		recvRTP = false;
		decodeRTP = false;
		if (rtspSocket != null) {
			rtspSocket.doTeardown();
			sendMessageToUI(Consts.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_SUCCESS_INFO);
			rtspSocket.closeConection();
		}
		// Closing udpSocket unblocks a pending receive() with a SocketException.
		if (udpSocket != null) {
			udpSocket.close();
		}
		if (RTCPSocket != null) {
			RTCPSocket.close();
		}
		if (timer != null) {
			timer.cancel();
		}
		if (lostPacketRatingTimer != null) {
			lostPacketRatingTimer.cancel();
		}
		// Only the reference is dropped; the thread is not interrupted or joined here.
		if (Decode_Thread != null)
			Decode_Thread = null;
	}

	/*
	 * Periodically sends RTCP data to the remote RTCP port.
	 */
	private class HeartBeatTask extends TimerTask {

		@Override
		public void run() {
			SendRTCPData(remoteRTCPPort);
		}

	}

}
