/*
 * Plays an RTSP video stream in a full-screen activity and sends pan-tilt-zoom commands to the
 * stream's host over UDP. onCreate reads the stream URL from the intent extra "url" and parses
 * host, auth code, controllability and control port from it. It then wires the buttons and calls
 * start(), which runs AcceptThread to connect over UDP or TCP, as chosen in shared preferences.
 * Socket code reports progress, errors, loss rates and decoded frames as messages to ImageHandler,
 * which updates the views on the UI thread and clears isPlaying on failures. PTZ presses are
 * queued on a single-thread executor that sends SIP INFO packets with an XML body through one
 * shared DatagramSocket.
 */
package com.minovo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minovo.R;
import com.minovo.socket.RTPHandleH264;
import com.minovo.socket.TCPSocket;
import com.minovo.socket.UDPSocket;
import com.minovo.util.Consts;
import com.minovo.util.RtspUrl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoPlayer extends Activity {
	/**
	 * Log tag used for the lifecycle log lines of this activity.
	 */
	private static final String ACTIVITY = "destroy";
	private static final String PLAYPAUSE="PLAYPAUSE";
	/**
	 * pause的按钮的可正常点击周期
	 */
	private static final int  clickablePeriod=5000;
	/**
	 * These two values double as the literal cases 0 and 1 in close() and AcceptThread.run(), so
	 * changing one means changing those switches too.
	 */
	private static int UDPMODE = 0;// UDP接收模式：0，TCP接收模式：1
	private static int TCPMODE = 1;// UDP接收模式：0，TCP接收模式：1
	private String rtsp = "rtsp://10.72.13.80:9003/s?A=88f306c8&C=1&CP=5061";//
	private Thread Accept_Thread = null;
	private TCPSocket tcpSocket = null;
	private UDPSocket udpSocket = null;
	private DatagramSocket controlSocket = null;
	/**
	 * One thread runs the sends in submission order; onDestroy shuts it down so it accepts no new
	 * sends.
	 */
	private ExecutorService controlSender = Executors.newSingleThreadExecutor();// 云台控制包的发送线程
	private int RTPMODE = UDPMODE; // RTP的接收方式:UDPMODE,UDP方式,TCPMODE:TCP方式
	private LinearLayout controlLayout = null;
	private ImageButton fullScreen = null;
	private ImageButton unFullScreen = null;
	private ImageButton pause = null;	
	private ImageButton snap = null;
	private ImageButton back = null;
	private ImageButton left = null;
	private ImageButton right = null;
	private ImageButton up = null;
	private ImageButton down = null;
	private ImageButton zoomIn = null;
	private ImageButton zoomOut = null;
	private ImageButton near = null;
	private ImageButton far = null;
	private ImageView decodeImageView = null;
	private TextView rtspInfoShow = null;// 顶部的RTSP信息提示区域
	private TextView lostPacketInfo = null;// 丢包率显示区域
	private ImageHandler imageHandler = null;
	private RtspUrl rtspURL = null;
	private String host = null;
	private String auth = null;
	private int controlPort = 5060;
	private RTPHandleH264 RTPHandlerH264 = null;
	/**
	 * createControlSocket draws a local port in the range 10000 to 49999 from this bound.
	 */
	private int seed = 40000;// 随机端口的种子
	/**
	 * Loaded in onCreate as the stored step position plus one, and sent as Param1 of each move
	 * packet.
	 */
	private int cloundStepControlStep = 1;
	/**
	 * Toggled by the pause button and onPause. ImageHandler sets it false on each failure or
	 * timeout, so the next press of the pause button calls start() rather than pause().
	 */
	private boolean isPlaying = true;
	private boolean isFullScreen = false;
	/**
	 * Raised by the snap button; code holding this activity reads and resets it through
	 * isBeginToSnap and setBeginToSnap.
	 */
	private boolean beginToSnap = false; // 截图状态
	private boolean beginToRecord = true; // 是否要保存视频
	private boolean canBeSnap = false;

	private boolean unsupportStream = false;
	private boolean controlable = false;
	private boolean hasControlSocket = false;
	/**
	 * 视频是否已经显示出来了
	 */
	private boolean videoHasDisplayed = false;
	/**
	 * 电话状态变化时通知视频面板
	 */
	private IncomingDialogReceiver incomingDialogReceiver = null;
	private boolean canSnapPicture = false; // 是否能够截图
	/**
	 * 最后一次按pause的时间
	 */
	private long lastClickTime=0;
	private int duration=Toast.LENGTH_LONG;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w(ACTIVITY, "onCreate");
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏幕显示，隐藏系统的通知栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.videoplayer);

		// RTPMODE must be set before start() so that AcceptThread and close() act on the same
		// transport.
		RTPMODE = getVideoBrowseStyle();
		Intent intent = this.getIntent();
		// getExtras() must be non-null and carry the stream URL under "url"; all the parsed fields
		// below come from it.
		rtsp = intent.getExtras().getString("url");
		 
		
		rtspURL = new RtspUrl(rtsp);
		
		host = rtspURL.getHost();
		auth = rtspURL.getAuCode();
		controlable = rtspURL.isControlable();
		controlPort = rtspURL.getControlPort();
		fullScreen = (ImageButton) findViewById(R.id.fullscreen);
		unFullScreen = (ImageButton) findViewById(R.id.unFullScreen);
		// 在videoplayer的中央显示提示信息
		rtspInfoShow = (TextView) this.findViewById(R.id.rtspInfoShow);
		// 在videoplayer的顶部显示丢包率
		lostPacketInfo = (TextView) this.findViewById(R.id.lostPacketInfo);
		controlLayout = (LinearLayout) this.findViewById(R.id.controlLayout);
		pause = (ImageButton) this.findViewById(R.id.pause);
		snap = (ImageButton) this.findViewById(R.id.snap);
		back = (ImageButton) this.findViewById(R.id.back);
		left = (ImageButton) this.findViewById(R.id.left);
		right = (ImageButton) this.findViewById(R.id.right);
		up = (ImageButton) this.findViewById(R.id.up);
		down = (ImageButton) this.findViewById(R.id.down);
		zoomIn = (ImageButton) this.findViewById(R.id.zoomIn);
		zoomOut = (ImageButton) this.findViewById(R.id.zoomOut);
		near = (ImageButton) this.findViewById(R.id.near);
		far = (ImageButton) this.findViewById(R.id.far);
		SharedPreferences config = this.getSharedPreferences(Consts.UISTATEFILENAME,
				MODE_PRIVATE);
		// Example: a stored position of 2 gives a step of 3.
		cloundStepControlStep = config.getInt(
				Consts.CLOUNDSTEPCONTROLPOSITION, Consts.DEFAULTCLOUNDSTEPCONTROLPOSITION) + 1;
		// The bar stays visible for pause, snap, back and full screen; setControlButton hides only
		// the eight PTZ buttons when the URL is not controllable.
		controlLayout.setVisibility(View.VISIBLE);
		setControlButton();
		
		rtspInfoShow.setVisibility(View.VISIBLE);
		/** 建立控制Socket套接字 */
		if (createControlSocket()) {
			hasControlSocket = true;
		}
		// 在videoplayer的中央显示视频图片
		decodeImageView = (ImageView) this.findViewById(R.id.decodeImage);
		// The handler must exist before start() runs, because start() posts a message to it. It
		// is built on the UI thread, so handleMessage may touch views even when the worker thread
		// posts.
		imageHandler = new ImageHandler();
		start();
		pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: after an accepted press at t, a press at t+4000 ms shows a toast and
				// one at t+5000 ms or later toggles. start() also stamps lastClickTime, so
				// playback cannot be paused within 5 s of starting.
				if(System.currentTimeMillis()-lastClickTime<clickablePeriod){//在点击周期内连续两次点击了按钮
					Toast.makeText(
							VideoPlayer.this,
							VideoPlayer.this.getString(R.string.CLICK_BUTTON_LATER),
							duration).show();
					return;
				}else{
					//记录最后一次点击按钮的时间
					lastClickTime = System.currentTimeMillis();
					// isPlaying is flipped before pause() or start() runs, so AcceptThread sees
					// the new value when it checks it after connect().
					if (isPlaying) {
						isPlaying = !isPlaying;
						pause();
					} else {
						isPlaying = !isPlaying;
						start();
					}
				}
				
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoPlayer.this.finish();
			}
		});
		fullScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Full screen only hides the control bar and shows the restore button; the window
				// is already full screen from onCreate.
				if (!isFullScreen) {
					isFullScreen = true;
					controlLayout.setVisibility(View.INVISIBLE);
					unFullScreen.setVisibility(View.VISIBLE);
					rtspInfoShow.setVisibility(View.VISIBLE);
				}

			}
		});
		unFullScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isFullScreen) {
					isFullScreen = false;
					controlLayout.setVisibility(View.VISIBLE);
					unFullScreen.setVisibility(View.INVISIBLE);
					// Re-applied so that the PTZ buttons stay hidden for a non-controllable stream
					// once the bar reappears.
					setControlButton();
					rtspInfoShow.setVisibility(View.VISIBLE);
				}
			}
		});
		snap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// canSnapPicture becomes true only once a frame message has arrived.
				if (!canSnapPicture) {
					Toast.makeText(
							VideoPlayer.this,
							VideoPlayer.this.getString(R.string.CAN_NOT_SNAP_PICTURE),
							Toast.LENGTH_SHORT).show();
				} else {
					beginToSnap = true;
				}
			}
		});
		// Each button sends its PTZ code to controlPort from the URL.
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_TURN_LEFT);
			}
		});

		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_TURN_RIGHT);
			}
		});

		up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_TURN_UP);
			}
		});

		down.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_TURN_DOWN);
			}
		});

		zoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_ZOOM_IN);
			}
		});

		zoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_ZOOM_OUT);
			}
		});

		near.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_FOCUS_NEAR);
			}
		});

		far.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_FOCUS_FAR);
			}
		});
	}

	/**
	 * 获取视频的浏览方式，数字代表意义：<br/>
	 * 0:UDP接收模式 (UDPMODE)
	 * 1:TCP接收模式(TCPMODE)
	 * @return
	 * 		返回0或者1，代表视频的浏览方式
	 */
	private int getVideoBrowseStyle() {
		SharedPreferences config = this
				.getSharedPreferences(Consts.UISTATEFILENAME, MODE_PRIVATE);
		// A missing preference reads as false, so TCP is the mode when nothing has been stored.
		boolean isUDP = config
				.getBoolean(Consts.NetworkConType, false);
		if (isUDP)
			return UDPMODE;
		else
			return TCPMODE;

	}

	/**
	 * 重置界面状态，并在新线程中建立连接、接收视频流
	 */
	private void start() {
		// Cleared so that LOST_PACKET_AND_CODE_RATING shows the receiving text again until the
		// first frame of this session arrives.
		videoHasDisplayed = false;
		Message msg = new Message();
		msg.what = Consts.UPDATE_PLAYICON_TO_PAUSE_STATE;
		imageHandler.sendMessage(msg);
		lastClickTime=System.currentTimeMillis();
		// 接收到视频数据之后，进行视频图像的解码，并显示到屏幕上；每次播放用新的，序列号从新的码流开始
		RTPHandlerH264 = new RTPHandleH264(this);
		// Connecting runs on a new thread each time. start() returns at once, and results arrive
		// at imageHandler as messages.
		Accept_Thread = new Thread(new AcceptThread());
		Accept_Thread.start();
	}

	/**
	 * 断开套接字连接
	 */
	private void close() {
		// Closes only the socket of the current mode. A null socket, when AcceptThread has not yet
		// created it, is skipped.
		switch (RTPMODE) {
		case 0:
			if (null != udpSocket)
				udpSocket.close();
			break;
		case 1:
			try {
				if (null != tcpSocket)
					tcpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	public boolean getFocus() {
		return false;
	}

	/**
	 * 获得LOGO图标
	 */
	public Bitmap getLogo() {
		return null;
	}

	public String getUITitle() {
		return null;
	}

	/**
	 * The handler that worker code posts to. Replacing it redirects the messages from start(),
	 * pause() and the phone-state receiver.
	 */
	public ImageHandler getImageHandler() {
		return imageHandler;
	}

	public void setImageHandler(ImageHandler imageHandler) {
		this.imageHandler = imageHandler;
	}

	private void setControlButton() {
		if (!controlable) {
			up.setVisibility(View.INVISIBLE);
			down.setVisibility(View.INVISIBLE);
			zoomIn.setVisibility(View.INVISIBLE);
			zoomOut.setVisibility(View.INVISIBLE);
			near.setVisibility(View.INVISIBLE);
			far.setVisibility(View.INVISIBLE);
			left.setVisibility(View.INVISIBLE);
			right.setVisibility(View.INVISIBLE);
		}
	}

	private boolean createControlSocket() {
		boolean isSuccessfull = true;
		if (null == controlSocket) {
			// nextInt(40000) yields 0 to 39999, so the port lies in 10000 to 49999; a draw of 123
			// gives port 10123. The socket is created once and reused until onDestroy closes it.
			int localPort = new Random().nextInt(seed) + 10000;
			try {
				// 生成一个UDP的Socket连接
				controlSocket = new DatagramSocket(localPort);
			} catch (SocketException e) {
				e.printStackTrace();
				// On failure controlSocket stays null, so a later call tries again with a new
				// random port.
				isSuccessfull = false;
			}
		}

		return isSuccessfull;
	}

	/**
	 * Sends the control packages on controlSender, in the order of the presses: the host lookup
	 * and the sends may not run on the main thread.
	 */
	private void sendControlInBackground(final int PTZ) {
		controlSender.execute(new Runnable() {
			public void run() {
				sendControlPackage(PTZ, controlPort);
			}
		});
	}

	/**
	 * 通过UDP方式发送控制的数据包<br/>
	 * 发送失败时返回false。
	 * @param PTZ
	 * 			云台控制类型<br/>
	 * @param serverPort
	 * 			服务器的端口
	 */
	private boolean sendControlPackage(int PTZ, int serverPort) {
		boolean isSuccessfull = true;
		if (!hasControlSocket) {
			createControlSocket();
		}
		byte[] controlPackge = getControlPackge(PTZ).getBytes();
		byte[] stopControlPackge = getStopControlPackge().getBytes();
		try {
			// The host name is resolved on each press, on the executor thread, not on the main
			// thread.
			InetAddress inetAddr = InetAddress.getByName(host);
			DatagramPacket target = new DatagramPacket(controlPackge,
					controlPackge.length, inetAddr, serverPort);
			DatagramPacket stopTarget = new DatagramPacket(stopControlPackge,
					stopControlPackge.length, inetAddr, serverPort);
			// The move packet is sent twice, then the stop packet three times. Each
			// press therefore ends with a stop, and each packet has repeat copies over UDP.
			controlSocket.send(target);
			controlSocket.send(target);
			controlSocket.send(stopTarget);
			controlSocket.send(stopTarget);
			controlSocket.send(stopTarget);

		} catch (UnknownHostException e) {
			e.printStackTrace();
			isSuccessfull = false;
		} catch (IOException e) {
			e.printStackTrace();
			isSuccessfull = false;
		}
		return isSuccessfull;
	}

	/**
	 * 根据云台控制类型产生相应的云台控制包
	 * @param PTZ
	 * 		云台控制类型
	 * @return
	 * 		SIP INFO格式的控制包
	 */
	private String getControlPackge(int PTZ) {
		// The XML body names auth as DestID, the PTZ code as OpId and the step as Param1.
		StringBuffer controlMsg = new StringBuffer();
		controlMsg
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message Version=\"1.0\"><IE_HEADER MessageType=\"MSG_PTZ_SET_REQ\" UserID=\"demo\" DestID=\"")
				.append(auth)
				.append("\"/><IE_PTZ OpId=\"")
				.append(String.valueOf(PTZ))
				.append("\" Param1=\"")
				.append(cloundStepControlStep)
				.append("\"  Param2=\"0\"/></Message>");

		// Content-Length is counted on the XML body alone, before the SIP header is put in front
		// of it; the header ends with a blank line that separates it from the body.
		int len = controlMsg.length();
		StringBuffer sipHead = new StringBuffer();
		sipHead.append("INFO sip:gebroadcast@x SIP/2.0\r\n")
				.append("Content-Type:application/global_eye_v10+xml\r\n")
				.append("Content-Length:").append(String.valueOf(len))
				.append("\r\n").append("To:<sip:gebroadcast@x>\r\n")
				.append("From:<sip:test@y>\r\n").append("CSeq:1234 INFO\r\n")
				.append("Call-ID:01234567890abcdef\r\n")
				.append("Max-Forwards:70\r\n")
				.append(
						"Via:SIP/2.0/UDP 127." + "0.0.1;branch=z9hG4bK776asdhds\r\n")
				.append("Contact:<sip:test@y>\r\n\r\n");
		// The result is the header lines, a blank line, then the XML body.
		String packet = sipHead.append(controlMsg).toString();
		return packet;
	}

	/**
	 * 产生停止云台控制的控制包
	 * @return
	 * 		SIP INFO格式的停止控制包
	 */
	private String getStopControlPackge() {
		// Same header layout as getControlPackge; only OpId becomes Consts.PTZ_STOP and Param1
		// becomes 0.
		StringBuffer controlMsg = new StringBuffer();
		controlMsg
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message Version=\"1.0\"><IE_HEADER MessageType=\"MSG_PTZ_SET_REQ\" UserID=\"demo\" DestID=\"")
				.append(auth)
				.append("\"/><IE_PTZ OpId=\"").append(String.valueOf(Consts.PTZ_STOP))
				.append("\" Param1=\"").append(0)
				.append("\"  Param2=\"0\"/></Message>");
		int len = controlMsg.length();
		StringBuffer sipHead = new StringBuffer();
		sipHead.append("INFO sip:gebroadcast@x SIP/2.0\r\n")
				.append("Content-Type:application/global_eye_v10+xml\r\n")
				.append("Content-Length:").append(String.valueOf(len))
				.append("\r\n").append("To:<sip:gebroadcast@x>\r\n")
				.append("From:<sip:test@y>\r\n").append("CSeq:1234 INFO\r\n")
				.append("Call-ID:01234567890abcdef\r\n")
				.append("Max-Forwards:70\r\n")
				.append(
						"Via:SIP/2.0/UDP 127." + "0.0.1;branch=z9hG4bK776asdhds\r\n")
				.append("Contact:<sip:test@y>\r\n\r\n");
		String packet = sipHead.append(controlMsg).toString();
		return packet;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 *  停止rtsp播放 <br/>
	 * 通知界面切换到暂停状态，然后断开套接字连接。
	 */
	private void pause() {
		// The icon change is only queued here. handleMessage applies it later on the UI thread,
		// while close() runs right away.
		Message msg = new Message();
		msg.what = Consts.UPDATE_PLAYICON_TO_PLAY_STATE;
		imageHandler.sendMessage(msg);
		close();
	}

	public boolean isBeginToSnap() {
		return beginToSnap;
	}

	public void setBeginToSnap(boolean beginToSnap) {
		this.beginToSnap = beginToSnap;
	}

	public boolean isBeginToRecord() {
		return beginToRecord;
	}

	public void setBeginToRecord(boolean beginToRecord) {
		this.beginToRecord = beginToRecord;
	}

	public boolean isCanBeSnap() {
		return canBeSnap;
	}

	public void setCanBeSnap(boolean canBeSnap) {
		this.canBeSnap = canBeSnap;
	}
	@Override
	protected void onResume() {
		// Registered on each resume and removed in onPause, so phone-state notices reach the view
		// only while the activity is in front.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Consts.IncomingDialogBroadcast);
		incomingDialogReceiver = new IncomingDialogReceiver();
		registerReceiver(incomingDialogReceiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.w(ACTIVITY,"onPause");
		unregisterReceiver(incomingDialogReceiver);
		// Leaving the foreground stops the stream. onResume does not restart it, so on return the
		// user must press play.
		if(isPlaying){
			isPlaying=!isPlaying;
			pause();
		}
		super.onPause();
	}

	
	@Override
	protected void onRestart() {
		Log.w(ACTIVITY,"onRestart");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.w(ACTIVITY,"onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.w(ACTIVITY,"onDestroy");
		// shutdown() lets sends already queued run, but rejects new ones.
		controlSender.shutdown();
		if (null != controlSocket)
			controlSocket.close();
		super.onDestroy();
	}

	/**
	 * 建立RTSP连续的线程
	 */
	private class AcceptThread implements Runnable {
		@Override
		public void run() {
			switch (RTPMODE) {
			case 0:// UDPMODE,UDP方式
				// The RTPHandleH264 made in start() is handed to the socket, so each session
				// decodes with a new handler.
				udpSocket = new UDPSocket(rtsp, UDPMODE, VideoPlayer.this,
						RTPHandlerH264);
				if (udpSocket.connect()) {
					// Paused while connecting, before the session stood: it is closed here instead.
					if (isPlaying)
						udpSocket.receive();
					else
						close();
				}
				break;
			case 1:// TCPMODE:TCP方式
				tcpSocket = new TCPSocket(rtsp, TCPMODE, VideoPlayer.this,
						RTPHandlerH264);
				if (tcpSocket.connect()) {
					if (isPlaying)
						tcpSocket.receive();
					else
						close();
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 接收处理了RTP包的Handler。
	 */
	public class ImageHandler extends Handler {
		int i=0;
		@Override
		public void handleMessage(Message msg) {
			// Cases run on the looper of the thread that built the handler, which is the UI thread
			// here, so they may touch views.
			switch (msg.what) {
			// RTSP响应消息
			case Consts.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_SUCCESS_INFO:// 描述SUCCESS
				rtspInfoShow
						.setText(getString(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_SUCCESS_INFO));
				break;
			case Consts.NOTIFY_VIDEO_RTSP_SETUP_CONNECT_SUCCESS_INFO:// 建立SUCCESS
				rtspInfoShow
						.setText(getString(R.string.NOTIFY_VIDEO_RTSP_SETUP_CONNECT_SUCCESS_INFO));
				break;
			case Consts.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO:// 播放SUCCESS
				rtspInfoShow
						.setText(getString(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO));
				break;
			case Consts.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_SUCCESS_INFO:// 暂停SUCCESS
				// A successful teardown shows the play icon and blanks the picture.
				pause.setImageResource(R.drawable.playpause);
				decodeImageView.setImageResource(R.drawable.black);
				rtspInfoShow
						.setText(getString(R.string.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_SUCCESS_INFO));
				break;
			case Consts.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_FAILED_INFO:// 描述FAILED
				// unsupportStream is set by the unsupported-format message and cleared on first
				// use. The unsupported-format text therefore replaces only the next
				// describe-failure message.
				if (unsupportStream) {
					rtspInfoShow
							.setText(getString(R.string.UNSUPPORTED_STREAM_FORMATE));
					unsupportStream=false;
				} else {
					rtspInfoShow
							.setText(getString(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_FAILED_INFO));
				}
				// Each failure sets isPlaying false and shows the play icon, so the next press of
				// the pause button calls start().
				isPlaying=false;
				pause.setImageResource(R.drawable.playpause);
				break;
			case Consts.NOTIFY_VIDEO_RTSP_SETUP_CONNECT_FAILED_INFO:// 建立FAILED
				rtspInfoShow
						.setText(getString(R.string.NOTIFY_VIDEO_RTSP_SETUP_CONNECT_FAILED_INFO));
				isPlaying=false;
				pause.setImageResource(R.drawable.playpause);
				break;
			case Consts.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_FAILED_INFO:// 播放FAILED
				rtspInfoShow
						.setText(getString(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_FAILED_INFO));
				isPlaying=false;
				pause.setImageResource(R.drawable.playpause);
				break;
			case Consts.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_FAILED_INFO:// 暂停FAILED
				rtspInfoShow
						.setText(getString(R.string.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_FAILED_INFO));
				isPlaying=false;
				pause.setImageResource(R.drawable.playpause);
				break;
			// 系统消息
			case Consts.RECEIVE_RTP_COST_TIME:
				// msg.obj must be a String for this message, the snap result and the loss rate.
				rtspInfoShow.setText((String) msg.obj);
				break;
			case Consts.STORAGESTATE_SNAP_ERROR:// 提示信息
				Toast.makeText(VideoPlayer.this, (String) msg.obj,Toast.LENGTH_SHORT).show();
				break;
			// Only sets flags; the text appears when the describe-failure message follows.
			case Consts.MINOVO_ERROR_UNSUPPORTED_STREAM_FROMAT:// 不支持的码流格式
				unsupportStream=true;
				isPlaying=false;
				pause.setImageResource(R.drawable.playpause);
				break;
			// 丢包率显示的消息
			case Consts.LOST_PACKET_AND_CODE_RATING:
				// Until the first frame arrives while playing, the centre text says data is being
				// received; after that it is blanked. msg.obj holds the loss-rate text.
				if(!videoHasDisplayed&&isPlaying)
					rtspInfoShow.setText(getString(R.string.receivingData));
				else
					rtspInfoShow.setText(getString(R.string.blank));
				lostPacketInfo.setVisibility(View.VISIBLE);
				lostPacketInfo.setText((String)msg.obj);
				break;
			// Each timeout clears the loss text, shows the play icon and leaves play state, all
			// with one shared timeout text.
			case Consts.MINOVO_ERROR_DESCRIBE_TIMEOUT:// 超时信息
				rtspInfoShow
						.setText(getString(R.string.MINOVO_ERROR_TIMEOUT));
				lostPacketInfo.setText("");
				pause.setImageResource(R.drawable.playpause);
				isPlaying=false;
				break;
			case Consts.MINOVO_ERROR_SETUP_TIMEOUT:
				rtspInfoShow
						.setText(getString(R.string.MINOVO_ERROR_TIMEOUT));
				lostPacketInfo.setText("");
				pause.setImageResource(R.drawable.playpause);
				isPlaying=false;
				break;
			case Consts.MINOVO_ERROR_PLAY_TIMEOUT:
				rtspInfoShow
						.setText(getString(R.string.MINOVO_ERROR_TIMEOUT));
				lostPacketInfo.setText("");
				pause.setImageResource(R.drawable.playpause);
				isPlaying=false;
				break;
			case Consts.MINOVO_ERROR_READ_TIMEOUT:
				rtspInfoShow
						.setText(getString(R.string.MINOVO_ERROR_TIMEOUT));
				lostPacketInfo.setText("");
				pause.setImageResource(R.drawable.playpause);
				isPlaying=false;
				break;
			// Sent by start(): shows the pause icon and blanks the picture and the loss text for
			// the new session.
			case Consts.UPDATE_PLAYICON_TO_PAUSE_STATE://进行播放图标的切换
				pause.setImageResource(R.drawable.pauseplay);
				decodeImageView.setImageResource(R.drawable.black);
				lostPacketInfo.setText("");
				break;
			case Consts.MINOVO_ERROR_IOEXCEPTION:
				rtspInfoShow
						.setText(getString(R.string.MINOVO_ERROR_IOEXCEPTION));
				break;
			case Consts.MINOVO_ERROR_RTSP_SOCKET_SETUP:
				rtspInfoShow
						.setText(getString(R.string.CONNECT_TIMEOUT));
				isPlaying=false;
				pause.setImageResource(R.drawable.playpause);
				break;
			case Consts.MINOVO_RECEIVING_NET_DATA:
				rtspInfoShow.setText(getString(R.string.MINOVO_RECEIVING_NET_DATA));
				break;
			// Sent by pause(): shows the play icon, the stopped-press-play-again text and a black
			// picture.
			case Consts.UPDATE_PLAYICON_TO_PLAY_STATE:
				pause.setImageResource(R.drawable.playpause);
				rtspInfoShow
				.setText(getString(R.string.PAUSE_SUCCESS_REQUEST_VIDEO_AGAIN));
				lostPacketInfo.setText("");
				decodeImageView.setImageResource(R.drawable.black);
				break;
			case Consts.IncomingDialogBroadcastMsg:// 电话状态变化
				rtspInfoShow.setText(getString(R.string.NOTIFY_INCOMING_DIALOG));
				Log.w(ACTIVITY, "Consts.IncomingDialogBroadcastMsg");
				break;
			// 视频图像显示的消息
			case Consts.UPDATE_VIDEO_NON_SPSPPS:
				// Set even when msg.obj is null, so a snap can be requested once any frame message
				// has arrived.
				canSnapPicture = true;
				Bitmap bitmap = (Bitmap) msg.obj;
				if (null != bitmap) {
					//收到第一帧信息，video开始已经显示出来
					videoHasDisplayed=true;
					//显示内容
					rtspInfoShow.setText(getString(R.string.blank));
					decodeImageView.setImageBitmap(bitmap);
				}
				/**
				 * 不在播放状态时，清空图像并提示播放已经停止，点击播放按钮重新请求视频。
				 */
				if (!isPlaying) {
					decodeImageView.setImageResource(R.drawable.black);
					rtspInfoShow
							.setText(getString(R.string.PAUSE_SUCCESS_REQUEST_VIDEO_AGAIN));
					lostPacketInfo.setText("");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * 检测到电话状态变化时，通知视频面板显示提示信息。
	 */
	public class IncomingDialogReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the phone-state action is forwarded. The handler shows a notice for it but does
			// not pause playback.
			if (intent.getAction().equals(Consts.IncomingDialogBroadcast)) {
				Message msg = new Message();
				msg.what = Consts.IncomingDialogBroadcastMsg;
				VideoPlayer.this.imageHandler.sendMessage(msg);
			}
		}
		
	}
}
