/*
 * Runs one RTSP client session through the Connection class: DESCRIBE, then a SETUP for each
 * track, then PLAY, and TEARDOWN at the end. Each request is built as text and sent through
 * sendMessage. Replies come back through the RtspListener callback rtspMessageIndication, which
 * stores the text in the shared response field and wakes the caller blocked in waiteForResponse,
 * so only one request can be outstanding at a time. doDescribe fills describeInfo, streamFormat
 * and tracks, which doSetup needs; doSetup fills sessionId (and the server ports in UDP mode),
 * which doPlay and doTeardown send. A failure returns false and records a status code readable
 * through getERRORCODE, and some failures are also posted to the VideoPlayer's handler.
 */
package com.minovo.socket;

import android.os.Message;
import android.util.Log;

import com.minovo.error.MINOVOStatusCode;
import com.minovo.interfaces.RtspListener;
import com.minovo.ui.VideoPlayer;
import com.minovo.util.Consts;
import com.minovo.util.RtspUrl;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class RTSPSocket implements RtspListener
{
    /**
     * Log tag used by the wait and notify logging.
     */
    private static final String Activity = "Activity";
    
    // 流媒体类型
    private static final String MPEG4 = "MP4V-ES";
    
    /**
     * The only codec doDescribe accepts; streamFormat also starts with this value.
     */
    private static final String H264 = "H264";
    
    // 视频流Range参数
    private static final String RANGE = "Range: npt=0.000-";
    
    /**
     * Sent as a header line in every request.
     */
    private static final String USER_AGENT = "User-Agent: Google Android 2.1";
    
    // 信令SequenceNumber
    private static int CSeq = 1;
    
    // RTSP过程中track
    private static final String TRACK_LINE = "a=control:trackID=";
    
    // RTSP协议版本号
    private static final String VERSION = "RTSP/1.0";
    
    // 回车换行
    private static final String CRLF = "\r\n";
    
    // RTSP应答码---成功
    private static final String RTSP_OK = "RTSP/1.0 200 OK";
    
    /**
     * Compared against the constructor's mode. Only UDPMODE changes behaviour, so any mode other
     * than 0 is built as TCP.
     */
    private static int UDPMODE = 0;
    
    private static int TCPMODE = 1;
    
    /**
     * Used only in the DESCRIBE request line. Later requests use describeInfo instead.
     */
    private String url = null;
    
    /**
     * Empty until doSetup parses the first SETUP reply. It is then sent in the later SETUPs, PLAY
     * and TEARDOWN.
     */
    private String sessionId = "";
    
    private boolean playing = false;
    
    private boolean stopped = true;
    
    /**
     * Base URL taken from the DESCRIBE reply. SETUP appends "/trackID=" plus a track id to it;
     * PLAY and TEARDOWN use it as it is.
     */
    private String describeInfo = "";
    
    /**
     * Track ids in the order their a=control lines appear, as strings. Element 0 goes in the first
     * SETUP.
     */
    private Vector<Object> tracks = new Vector<Object>(2);
    
    protected VideoPlayer vp = null;
    
    private long netOpenTime = 0;
    
    /**
     * 0 selects UDP; any other value keeps the interleaved TCP transport.
     */
    private int mode;
    
    /**
     * Default is the TCP transport header. In UDP mode the constructor replaces it with a prefix
     * ending in "client_port=", and doSetup appends "rtp-rtcp" to that.
     */
    private String TRANSPORT_DATA = "Transport: TCP/AVP;unicast";
    
    /**
     * Set by createConnection before each send. Set back to null by closeConection.
     */
    private Connection connection;
    
    /**
     * Hand-off flag between sendMessage, which clears it, and rtspMessageIndication, which sets
     * it. waiteForResponse uses it to tell a reply from a timeout.
     */
    private boolean responseReceived = false;
    
    /**
     * Text of the latest reply. Each do* method checks it right after its wait.
     */
    private String response = "";
    
    /**
     * Monitor for the wait and notify between waiteForResponse and rtspMessageIndication.
     */
    private Object responseSync = new Object();
    
    /**
     * Milliseconds each request waits for its reply (30 seconds).
     */
    private final int RESPONSE_TIMEOUT = 30 * 1000;
    
    private final int TIMER_2 = 2 * 1000;
    
    // 流媒体编码类型
    private String streamFormat = H264;
    
    /**
     * Supplies the host and port that createConnection connects to.
     */
    private RtspUrl rtspURL = null;
    
    /**
     * Starts as no error. Each failing step overwrites it with its own code.
     */
    private long ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_NONE;
    
    /**
     * 本地rtp和rtcp端口号
     */
    private int localRTPPort = 10000;// 1-0xffff
    
    /**
     * Always set by doSetup to localRTPPort + 1.
     */
    private int localRTCPPort;
    
    /**
     * 服务器rtp和rtcp端口号
     */
    private int remoteRTPPort;
    
    /**
     * Like remoteRTPPort, set only by parseServerPort, which runs in UDP mode only.
     */
    private int remoteRTCPPort;
    
    /**
     * Exclusive bound of the random offset in doSetup. The first doSetup therefore picks a local
     * RTP port from 10000 to 10999.
     */
    private int seed = 1000;
    
    /**
     * Passing mode 0 swaps in the UDP transport prefix before the URL is parsed for host and port.
     */
    public RTSPSocket(String urlStr, int mod, VideoPlayer vp) throws IllegalArgumentException
    {
        url = urlStr;
        mode = mod;
        this.vp = vp;
        
        if(mode == UDPMODE)
        {
            TRANSPORT_DATA = "Transport: RTP/AVP;unicast;client_port=";
        }
        
        rtspURL = new RtspUrl(urlStr);
    }
    
    public String getStreamFormat()
    {
        return streamFormat;
    }
    
    public void setStreamFormat(String streamFormat)
    {
        this.streamFormat = streamFormat;
    }
    
    /**
     * sendMessage calls this before every request. Connection.createConnection hands back the
     * connection that is still open, so the requests of a session share one.
     */
    public boolean createConnection() throws IOException
    {
        String ip = rtspURL.getHost();
        int port = rtspURL.getPort();
        
        connection = Connection.createConnection(this, ip, port);
        
        return true;
    }
    
    /**
     * Nulling the field makes sendTeardownMessage send nothing afterwards. The next sendMessage
     * asks Connection.createConnection for a connection again.
     */
    public void closeConection()
    {
        if(connection != null)
        {
            connection.close();
            connection = null;
        }
    }
    
    /**
     * Needs a 200 reply that names H264 in its first a=rtpmap line and has at least one
     * a=control:trackID= line. Each check that fails sets its own error code.
     */
    public boolean doDescribe()
    {
        String describe = "DESCRIBE " + url + " " + VERSION + CRLF + "CSeq: " + (CSeq++) + CRLF + USER_AGENT + CRLF
                + CRLF;
        
        System.err.println(" ====== CLIENT REQUEST ====== ");
        System.err.println(describe);
        System.err.println(" ============================ ");
        
        try
        {
            // The UI is told data is being fetched before the request goes out.
            sendMessageToUI(Consts.MINOVO_RECEIVING_NET_DATA);
            sendMessage(describe);
        }
        catch(IOException e)
        {
            ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_RTSP_SOCKET_SETUP;
            sendMessageToUI(Consts.MINOVO_ERROR_RTSP_SOCKET_SETUP);
            e.printStackTrace();
            return false;
        }
        
        // True means no reply arrived within RESPONSE_TIMEOUT.
        boolean isTimeOut = waiteForResponse(RESPONSE_TIMEOUT);
        
        if(isTimeOut)
        {
            this.ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_DESCRIBE_TIMEOUT;
            
            sendMessageToUI(Consts.MINOVO_ERROR_DESCRIBE_TIMEOUT);
            return false;
        }
        
        // A non-200 reply sets the code but posts nothing to the UI.
        if(!response.startsWith(RTSP_OK))
        {
            this.ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_DESCRIBE_RESPONSE_CODE;
            return false;
        }
        
        // 判断流媒体类型
        String encodeType = getSubVideoType(response);
        if(!encodeType.equals(H264))
        {
            this.ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_UNSUPPORTED_STREAM_FROMAT;
            sendMessageToUI(Consts.MINOVO_ERROR_UNSUPPORTED_STREAM_FROMAT);
            
            return false;
        }
        else
        {
            // Always assigns H264 here, because any other type returned earlier.
            streamFormat = encodeType;
        }
        
        System.err.println(" ====== SERVER RESPONSE ====== ");
        System.err.println(response.trim());
        System.err.println(" =============================");
        
        // Must run before doSetup, which builds every request URL from describeInfo.
        describeInfo = getDescribeInfo(response);
        
        // 分析track信息
        parseTrackInformation(response);
        if(tracks.isEmpty())
        {
            this.ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_RTSP_DESCRIBE_TRACKID_ERROR;
            return false;
        }
        
        return true;
    }
    
    public boolean doSetup()
    {
        // The offset is added to the current value, so each further doSetup moves the port up
        // again. For example, 10000 + 437 gives RTP 10437 and RTCP 10438.
        localRTPPort += new Random().nextInt(seed);
        localRTCPPort = localRTPPort + 1;
        
        // doDescribe fails when it finds no track lines, so element 0 exists. Only UDP appends the
        // client ports to the transport header.
        String setup = "SETUP " + describeInfo + "/trackID=" + tracks.elementAt(0) + " " + VERSION + CRLF + "CSeq: "
                + (CSeq++) + CRLF + TRANSPORT_DATA + (mode == UDPMODE ? localRTPPort + "-" + localRTCPPort : "") + CRLF
                + USER_AGENT + CRLF + CRLF;
        
        System.err.println(" ====== CLIENT REQUEST ====== ");
        System.err.println(setup + CRLF);
        System.err.println(" ============================ ");
        
        try
        {
            sendMessage(setup);
        }
        catch(IOException e)
        {
            ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_RTSP_IO_SETUP;
            sendMessageToUI(Consts.MINOVO_ERROR_RTSP_SOCKET_SETUP);
            return false;
        }
        
        boolean isTimeOut = waiteForResponse(RESPONSE_TIMEOUT);
        if(isTimeOut)
        {
            this.ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_SETUP_TIMEOUT;
            sendMessageToUI(Consts.MINOVO_ERROR_SETUP_TIMEOUT);
            return false;
        }
        
        if(!response.startsWith(RTSP_OK))
        {
            
            ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_SETUP_RESPONSE_CODE;
            return false;
        }
        
        System.err.println(" ====== SERVER RESPONSE ====== ");
        System.err.println(response.trim());
        System.err.println(" =============================");
        
        // The session id and server ports are read only from the first track's reply.
        parseSessionInfo(response);
        
        // "".equals comes first, so this line never dereferences sessionId.
        if("".equals(sessionId) || sessionId == null)
        {
            
            ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_SETUP_SESSIONID_NULL;
            return false;
        }
        
        // parseServerPort throws if the UDP reply has no server_port.
        if(mode == UDPMODE)
        {
            parseServerPort(response);
        }
        
        int cntOfTracks = tracks.size();
        // Later tracks add the Session header and reuse the same client ports as the first track.
        for(int i = 1; i < cntOfTracks; i++)
        {
            setup = "SETUP " + describeInfo + "/trackID=" + tracks.elementAt(i) + " " + VERSION + CRLF + "CSeq: "
                    + (CSeq++) + CRLF + "Session: " + sessionId + CRLF + TRANSPORT_DATA
                    + (mode == UDPMODE ? localRTPPort + "-" + localRTCPPort : "") + CRLF + USER_AGENT + CRLF + CRLF;
            System.err.println(" ====== CLIENT REQUEST ====== ");
            System.err.println(setup + CRLF);
            System.err.println(" ============================ ");
            try
            {
                sendMessage(setup);
            }
            catch(IOException e)
            {
                ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_RTSP_IO_SETUP;
                sendMessageToUI(Consts.MINOVO_ERROR_RTSP_SOCKET_SETUP);
                return false;
            }
            
            // Replies for later tracks are only checked for 200 and are not parsed.
            isTimeOut = waiteForResponse(RESPONSE_TIMEOUT);
            if(isTimeOut)
            {
                this.ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_SETUP_TIMEOUT;
                sendMessageToUI(Consts.MINOVO_ERROR_SETUP_TIMEOUT);
                return false;
            }
            
            if(!response.startsWith(RTSP_OK))
            {
                ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_SETUP_RESPONSE_CODE;
                
                return false;
            }
            
            System.err.println(" ====== SERVER RESPONSE ====== ");
            System.err.println(response.trim());
            System.err.println(" =============================");
        }
        
        return true;
    }
    
    public boolean doPlay()
    {
        
        // Asks for playback from position 0 onward via RANGE.
        String play = "PLAY " + describeInfo + " " + VERSION + CRLF + "CSeq: " + (CSeq++) + CRLF + "Session:"
                + sessionId + CRLF + RANGE + CRLF + USER_AGENT + CRLF + CRLF;
        System.err.println(" ====== CLIENT REQUEST ====== ");
        System.err.println(play + CRLF);
        System.err.println(" ============================ ");
        
        try
        {
            sendMessage(play);
        }
        catch(IOException e)
        {
            ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_RTSP_IO_SETUP;
            sendMessageToUI(Consts.MINOVO_ERROR_RTSP_SOCKET_SETUP);
            return false;
        }
        
        boolean isTimeOut = waiteForResponse(RESPONSE_TIMEOUT);
        if(isTimeOut)
        {
            this.ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_PLAY_TIMEOUT;
            sendMessageToUI(Consts.MINOVO_ERROR_PLAY_TIMEOUT);
            return false;
        }
        
        if(!response.startsWith(RTSP_OK))
        {
            ERRORCODE = MINOVOStatusCode.MINOVO_ERROR_PLAY_RESPONSE_CODE;
            return false;
        }
        
        System.err.println(" ====== SERVER RESPONSE ====== ");
        // CSeq - 1 is the number this PLAY just used.
        System.err.println(response.trim() + "," + "CSeq=" + (CSeq - 1));
        System.err.println(" =============================");
        
        return true;
    }
    
    /**
     * Sends TEARDOWN without waiting for a reply and always returns true. The message goes out
     * only if a connection is still held.
     */
    public boolean doTeardown()
    {
        if(sessionId != null)
        {
            String teardown = "TEARDOWN " + describeInfo + " " + VERSION + CRLF + "CSeq: " + (CSeq++) + CRLF
                    + "Session: " + sessionId + CRLF + USER_AGENT + CRLF + CRLF;
            
            System.err.println(" ====== CLIENT REQUEST ====== ");
            System.err.println(teardown);
            System.err.println(" ============================ ");
            
            sendTeardownMessage(teardown);
        }
        
        if(connection != null)
        {
            connection.setKeepAlive(false);
        }
        
        return true;
    }
    
    // 分析track信息
    private void parseTrackInformation(String response)
    {
        String searchStr = response;
        
        int curIndex;
        while(true)
        {
            curIndex = searchStr.indexOf(TRACK_LINE);
            if(-1 == curIndex)
            {
                break;
            }
            searchStr = searchStr.substring(curIndex + TRACK_LINE.length());
            tracks.addElement(searchStr.substring(0, searchStr.indexOf(CRLF)));
        }
        
        return;
    }
    
    // 分析SessionId信息
    private void parseSessionInfo(String response)
    {
        String sessionKey = "Session: ";
        // The id is the rest of the Session line up to any ";timeout=" parameter, trimmed, so
        // "Session: 1234;timeout=60\r\n" gives "1234", wherever the line stands among the headers.
        int sessionPos = response.indexOf(sessionKey);
        int sessionEndPos = response.indexOf(CRLF, sessionPos);
        if(-1 != sessionPos && -1 != sessionEndPos)
        {
            sessionId = response.substring(sessionPos + sessionKey.length(), sessionEndPos).split(";")[0].trim();
        }
        else
        {
            sessionId = "";
        }
        
        return;
    }
    
    private void parseServerPort(String response)
    {
        String startkey = "server_port=";
        // Takes the value after server_port= up to the next ';' or line end and splits it at the
        // first hyphen, so "server_port=6970-6971;ssrc=1\r\n" gives 6970 and 6971. If the key is
        // missing the string stays empty and substring throws.
        int startPos = response.indexOf(startkey);
        String rtpServerPort = "";
        if(-1 != startPos)
        {
            rtpServerPort = response.substring(startPos + startkey.length()).split("[;\r\n]")[0].trim();
        }
        remoteRTPPort = Integer.parseInt(rtpServerPort.substring(0, rtpServerPort.indexOf("-")));
        
        remoteRTCPPort = Integer.parseInt(rtpServerPort.substring(rtpServerPort.indexOf("-") + 1));
    }
    
    private String getDescribeInfo(String response)
    {
        String rtspkey = "rtsp://";
        // The URL runs to the end of its line, so "Content-Base: rtsp://h/s\r\n" gives "rtsp://h/s".
        String rtspEndkey = CRLF;
        String describetInfoResult = response;
        int rtspPos = describetInfoResult.indexOf(rtspkey);
        int rtspEndPos = describetInfoResult.indexOf(rtspEndkey, rtspPos);
        if(-1 != rtspPos && -1 != rtspEndPos)
        {
            describetInfoResult = response.substring(rtspPos, rtspEndPos);
        }
        return describetInfoResult;
    }
    
    /**
     * Reads only the first a=rtpmap line, which must exist and end in CRLF. It returns the text
     * between the first space and the first '/'. For example, "a=rtpmap:96 H264/90000" gives
     * "H264". With no '/' it returns the rest of the line.
     */
    public String getSubVideoType(String response)
    {
        int videoPos = response.indexOf("a=rtpmap");
        String searchStr = response.substring(videoPos, response.indexOf(CRLF, videoPos));
        
        int idxStart = searchStr.indexOf(" ", 0);
        int idxEnd = searchStr.indexOf("/");
        
        String type;
        if(-1 == idxEnd)
        {
            type = searchStr.substring(idxStart + 1);
        }
        else
        {
            type = searchStr.substring(idxStart + 1, idxEnd);
        }
        
        return type;
    }
    
    public boolean isPlaying()
    {
        return playing;
    }
    
    public String getSessionId()
    {
        return sessionId;
    }
    
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }
    
    public long getNetOpenTime()
    {
        return netOpenTime;
    }
    
    public void setNetOpenTime(long netOpenTime)
    {
        this.netOpenTime = netOpenTime;
    }
    
    public boolean isStopped()
    {
        return stopped;
    }
    
    public void setStopped(boolean stopped)
    {
        this.stopped = stopped;
    }
    
    /**
     * Termination is not acted on here. A pending waiteForResponse ends only by its timeout.
     */
    @Override
    public void rtspConnectionTerminated(int indication)
    {
    }
    
    /**
     * The flag is cleared before sending, so the next wait only counts a reply that comes after
     * this request.
     */
    public void sendMessage(String msg) throws IOException
    {
        responseReceived = false;
        this.createConnection();
        connection.sendData(msg.getBytes());
    }
    
    /**
     * Unlike sendMessage, this never opens a connection, so nothing is sent once closeConection
     * has run.
     */
    public void sendTeardownMessage(String msg)
    {
        responseReceived = false;
        if(connection != null)
        {
            connection.sendData(msg.getBytes());
        }
    }
    
    @Override
    public void rtspMessageIndication(String rtspResponse)
    {
        // The flag and response are set before the lock is taken. A waiter wakes to see both.
        responseReceived = true;
        response = rtspResponse;
        synchronized(responseSync)
        {
            Log.e(Activity, "notify");
            responseSync.notify();
        }
    }
    
    /**
     * Returns true for a timeout, meaning no reply arrived; the timeout is in milliseconds.
     */
    private boolean waiteForResponse(int timeout)
    {
        synchronized(responseSync)
        {
            Log.e(Activity, "waiteForResponse");
            try
            {
                // An interrupt ends the wait early and counts as a timeout unless a reply has
                // already arrived; the thread keeps its interrupt status. A reply that came before
                // this wait has already notified, so it is not waited for.
                if(!responseReceived)
                {
                    responseSync.wait(timeout);
                }
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            return !responseReceived;
        }
    }
    
    /**
     * Posts the event code as Message.what to the VideoPlayer's image handler. vp must not be
     * null.
     */
    protected void sendMessageToUI(int eventCode)
    {
        Message msg = new Message();
        msg.what = eventCode;
        vp.getImageHandler().sendMessage(msg);
    }
    
    public long getERRORCODE()
    {
        return ERRORCODE;
    }
    
    public void setERRORCODE(long eRRORCODE)
    {
        ERRORCODE = eRRORCODE;
    }
    
    public int getLocalRTPPort()
    {
        return localRTPPort;
    }
    
    public void setLocalRTPPort(int localRTPPort)
    {
        this.localRTPPort = localRTPPort;
    }
    
    public int getLocalRTCPPort()
    {
        return localRTCPPort;
    }
    
    public void setLocalRTCPPort(int localRTCPPort)
    {
        this.localRTCPPort = localRTCPPort;
    }
    
    public int getRemoteRTPPort()
    {
        return remoteRTPPort;
    }
    
    public void setRemoteRTPPort(int remoteRTPPort)
    {
        this.remoteRTPPort = remoteRTPPort;
    }
    
    public int getRemoteRTCPPort()
    {
        return remoteRTCPPort;
    }
    
    public void setRemoteRTCPPort(int remoteRTCPPort)
    {
        this.remoteRTCPPort = remoteRTCPPort;
    }
    
}
