/*
 * Receives RTP data interleaved on a plain TCP socket. receive opens the socket, writes a
 * SIP-style INFO message carrying the RTSP session id, and starts a heartbeat timer, a lost-packet
 * timer and the decode thread. It then loops reading 4-byte frame headers and frame bodies,
 * handing channel 0 packets to appendList and updating packet and sequence counters. The loop
 * blocks the calling thread until close clears recvTCP or closes the stream under a blocked read,
 * a read fails, or the stream ends, and receive returns false in every case. close tears down the
 * RTSP session, closes the streams and socket, and cancels both timers.
 */
package com.minovo.socket;

import android.util.Log;

import com.minovo.error.MINOVOStatusCode;
import com.minovo.ui.VideoPlayer;
import com.minovo.util.Consts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host, port, timers, counters, rtspSocket and error code it uses are inherited from
 * BaseSocket.
 */
public class TCPSocket extends BaseSocket
{
    
    // TCP准备
    private Socket sc = null;
    
    // TCP通信data
    private InputStream is = null;
    
    private OutputStream os = null;
    
    // TCP要用
    private boolean recvTCP = true;
    
    /**
     * Buffer for one frame header. It is allocated at the start of each frame and dropped after
     * it.
     */
    private byte[] TCPHeaderData = null;
    
    /**
     * One interleave header: a 0x24 marker byte, a channel byte and a 16-bit big-endian body
     * length.
     */
    private static final int TCP_HEADER_SIZE = 4;
    
    /**
     * The first two header bytes of a channel 0 frame, the only frames receive queues.
     */
    private static final int TCPFLAG = 0x2400;
    
    /**
     * Offset of the header inside TCPHeaderData. It stays 0 in all the code shown.
     */
    private int readPos = 0;
    
    public TCPSocket(String url, int mode, VideoPlayer vp, RTPHandleH264 RTPHandlerH264)
        throws IllegalArgumentException
    {
        super(url, mode, vp, RTPHandlerH264);
    }
    
    /**
     * 建立TCP连接
     */
    private boolean setUpRTPConn()
    {
        boolean success = false;
        try
        {
            // soTimeout makes a stalled read throw SocketTimeoutException, which receive turns
            // into a read-timeout error.
            sc = new Socket(host, port);
            sc.setSoTimeout(soTimeout);
            
            is = sc.getInputStream();
            os = sc.getOutputStream();
            
            // 连接已建立，后续发送失败不影响返回值
            success = true;
            
            // The body carries the RTSP session id, so this needs a completed doSetup on
            // rtspSocket.
            String infoData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" + "<Message Version=\"1.0\">"
                    + "<Header Destination_ID=\"\" Message_Type=\"Media_Info\" Sequence_Number=\"\" "
                    + "Session_ID=\"\" Source_ID=\"\"/><parameters><callid>" + rtspSocket.getSessionId()
                    + "</callid><type>cu</type></parameters></Message>" + "\r\n" + "\r\n";
            // Header lines, then a blank line, then infoData; Content-Length is infoData.length().
            String infoHead = "INFO zxvnms SIP/2.0" + "\r\n" + "CSeq: 0" + "\r\n" + "Call-ID: 123" + "\r\n"
                    + "Content-Length: " + infoData.length() + "\r\n" + "From: zxvnms2.0" + "\r\n" + "To: zxvnms3.0"
                    + "\r\n" + "Via: SIP/2.0/TCP" + "\r\n" + "\r\n";
            
            os.write((infoHead + infoData).getBytes());
            os.flush();
        }
        catch(UnknownHostException e)
        {
            ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_UUKNOWNHOSTEXCEPTION;
            e.printStackTrace();
            
        }
        catch(IOException e)
        {
            ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_IOEXCEPTION;
            e.printStackTrace();
            
        }
        
        return success;
    }
    
    @Override
    public boolean receive()
    {
        // If the socket cannot be opened, no timer or thread is started and the error code from
        // setUpRTPConn stays set.
        if(setUpRTPConn())
        {
            // 启动心跳线程
            timer = new Timer();
            TimerTask sendHeartBeat = new HeartBeatTask();
            // heartDelay and heartPeroid from BaseSocket set when the first heartbeat goes out and
            // how often it repeats.
            timer.schedule(sendHeartBeat, heartDelay, heartPeroid);
            
            // 启动丢包率timer
            lostPacketRatingTimer = new Timer();
            TimerTask lostPacketRating = new LostPacketRatingTask();
            lostPacketRatingTimer.schedule(lostPacketRating, lostPacketRatingDelay, lostPacketRatingPeroid);
            
            // 启动解码线程
            Decode_Thread = new Thread(new DecodeThread(), "Decode Thread");
            // The decode thread is started before any data is queued, so it must cope with an
            // empty list.
            Decode_Thread.start();
            
            while(true == recvTCP)
            {
                TCPHeaderData = new byte[TCP_HEADER_SIZE];
                byte[] tmpRTPData = null;
                int recvHeader = 0;
                int lenHeader = TCP_HEADER_SIZE;
                
                // A read may return fewer bytes than asked, so this loop repeats until all 4
                // header bytes are in. It writes at recvHeader and asks only for the remainder.
                while(lenHeader > 0)
                {
                    int nRev = 0;
                    try
                    {
                        nRev = is.read(TCPHeaderData, recvHeader, lenHeader);
                        receivedDataBytes += nRev;
                        
                        if(-1 == nRev)
                        {
                            ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_READ_ENDOF_STREAM;
                            
                            return false;
                        }
                    }
                    catch(SocketTimeoutException e)
                    {
                        recvRTP = false;
                        decodeRTP = false;
                        ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_READING_TIMEOUT;
                        sendMessageToUI(Consts.MINOVO_ERROR_READ_TIMEOUT);
                        Log.e("SocketTimeoutException", "SocketTimeoutException" + e.getMessage());
                        e.printStackTrace();
                        return false;
                    }
                    catch(IOException e)
                    {
                        recvRTP = false;
                        decodeRTP = false;
                        ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_IOEXCEPTION;
                        sendMessageToUI(Consts.MINOVO_ERROR_IOEXCEPTION);
                        Log.e("IOException", "IOException" + e.getMessage());
                        e.printStackTrace();
                        return false;
                    }
                    lenHeader -= nRev;
                    recvHeader += nRev;
                }
                
                // Header 24 00 05 DC gives TCP_FLAG 0x2400 and RTPLen 0x05DC = 1500. A header of
                // 24 01 00 20 has a 32-byte body that is read and dropped, because 0x2401 is not
                // TCPFLAG.
                int TCP_FLAG = (TCPHeaderData[readPos] & 0xff) << 8 | (TCPHeaderData[readPos + 1] & 0xff);
                // Every frame starting with 0x24 (the '$' marker of RTSP interleaving) is read whole,
                // so the next header starts after it. Only channel 0 frames longer than the fixed
                // RTP header (12 bytes) are queued. Any other header leaves tmpRTPData null and
                // queues nothing.
                if(0x24 == (TCP_FLAG >> 8))
                {
                    RTPLen = (TCPHeaderData[readPos + 2] & 0xff) << 8 | (TCPHeaderData[readPos + 3] & 0xff);
                    // A zero length reads nothing and leaves tmpRTPData null, so the frame is
                    // skipped.
                    if(RTPLen > 0)
                    {
                        tmpRTPData = new byte[RTPLen];
                        int recvCount = 0;
                        int length = RTPLen;
                        
                        // Same partial-read pattern as the header loop, filling the body at
                        // recvCount.
                        while(length > 0)
                        {
                            int nRev = 0;
                            try
                            {
                                nRev = is.read(tmpRTPData, recvCount, length);
                                receivedDataBytes += nRev;
                                if(-1 == nRev)
                                {
                                    ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_READ_ENDOF_STREAM;
                                    return false;
                                }
                            }
                            catch(SocketTimeoutException e)
                            {
                                recvRTP = false;
                                decodeRTP = false;
                                ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_READING_TIMEOUT;
                                sendMessageToUI(Consts.MINOVO_ERROR_READ_TIMEOUT);
                                Log.e("SocketTimeoutException", "SocketTimeoutException" + e.getMessage());
                                e.printStackTrace();
                                return false;
                            }
                            catch(IOException e)
                            {
                                recvRTP = false;
                                decodeRTP = false;
                                ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_IOEXCEPTION;
                                sendMessageToUI(Consts.MINOVO_ERROR_IOEXCEPTION);
                                e.printStackTrace();
                                return false;
                            }
                            if(nRev == 0)
                            {
                                // socket出问题，什么也读取不到，一直循环会占用CPU
                                ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_READ_DATANUMBER_ZERO;
                                recvTCP = true;
                                return false;
                            }
                            length -= nRev;
                            recvCount += nRev;
                        }
                    }
                }
                // For example, a 1500-byte channel 0 frame is queued. A 12-byte one is not, since
                // RTPLen must exceed RTP_HEADER_SIZE.
                if(tmpRTPData != null && TCPFLAG == TCP_FLAG && RTPLen > RTP_HEADER_SIZE)
                {
                    
                    // 收包数统计
                    receivedPacketsNum++;
                    
                    // 记录序列号
                    curSeqNum = (tmpRTPData[2] & 0xff) << 8 | (tmpRTPData[3] & 0xff);
                    // The first queued packet seeds lastSeqNum, so counting starts from it and not
                    // from zero.
                    if(firstRTPPacket)
                    {
                        lastSeqNum = curSeqNum;
                        firstRTPPacket = false;
                    }
                    // Queues the whole packet, RTP header included, with its length.
                    appendList(tmpRTPData, RTPLen);
                }
                TCPHeaderData = null;
            }
        }
        else
        {
            return false;
        }
        // Reached only when recvTCP turns false between frames.
        Decode_Thread = null;
        return false;
        
    }
    
    // 关闭Socket
    public synchronized void close() throws IOException
    {
        recvTCP = false;
        decodeRTP = false;
        
        // 释放RTSP连接
        if(null != rtspSocket)
        {
            rtspSocket.doTeardown();
            sendMessageToUI(Consts.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_SUCCESS_INFO);
            rtspSocket.closeConection();
        }
        
        // close TCP
        if(null != is)
        {
            is.close();
        }
        
        if(null != os)
        {
            os.close();
        }
        
        if(null != sc)
        {
            sc.close();
        }
        
        // 取消心跳
        if(null != timer)
        {
            timer.cancel();
            timer = null;
        }
        
        if(null != lostPacketRatingTimer)
        {
            lostPacketRatingTimer.cancel();
            lostPacketRatingTimer = null;
        }
        
        // 关闭Decode thread
        if(null != Decode_Thread)
        {
            // Only the reference is dropped. The thread itself is not stopped here.
            Decode_Thread = null;
        }
    }
    
    /**
     * 清理各种资源
     */
    public void clean()
    {
        
    }
    /**
     * 发送RTCP包
     */
    private void SendRTCPData(OutputStream output){
        byte[] data = new byte[28];

        data[0] = (byte) 0x81;
        data[1] = (byte) 0xC9;
        data[3] = (byte) 0x07;

        data[4] = (byte) 0x80;
        data[7] = (byte) 0x29;
        data[8] = (byte) 0x03;
        data[9] = (byte) 0x90;
        data[10] = (byte) 0x2a;
        data[11] = (byte) 0xe0;
        data[13] = (byte) (0xff);
        data[14] = (byte) (0xff);
        data[15] = (byte) (0xff);

        data[17] = (byte) (0x01);
        data[18] = (byte) (0x24);
        data[19] = (byte) (0x52);

        data[23] = (byte) (0x29);

        data[24] = (byte) (0x01);
        data[25] = (byte) (0x06);
        data[26] = (byte) (0x68);
        data[27] = (byte) (0x78);
        /**********发送RTCP包**********/
        
            try
            {
                output.write(data);
                output.flush();
            }
            catch(IOException e1)
            {
                ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_IOEXCEPTION;
                e1.printStackTrace();
            }
    }
    
    /**
     * TCP传输方式下定时发送RTCP控制包
     */
    private class HeartBeatTask extends TimerTask
    {
        
        @Override
        public void run()
        {
            SendRTCPData(os);
        }
    }
    
}
