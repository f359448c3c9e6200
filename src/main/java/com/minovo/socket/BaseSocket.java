/*
 * Drives an RTSP session and buffers incoming RTP packets for H.264 analysis. connect runs
 * DESCRIBE, SETUP and PLAY on an RTSPSocket in that order, reports each step to the VideoPlayer's
 * handler and records the ports that SETUP settled. appendList parses each received packet into an
 * RTPPacket and inserts it into RTPList with the newest first; DecodeThread takes packets from the
 * oldest end and feeds them to RTPHandleH264. Both sides lock on the BaseSocket instance.
 * LostPacketRatingTask periodically turns the shared counters into a rate and loss string for the
 * UI.
 */
package com.minovo.socket;

import android.os.Message;

import com.minovo.error.MINOVOStatusCode;
import com.minovo.ui.VideoPlayer;
import com.minovo.util.Consts;
import com.minovo.util.RtspUrl;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @brief BaseSocket类
 * @details RTSP连接及RTP报文缓存的基类
 */
public class BaseSocket {
	
	protected static final String TAG = "UDPSocket";
	protected static final String TAG2 ="DeleteUDPSocket";
	protected RTSPSocket rtspSocket = null;
	protected static final int RTPPACKET_STOPPROCESS_NUM = 10; //rtp队列中至少保留的报文个数
	protected int RTPLen = 0;
	protected String url = null;
	protected String host = null; //rtsp://ip:port/xxx.sdp, host指的是ip
	protected int port = 0; //rtsp端口号
	protected String file = null;
	protected boolean stop = false; //true表示停止socket，false表示未停止socket
	protected long ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_NONE; //该值只在执行socket操作时，同步更新，异步不考虑
	/* socket接口命令的相关标识 */
	protected static int UDPMODE = 0;
	protected static int TCPMODE = 1;
	protected RtspUrl rtspURL = null;
	protected Thread Decode_Thread = null;
	protected Timer timer = null;  //心跳timer
	protected Timer lostPacketRatingTimer = null; //丢包timer
	/* UDP模式所用的变量 */
	protected LinkedList<Object> RTPList = new LinkedList<Object>(); //文件或码流rtp缓存
	protected static final int RTP_HEADER_SIZE = 12; //rtp报文的包头字节数12
	protected int localRTPPort = 0;
	protected int localRTCPPort = 0;
	protected int remoteRTPPort = 0;
	protected int remoteRTCPPort = 0;
	protected boolean recvRTP = true; //接收线程控制标识,true表示recvRTP线程继续运行，false表示recvRTP线程终止运行；
	protected boolean decodeRTP = true; //解码线程控制标识,true表示decodeRTP线程继续运行，false表示decodeRTP线程终止运行；
	protected static final int RTPLEN = 500; 
	protected static final int RECVRTPSIZE = 1500; //recvRTP接受的包的最大长度
	/**
	 * Holds either UDPMODE or TCPMODE and is passed unchanged to RTSPSocket in connect.
	 */
	protected int mode = UDPMODE;
	protected RTPHandleH264 RTPHandlerH264 = null;
	protected VideoPlayer vp = null;
	/* 码流速率和丢包率相关的变量                   */
	protected static final int heartDelay = 10; //心跳延迟的毫秒数
	protected static final int heartPeroid = 20000; //心跳周期毫秒数
	protected static final int lostPacketRatingDelay = 10; //码流速率和丢包率计算速率延迟毫秒数
	protected static final int lostPacketRatingPeroid = 3000; //码流速率和丢包率计算速率周期的毫秒数
	protected static final int CodeRatingConsts = 128;
	protected int receivedPacketsNum = 0; //已收到的rtp包
	protected int totalPacketsNum = 0; //(最后一个rtp序号-第一个rtp序号)，用于计算丢包率
	protected int receivedDataBytes = 0; //更新码流！每收到一个rtp包，就增加
	/**
	 * Sequence number at the end of the previous rating period; the rating task subtracts it from
	 * curSeqNum to get the expected packet count.
	 */
	protected int lastSeqNum = 0;
	protected int curSeqNum = 0;
	protected boolean firstRTPPacket = true;
	protected int soTimeout = 20000;
	protected Object synObject = new Object();
	
	protected static final String appendList = "appendList";
	protected static final String newTime = "newTime";
	protected static final String receivePacket = "receivePacket";
	protected static final String timeTest = "timeTest";
	protected static final String DatagramPacket = "DatagramPacket";
	protected static final String LOSTRATING = "LostRate";
	protected static final String SEQ = "SEQ";
	protected static final String PLAYPAUSE = "PLAYPAUSE";
	
	
	/**
	 * Splits the URL once into host, port and file through RtspUrl, and keeps the raw URL because
	 * connect passes it to RTSPSocket.
	 */
	public BaseSocket( String url, int mode, VideoPlayer vp, RTPHandleH264 RTPHandlerH264 ){
		this.rtspURL = new RtspUrl( url );
		this.host = rtspURL.getHost();
		this.port = rtspURL.getPort();
		this.file = rtspURL.getFile();
		this.mode = mode;
		this.url = url;
		this.vp = vp;
		this.RTPHandlerH264 = RTPHandlerH264;
	}

	/**
	 * Returns true only after DESCRIBE, SETUP and PLAY all succeed. On the first failure it posts
	 * the matching failed notice, copies RTSPSocket's error code into ERRORCODE, closes the RTSP
	 * connection and returns false, so the later steps never run.
	 */
	public boolean connect(){
		try{
			rtspSocket = new RTSPSocket( this.url, this.mode, this.vp );
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_RTSP_URL;
			return false;
		}
		if ( rtspSocket.doDescribe() ){
			sendMessageToUI(Consts.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_SUCCESS_INFO);
		} else {
			sendMessageToUI(Consts.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_FAILED_INFO);
			ERRORCODE = rtspSocket.getERRORCODE();
			rtspSocket.closeConection();
			return false;
		}
		if ( rtspSocket.doSetup() ){
			sendMessageToUI(Consts.NOTIFY_VIDEO_RTSP_SETUP_CONNECT_SUCCESS_INFO);
		} else {
			sendMessageToUI(Consts.NOTIFY_VIDEO_RTSP_SETUP_CONNECT_FAILED_INFO);
			ERRORCODE = rtspSocket.getERRORCODE();
			rtspSocket.closeConection();
			return false;
		}
		// The ports are read between SETUP and PLAY because the RTSP SETUP exchange is what
		// settles the transport; they stay stored even if PLAY then fails.
		this.localRTPPort = rtspSocket.getLocalRTPPort();
		this.localRTCPPort = rtspSocket.getLocalRTCPPort();
		this.remoteRTPPort = rtspSocket.getRemoteRTPPort();
		this.remoteRTCPPort = rtspSocket.getRemoteRTCPPort();
		if ( rtspSocket.doPlay() ){
			sendMessageToUI(Consts.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO);
		} else {
			sendMessageToUI(Consts.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_FAILED_INFO);
			ERRORCODE = rtspSocket.getERRORCODE();
			rtspSocket.closeConection();
			return false;
		}
		return true;
	}
	
	public boolean receive(){
		return true;
	}
	
	/**
	 * @brief 按照序列号的RTP报文插入RTP队列
	 * @details 将接收到的RTP报文按照序列号从大到小排序，队尾为序列号最小的报文，
	 * 以便于分析RTP时按照序列号从小到大的顺序进行分析。</br>
	 * <b>特殊说明</b>：</br>
	 * 1. 如果RTPList为空，直接加入RTPList，</br>
	 * 2. 如果RTPList不为空，插入到第一个序列号小于该报文序列号的报文之前，否则加到队尾</br>
	 * <b>案例：</b></br>
	 * list:[14][12][11]</br>
	 * insert:15 -> addFirst(insert)->[15][14][12][11]</br>
	 * insert:13 -> add(2,insert)->[15][14][13][12][11]</br>
	 * insert:9 -> addLast(insert)->[15][14][13][12][11][9]</br>
	 * @param server_packet rtp报文
	 * @param size rtp包的长度
	 */
	public void appendList( byte[] server_packet, int size ){
		// Anything shorter than the 12-byte fixed header, or with a size beyond the buffer, is
		// dropped without notice.
		if ( server_packet == null || size < RTP_HEADER_SIZE || size > server_packet.length ){
			return;
		}
		/* int型是四个字节 */
		int seq = ( server_packet[2]&0xff ) << 8 | ( server_packet[3]&0xff );
		// Byte 1 carries the marker in its top bit and the payload type in its low seven bits; for
		// 0xE0 the marker is 1 and the payload type is 96.
		byte payloadtype = (byte) ((server_packet[1] & 0xff) & 0x7f);
		byte marker = (byte)(((server_packet[1] & 0xff ) >> 7) & 0x01);
		// The timestamp and SSRC are built as an int, which goes negative when the top byte is
		// 0x80 or more; widening to long and masking with 0xffffffffL restores the unsigned 32-bit
		// value.
		long timestamp = (( server_packet[4]&0xff ) << 24 | ( server_packet[5]&0xff ) << 16 | ( server_packet[6]&0xff ) << 8 | ( server_packet[7]&0xff ))&0xffffffffL;		
		long ssrc = (( server_packet[8]&0xff ) << 24 | ( server_packet[9]&0xff ) << 16 | ( server_packet[10]&0xff ) << 8 | ( server_packet[11]&0xff ))&0xffffffffL;		
		RTPPacket rp = new RTPPacket();
		rp.setSSRC( ssrc );
		rp.setPayloadType( payloadtype );
		rp.setTimeStamp( timestamp );
		rp.setSequenceNumber( seq );
		rp.setMarker( marker );
		// Only the payload after the 12-byte header is copied, so the caller may reuse its buffer
		// once this returns.
		byte[] server_packet_newdata = new byte[size-RTP_HEADER_SIZE];
		System.arraycopy( server_packet, RTP_HEADER_SIZE, server_packet_newdata, 0, size-RTP_HEADER_SIZE );
		rp.setData( server_packet_newdata );
		/* 将server包按照序列号大小添加至RTPList中 */
			synchronized(this){
				RTPPacket insert = null;
				int size1 = RTPList.size();
				if ( size1 != 0 ){
					// Scans from the newest end and places the packet before the first entry it is
					// newer than. An equal sequence number does not count as newer, so a duplicate
					// is kept and lands after its twin. Example with [2][1][65534] and 65535
					// arriving: (short)(65535-2) is -3 and (short)(65535-1) is -2, while
					// (short)(65535-65534) is 1, so the packet goes in at index 2.
					for ( int i=0; i<size1; i++){
						insert = (RTPPacket) RTPList.get(i);
						if ( (short)( seq - insert.getSequenceNumber() ) > 0 ){ //compared modulo 65536, so newer stays newer across the wrap to 0
							if ( i == 0 ){ //i=0
								RTPList.addFirst( rp );
							} else { //1<=i<size1
								RTPList.add(i,rp);
							} 
							// Returning here releases the lock and skips the addLast below.
							return;
						} 
					}
					RTPList.addLast( rp ); //i=size1
				} else {
					RTPList.add(rp); //RTPList为空
				}
			}
	}
	
	/**
	 * @brief 分析RTP队列中的报文
	 * @details 队列中报文多于RTPPACKET_STOPPROCESS_NUM个时，取出序列号最小的报文交给H264分析
	 */
	protected class DecodeThread implements Runnable{

		@Override
		public void run() {
			// Loops until decodeRTP turns false and checks the queue without sleeping. The packet
			// is taken under the lock but analyzed outside it, so appendList is not blocked during
			// H.264 work.
			while( decodeRTP ){
				RTPPacket rtpP = null;
				synchronized( BaseSocket.this ){
					// Leaving RTPPACKET_STOPPROCESS_NUM packets queued gives a late packet time to
					// be sorted in before its neighbours are decoded; with 11 queued, one is taken
					// and 10 remain.
					if  ( RTPList.size() > RTPPACKET_STOPPROCESS_NUM ){ 
						rtpP = (RTPPacket)RTPList.getLast(); //取序列号最小的报文
						RTPList.removeLast(); //需要同步RTPList，否则会抛异常<java.util.ConcurrentModificationException>
					}
				}
				if ( rtpP != null ){
					// Packets reach the analyzer in ascending sequence order, together with their
					// sequence number.
					RTPHandlerH264.analyzeH264Data( rtpP.getData(), rtpP.getSequenceNumber() );
				}
			}
		}
	}
	
	/**
	 * @brief 向UI发送消息
	 * @param msgID 消息ID
	 */
	protected void sendMessageToUI( int msgID ){
		// Posts the ID to the VideoPlayer's image handler, so the UI reacts on that handler's
		// thread rather than on the socket thread.
		Message m =new Message();
		m.what = msgID;
		vp.getImageHandler().sendMessage(m);
	}
	
	/**
	 * @brief 向UI发送消息
	 * @param op 消息内容
	 * @param msgID 消息ID
	 */
	protected void sendMessageToUI( String op, int msgID ){
		Message m =new Message();
		m.what = msgID;
		// The text travels in obj so that the handler can display it.
		m.obj = op;
		vp.getImageHandler().sendMessage(m);
	}
	
	public long getERRORCODE() {
		return ERRORCODE;
	}
	
	public void setERRORCODE(long eRRORCODE) {
		ERRORCODE = eRRORCODE;
	}
	
	/**
	 * Runs on the rating timer. Each run reports the figures for the time since the previous run,
	 * then zeroes the byte and packet counters and moves lastSeqNum forward, so each report covers
	 * exactly one period.
	 */
	protected class LostPacketRatingTask extends TimerTask{
		@Override
		public void run(){
			// This is integer division, so a period with fewer than 384 bytes shows 0.
			int codeRating = receivedDataBytes/384;
			// Example: lastSeqNum 65530 and curSeqNum 5 give (short)(5-65530) = 11 expected
			// packets.
			totalPacketsNum = (short)(curSeqNum - lastSeqNum); //stays positive across the wrap to 0
			int lostPacketRating = 0;
			if ( totalPacketsNum != 0 ){
				// Example: 100 expected and 95 received give (5*100)/100 = 5 percent; the check
				// above avoids dividing by zero when the sequence did not advance.
				lostPacketRating = ( ( (totalPacketsNum-receivedPacketsNum )*100 ) /totalPacketsNum );
			}
			if ( codeRating < 0 ) codeRating = 0;
			// More packets can arrive than were expected, for instance with duplicates, which
			// would make the loss negative, so both figures are floored at 0.
			if ( lostPacketRating < 0 ) lostPacketRating = 0;
			StringBuffer sb = new StringBuffer(" ");
			// The resulting text looks like " 120kbps,5%", with a leading space.
			sb.append(codeRating).append("kbps,").append(lostPacketRating).append("%");
			String lostPacketAndCodeRating = sb.toString();
			sendMessageToUI( lostPacketAndCodeRating, Consts.LOST_PACKET_AND_CODE_RATING );
			receivedDataBytes = 0;
			receivedPacketsNum = 0;
			lastSeqNum = curSeqNum;
		}	
	}

}
