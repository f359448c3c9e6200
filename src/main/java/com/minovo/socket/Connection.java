/*
 * Holds one process-wide TCP connection to the RTSP server and reads its replies on a background
 * thread. createConnection opens the socket with a 15-second connect timeout and starts the reader
 * only when no instance exists; otherwise it returns the existing one and ignores its arguments.
 * The reader splits the byte stream into complete RTSP messages and hands each to the RTSPSocket
 * given at creation. sendData writes requests on the caller's thread. close stops the loop, closes
 * the streams and socket, and clears the singleton so that the next createConnection connects
 * afresh.
 */
package com.minovo.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class Connection implements Runnable {
	
	private static Connection singleton = null;
	private InputStream is = null;
	private OutputStream os = null;
	private Socket sc = null;
	private RTSPSocket rtspSocket = null;
	private boolean keepAlive = false;
	private int soTimeout = 15000;

	/**
	 * The socket connects before keepAlive is set and the thread starts, so a failed connect
	 * throws without leaving a reader running or a singleton stored.
	 */
	private Connection( RTSPSocket rtspSocket, String ip, int port ) 
			throws UnknownHostException, IOException {
		sc = new Socket();
		SocketAddress remoteAddress = new InetSocketAddress(ip, port);
		sc.connect(remoteAddress, soTimeout);
		is = sc.getInputStream();
		os = sc.getOutputStream();
		this.rtspSocket = rtspSocket;
		keepAlive = true;
		new Thread( this ).start();
	}
	
	public static Connection createConnection( RTSPSocket rtspSocket, String ip, int port ) throws IOException{
		if ( singleton == null ){
			singleton = new Connection( rtspSocket, ip, port );
		}
		return singleton;
	}
	
	/**
	 * @brief 处理RTSP回复
	 * @details 读取消息头直到空行，再按Content-length读取消息体，然后交给rtspSocket处理
	 */
	public void run() {
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		byte b;
		String response = null;
		// An IOException ends the loop, including end of stream or a socket shut by close(); any
		// partly read message is discarded.
		while ( keepAlive ){
			baos = new ByteArrayOutputStream();
			dis = new DataInputStream( is );
			int lenght = 0;
			try {
				b = dis.readByte();
				baos.write(b);
				// Header bytes are read one at a time until the buffer ends with CRLF CRLF, so no
				// byte of the body or of the next message is consumed early.
				while( !eomReached(baos.toByteArray()) ){
					baos.write( dis.readByte() );
				}
				// The body length is known only after the blank line. "Content-Length: 42" means
				// exactly 42 more bytes, which go into the same buffer so the handler gets header
				// and body together.
				lenght = getContentLength( new String( baos.toByteArray() ) );
				for( int i=0; i<lenght; i++ ){
					baos.write( dis.readByte() );
				}
				response = new String( baos.toByteArray() );
				rtspSocket.rtspMessageIndication( response );
			} catch (IOException e) {
				keepAlive = false;
			} 
		}
	}
	
	/**
	 * Returns false instead of throwing when the write fails, and the reader thread is not told of
	 * the failure.
	 */
	public boolean sendData( byte[] msg ){
		boolean success = false;
		try {
			os.write( msg );
			os.flush();
			success = true;
		} catch (IOException e) {
		}
		return success;
	}
	
	private boolean eomReached( byte[] buffer ){
		boolean eomReached = false;
		int size = buffer.length;
		if ( ( size >= 4 )
			 && ( buffer[size-4] == '\r' )
			 && ( buffer[size-3] == '\n' )
			 && ( buffer[size-2] == '\r' )
			 && ( buffer[size-1] == '\n' ) ){
			eomReached = true;
		}
		return eomReached;
	}
	
	public void close(){
		keepAlive = false;
		try {
			if ( os != null ) os.close();
			if ( is != null ) is.close();
			if ( sc != null ) sc.close();		
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			singleton = null;
		}
	}
	
	/**
	 * 读取回复的头中的Content-length，获得不包括头的消息体的长度
	 * @param msg_header
	 * @return 消息体的长度，没有Content-length时为0
	 */
	private int getContentLength( String msg_header ){
		int length;
		// Both spellings are tried because indexOf matches case exactly; a header written any
		// other way yields length 0.
		int start = msg_header.indexOf("Content-length");
		if ( start == -1 ) start = msg_header.indexOf("Content-Length");
		if ( start == -1 ){
			length = 0; 
		} else {
			// The value runs from after the colon to the next carriage return and is trimmed
			// before parsing, so "Content-Length: 42\r\n" gives 42.
			start = msg_header.indexOf(':', start) + 1;
			int end = msg_header.indexOf('\r', start);
			String length_str = msg_header.substring( start, end);
			length = Integer.parseInt( length_str.trim() );
		}
		return length;
	}
	
	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
	
}
