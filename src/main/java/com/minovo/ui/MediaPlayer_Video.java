/*
 * Plays an RTSP stream full screen in a MediaPlayer drawn on a SurfaceView, and sends pan, tilt,
 * zoom and focus commands to the camera over UDP. onCreate parses the url extra into host, device
 * code, control port and controllability, wires the buttons and registers for surface callbacks.
 * surfaceCreated then calls playVideo, and playback starts only once both onPrepared and a nonzero
 * onVideoSizeChanged have arrived. Player and surface callbacks post status codes to
 * VideoInfoHandler, which writes them into a text line. Control presses are queued on one worker
 * thread that builds a SIP-style INFO message with an XML body and sends it from one shared
 * DatagramSocket.
 */
package com.minovo.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minovo.R;
import com.minovo.util.Consts;
import com.minovo.util.RtspUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own listener for the player's buffering, completion, prepared and size events and
 * for the surface lifecycle, so every callback reads and writes the same fields.
 */
public class MediaPlayer_Video extends Activity implements BaseUI,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback {

	/**
	 * Ends each header line of the control message; two in a row separate the headers from the XML
	 * body.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Scaled buffering value at which the progress bar is hidden; onBufferingUpdate reaches it
	 * only when the player reports 100 percent.
	 */
	private static final int BUFFERPROGRESS = 100;

	/**
	 * Offset added to the scaled percent, so the bar never shows less than 10 and restarts at 10
	 * when playback resumes.
	 */
	private static final int INITIALBUFFERPROGRESS = 10;

	private static final String TAG = "MediaPlayerDemo";
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private String path;
	private LinearLayout controlLayout = null;// 控制栏
	private ImageButton play = null;// 播放按钮
	private ImageButton snap = null;// 抓图按钮
	private ImageButton back = null;// 返回按钮
	private ImageButton left = null; // 左方向控制按钮
	private ImageButton right = null; // 右方向控制按钮
	private ImageButton up = null;// 上方向控制按钮
	private ImageButton down = null; // 下方向控制按钮
	private ImageButton zoomIn = null; // 镜头拉近控制按钮
	private ImageButton zoomOut = null; // 镜头拉远控制按钮
	private ImageButton near = null; // 镜头靠近控制按钮
	private ImageButton far = null; // 镜头远离控制按钮
	private ProgressBar pb = null;// 缓冲进度条
	private TextView rtspInfoShow = null;// 播放过程中文本提示

	private String url = null;// rtsp链接
	private boolean mIsVideoSizeKnown = false;// 视频尺寸是否已知
	private boolean mIsVideoReadyToBePlayed = false;// 视频是否可播放
	private VideoInfoHandler handler = null;
	private DatagramSocket controlSocket = null;// rtspUrl中包含的控制socket
	private ExecutorService controlSender = Executors.newSingleThreadExecutor();// 控制包的发送线程
	/**
	 * Bound of the random local control port: createControlSocket picks a port from 10000 up to
	 * 49999.
	 */
	private int seed = 40000;
	/**
	 * Toggled by the play button; true while the pause icon is shown and the stream is running.
	 */
	private boolean isPlaying = true;
	private boolean isHidden = false;
	/**
	 * The first tap on the video only shows the control bar; later taps toggle it using isHidden.
	 */
	private boolean firstClick = true;
	/**
	 * Set by onBufferingUpdate; a tap that reveals the bar shows the progress bar again only while
	 * this is false.
	 */
	private boolean bufferCompleted = false;
	/**
	 * True when onCreate bound the control socket; otherwise sendControlPackage tries to bind it
	 * before a send.
	 */
	private boolean hasControlSocket = false;
	private File sdcardDir = null;

	/**
	 * Shows a text line for the status codes posted by the player and surface callbacks. It is
	 * created in onCreate, so it runs on the main thread.
	 */
	public class VideoInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// arg1 and arg2 carry the numbers from the callback that posted the message; codes not
			// listed here are ignored.
			switch (msg.what) {
			case Consts.onBufferingUpdate:
				rtspInfoShow.setText("onBufferingUpdate,percent=" + msg.arg1);
				break;
			case Consts.onCompletion:
				rtspInfoShow.setText("onCompletion");
				break;
			case Consts.onVideoSizeChanged:
				rtspInfoShow.setText("onVideoSizeChanged,width=" + msg.arg1
						+ ",height=" + msg.arg2);
				break;
			case Consts.surfaceChanged:
				rtspInfoShow.setText("surfaceChanged,width=" + msg.arg1
						+ ",height=" + msg.arg2);
				break;
			case Consts.surfaceDestroyed:
				rtspInfoShow.setText("surfaceDestroyed");
				break;
			case Consts.surfaceCreated:
				rtspInfoShow.setText("surfaceCreated");
				break;
			case Consts.startVideoPlayback:
				rtspInfoShow.setText("startVideoPlayback");
				break;
			default:
				break;
			}
		}
	}

	private String host = null;
	private String auth = null;
	private int controlPort = 0;
	private boolean controlable = false;// 是否为可控制的
	private RtspUrl rtspURL = null;//RTSP URL对象
	
	/**
	 * 在activity第一次创建时调用,主要处理业务逻辑代码，一般为数据的获取及控件设置
	 * 
	 */
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// 设置窗体为无标题栏＋全屏＋屏幕不变暗
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/** 获得rtsp-url */
		url = getIntent().getExtras().getString("url");
		/** 获得ip地址 */
		rtspURL = new RtspUrl(url);
		
		// host and controlPort address every control packet, and auth goes into its DestID
		// attribute.
		host = rtspURL.getHost();// 设备ip
		auth = rtspURL.getAuCode();// 设备序列号
		controlable = rtspURL.isControlable();// 是否可控
		controlPort = rtspURL.getControlPort();// 控制端口

		// 设置布局文件,视频播放控制按钮
		setContentView(R.layout.mediaplayer);
		controlLayout = (LinearLayout) findViewById(R.id.controlLayout);
		play = (ImageButton) findViewById(R.id.play);
		snap = (ImageButton) findViewById(R.id.snap);
		back = (ImageButton) findViewById(R.id.back);
		left = (ImageButton) findViewById(R.id.left);
		right = (ImageButton) findViewById(R.id.right);
		up = (ImageButton) findViewById(R.id.up);
		down = (ImageButton) findViewById(R.id.down);
		zoomIn = (ImageButton) findViewById(R.id.zoomIn);
		zoomOut = (ImageButton) findViewById(R.id.zoomOut);
		near = (ImageButton) findViewById(R.id.near);
		far = (ImageButton) findViewById(R.id.far);
		pb = (ProgressBar) findViewById(R.id.videoBufferPB);
		rtspInfoShow = (TextView) findViewById(R.id.rtspInfoShow);

		// 读出步进位置（默认为4），步进值为位置加一
		SharedPreferences prefes = getSharedPreferences(Consts.UISTATEFILENAME, MODE_PRIVATE);
		// The stored value is a position and the step sent is one more, so a stored 4 goes out as
		// Param1 5; zoom and focus use the camera step, turns use the pan-tilt step.
		cloundStepControlStep = prefes.getInt(Consts.CLOUNDSTEPCONTROLPOSITION, Consts.DEFAULTCLOUNDSTEPCONTROLPOSITION)+1;
		cameraStepControlStep = prefes.getInt(Consts.CAMERASTEPCONTROLPOSITION, Consts.DEFAULTCAMERASTEPCONTROLPOSITION)+1;

		// 隐藏控制栏和播放信息，显示进度条
		controlLayout.setVisibility(View.INVISIBLE);
		rtspInfoShow.setVisibility(View.INVISIBLE);
		pb.setVisibility(View.VISIBLE);

		// A failed bind here is not fatal, since sendControlPackage tries again before sending.
		if (createControlSocket()) {
			hasControlSocket = true;
		}

		// 初始化handler
		handler = new VideoInfoHandler();

		// The callback registered here drives playback: surfaceCreated starts the stream, so
		// nothing plays until the surface exists.
		mPreview = (SurfaceView) findViewById(R.id.surface);
		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 控制按钮监听事件
		play.setOnClickListener(new View.OnClickListener() {
			// Pausing reuses onPause, which releases the player and resets the size and ready
			// flags; resuming calls surfaceCreated directly, so playVideo opens a new player on
			// the existing holder and buffering restarts from 10.
			public void onClick(View v) {
				/** 暂停或播放 */
				if (isPlaying) {
					/** 暂停 */
					isPlaying = !isPlaying;
					onPause();
					play.setImageResource(R.drawable.player_play);
				} else {
					/** 继续播放 */
					isPlaying = !isPlaying;
					pb.setProgress(INITIALBUFFERPROGRESS);
					pb.setVisibility(View.VISIBLE);
					rtspInfoShow.setVisibility(View.INVISIBLE);
					surfaceCreated(holder);
					play.setImageResource(R.drawable.player_pause);
				}
			}
		});
		snap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The millisecond clock names the picture, and storeSnapImage adds the .jpg
				// suffix.
				final String fileName = String.valueOf(System.currentTimeMillis());
				// The video is drawn on the view's own surface, which its drawing cache does not
				// hold: PixelCopy (Android 7.0 on) reads the picture from that surface.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mVideoWidth > 0 && mVideoHeight > 0) {
					// The bitmap matches the video's own size, known only after a valid
					// onVideoSizeChanged; before that the drawing cache path runs instead.
					final Bitmap frame = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
					PixelCopy.request(mPreview, frame, new PixelCopy.OnPixelCopyFinishedListener() {
						public void onPixelCopyFinished(int result) {
							// The listener runs on handler's thread; a failed copy passes null,
							// which storeSnapImage rejects.
							storeSnapImage(result == PixelCopy.SUCCESS ? frame : null, fileName);
						}
					}, handler);
					return;
				}
				mPreview.setDrawingCacheEnabled(true);
				mPreview.buildDrawingCache();
				Bitmap bitmap = mPreview.getDrawingCache();
				/** 保存图片 */
				storeSnapImage(bitmap, fileName);
			}
		});
		
		mPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (firstClick) {
					firstClick = !firstClick;
					controlLayout.setVisibility(View.VISIBLE);
					setControlButton();
				} else if (isHidden) {//当前为隐藏状态,显示/隐藏
					isHidden = !isHidden;
					controlLayout.setVisibility(View.VISIBLE);
					setControlButton();
					if(!bufferCompleted){
						rtspInfoShow.setVisibility(View.INVISIBLE);
						pb.setVisibility(View.VISIBLE);
					}
				} else {
					isHidden = !isHidden;
					rtspInfoShow.setVisibility(View.INVISIBLE);
					pb.setVisibility(View.INVISIBLE);
					controlLayout.setVisibility(View.INVISIBLE);
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Calls onDestroy directly to release the player, stop the sender and close the
				// socket before finish.
				MediaPlayer_Video.this.onDestroy();
				MediaPlayer_Video.this.finish();
			}
		});

		// 方向及镜头控制按钮
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Turns pass false to use the pan-tilt step; zoom and focus below pass true for
				// the camera step.
				sendControlInBackground(Consts.PTZ_TURN_LEFT, false);
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_TURN_RIGHT, false);
			}
		});
		up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_TURN_UP, false);
			}
		});
		down.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_TURN_DOWN, false);
			}
		});

		zoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_ZOOM_IN, true);
			}
		});

		zoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_ZOOM_OUT, true);
			}
		});

		near.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_FOCUS_NEAR, true);
			}
		});

		far.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendControlInBackground(Consts.PTZ_FOCUS_FAR, true);
			}
		});

	}

	/**
	 * Returns false for a null bitmap or unmounted external storage; otherwise it returns true,
	 * set before writing, so a failed write still yields true.
	 */
	private boolean storeSnapImage(Bitmap bitmap, String bitmapName) {
		boolean isStoraged = false;
		if (bitmap == null) {
			isStoraged = false;
		} else {
			isStoraged = true;
			/** 检测sdcard 是否存在 */
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				sdcardDir = Environment.getExternalStorageDirectory();// 根目录
				FileOutputStream logFos = null;
				FileOutputStream bitmapFos = null;
				File bitmapFile = new File(sdcardDir, bitmapName + ".jpg");
				try {
					// Both streams open in append mode; the log file is opened on each save but
					// written only when an exception is caught.
					bitmapFos = new FileOutputStream(bitmapFile, true);
					File saveLog = new File(sdcardDir, "cameraError.log");
					logFos = new FileOutputStream(saveLog, true);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bitmapFos);
					bitmapFos.close();
					logFos.close();
				} catch (Exception e1) {
					e1.printStackTrace();
					// 错误日志文件未打开时无法写入
					try {
						if (logFos != null) {
							// If opening the picture file throws, logFos is still null and the
							// message is only printed; String.valueOf turns a null message into
							// the text null.
							logFos.write(String.valueOf(e1.getMessage()).getBytes());
							logFos.close();
						}
						if (bitmapFos != null) {
							bitmapFos.close();
						}
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			} else {
				isStoraged = false;
			}
		}
		return isStoraged;
	}

	/**
	 * 按照可控性设置控制按钮是否显示
	 */
	private void setControlButton(){
		// Only hides the buttons; nothing here makes them visible, so a controllable stream keeps
		// the layout's own visibility.
		if(!controlable){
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
	
	// Play 视频
	private void playVideo(String url) {
		// Clearing the flags means both onPrepared and onVideoSizeChanged must arrive again for
		// the new player before startVideoPlayback runs.
		doCleanUp();
		// A player that is still open (the surface came back while paused) is released first.
		releaseMediaPlayer();
		try {
			// 由url指定路径
			path = url;
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setDisplay(holder);
			// Returns at once and onPrepared later marks the player ready; an exception from
			// setDataSource or prepareAsync is only logged.
			mMediaPlayer.prepareAsync();// 异步缓冲，prepare方法阻塞程序直到缓冲成功才返回
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// audio类型为music
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	// 缓冲
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent + "mVideoHeight="
				+ mVideoHeight);
		// Maps 0 to 100 percent onto 10 to 100 with integer division: 50 gives 45+10=55, and 100
		// gives 90+10=100, which equals BUFFERPROGRESS and hides the bar.
		int p = percent * 9 / 10 + INITIALBUFFERPROGRESS;

		if (BUFFERPROGRESS == p) {
			bufferCompleted = true;
		} else {
			bufferCompleted = false;
		}

		if (bufferCompleted) {
			pb.setVisibility(View.INVISIBLE);
			rtspInfoShow.setVisibility(View.GONE);
		} else {
			pb.setProgress(p);
		}
		Message msg = new Message();
		msg.what = Consts.onBufferingUpdate;
		msg.arg1 = percent;
		handler.sendMessage(msg);
	}

	// 播放结束
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion called,mVideoHeight=" + mVideoHeight);
		Message msg = new Message();
		msg.what = Consts.onCompletion;
		handler.sendMessage(msg);
	}

	// 视频大小改变
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		Message msg = new Message();
		msg.what = Consts.onVideoSizeChanged;
		msg.arg1 = width;
		msg.arg2 = height;
		handler.sendMessage(msg);
		// The message is posted first; a zero dimension then returns early, so mIsVideoSizeKnown
		// stays false and playback waits for a later valid size.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height
					+ ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		// Whichever of this callback and onPrepared arrives second starts playback; the same check
		// in both keeps start from running before both are known.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	// 准备成功
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");

		mIsVideoReadyToBePlayed = true;

		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	// Surface发生改变
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called");
		Message msg = new Message();
		msg.what = Consts.surfaceChanged;
		msg.arg1 = width;
		msg.arg2 = height;
		handler.sendMessage(msg);
	}

	// Surface被销毁
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// Only reports the event; the player is released in onPause or onDestroy.
		Log.d(TAG, "surfaceDestroyed called");
		Message msg = new Message();
		msg.what = Consts.surfaceDestroyed;
		handler.sendMessage(msg);

	}

	// Surface创建时触发
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		Message msg = new Message();
		msg.what = Consts.surfaceCreated;
		handler.sendMessage(msg);
		// Each new surface, and each resume from the play button, opens a fresh player for the
		// same url.
		playVideo(url);

	}

	// 在activity被压入后台时调用,一般用于释放资源及保存一些信息
	protected void onPause() {
		super.onPause();
		// Releasing here means the stream restarts from the beginning of buffering when the
		// surface comes back.
		releaseMediaPlayer();
		doCleanUp();
	}

	// 释放播放器
	@Override
	protected void onDestroy() {

		super.onDestroy();
		releaseMediaPlayer();
		doCleanUp();
		// shutdown stops new control tasks from being accepted; tasks already queued still run.
		controlSender.shutdown();
		if (controlSocket != null) {
			controlSocket.close();
		}
	}

	// 释放MediaPlayer
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			// Setting null lets playVideo, onPause and onDestroy all call this without releasing
			// the same player twice.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		// Zero sizes also make the snapshot button use the drawing cache until a new valid size
		// arrives.
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	// Play Video
	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		Message msg = new Message();
		msg.what = Consts.startVideoPlayback;
		handler.sendMessage(msg);
		// Sizes the surface buffer to the video's pixel size before starting.
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
	}

	/** 创建控制UDPsocket */
	private boolean createControlSocket() {
		boolean isSuccessfull = true;
		// An existing socket is kept and counted as success.
		if (controlSocket == null) {
			// nextInt(40000) gives 0 to 39999, so the port is 10000 to 49999; a port already in
			// use throws SocketException and the method returns false.
			int localPort = new Random().nextInt(seed) + 10000;
			try {
				controlSocket = new DatagramSocket(localPort);
			} catch (SocketException e) {
				e.printStackTrace();
				isSuccessfull = false;
			}
		}

		return isSuccessfull;
	}

	/**
	 * Sends the control package on controlSender, in the order of the presses: the host lookup and
	 * the send may not run on the main thread.
	 */
	private void sendControlInBackground(final int PTZ, final boolean cameraType) {
		controlSender.execute(new Runnable() {
			public void run() {
				sendControlPackage(PTZ, controlPort, cameraType);
			}
		});
	}

	/** 发送udp数据 */
	private boolean sendControlPackage(int PTZ, int serverPort, boolean cameraType) {
		boolean isSuccessfull = true;
		// hasControlSocket is not updated here, so after a failed first bind this check runs on
		// every send; createControlSocket does nothing once a socket exists.
		if (!hasControlSocket) {
			createControlSocket();
		}
		// getBytes encodes with the platform's default charset.
		byte[] msgData = getControlPackge(PTZ,cameraType).getBytes();
		try {

			// The host is resolved on every send; lookup and send failures are printed and return
			// false, which sendControlInBackground ignores.
			InetAddress serverAddr = InetAddress.getByName(host);
			DatagramPacket dgramPacket = new DatagramPacket(msgData, msgData.length, serverAddr,
					serverPort);
			controlSocket.send(dgramPacket);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			isSuccessfull = false;
		} catch (IOException e1) {
			e1.printStackTrace();
			isSuccessfull = false;
		}
		return isSuccessfull;
	}

	/**
	 * 根据摄像机网络协议规划提交控制xml文件
	 * 
	 * @param PTZvalue
	 *            是指控制动作
	 * @param cameraType
	 *            为true时使用摄像头步进值，否则使用云台步进值
	 */
	private String getControlPackge(int PTZvalue, boolean cameraType) {
		// The XML body is built first because its length goes in the Content-Length header; a left
		// turn with step 5 produces OpId set to the value of PTZ_TURN_LEFT and Param1 set to 5.
		String controlXML = null;
		int stepControl = 0;
		
		if (cameraType) {// 摄像头控制
			stepControl = cameraStepControlStep;
		} else {
			stepControl = cloundStepControlStep;
		}
		
		Log.e(TAG, "stepControlStep="+stepControl);

		controlXML = new StringBuffer()
				.append(
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message Version=\"1.0\"><IE_HEADER MessageType=\"MSG_PTZ_SET_REQ\" UserID=\"demo\" DestID=\"")
				.append(auth)
				.append("\"/>").append("<IE_PTZ OpId=\"")
				.append(String.valueOf(PTZvalue)).append("\" Param1=\"")
				.append(stepControl)
				.append("\"  Param2=\"0\"/></Message>").toString();
		// length counts chars, which matches the byte count only while auth holds single-byte
		// characters.
		int contentLength = controlXML.length();
		// Every header value is fixed text except Content-Length; the two CRLFs before the XML
		// leave the blank line that separates headers from body.
		StringBuffer controlPackge = new StringBuffer()
				.append("INFO sip:gebroadcast@x SIP/2.0").append(CRLF)
				.append("Content-Type:application/global_eye_v10+xml")
				.append(CRLF).append("Content-Length:")
				.append(String.valueOf(contentLength)).append(CRLF)
				.append("To:<sip:gebroadcast@x>").append(CRLF)
				.append("From:<sip:test@y>").append(CRLF)
				.append("CSeq:1234 INFO").append(CRLF)
				.append("Call-ID:01234567890abcdef").append(CRLF)
				.append("Max-Forwards:70").append(CRLF)
				.append("Via:SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK776asdhds")
				.append(CRLF).append("Contact:<sip:test@y>").append(CRLF)
				.append(CRLF).append(controlXML);
		return controlPackge.toString();
	}
	/** 云台控制步进值 */
	private int cloundStepControlStep = 1;
	/** 摄像头步进值 */
	private int cameraStepControlStep = 1;
	/**
	 * The BaseUI methods below are stubs: this screen reports no focus, logo or title and keeps no
	 * UI state.
	 */
	@Override
	public boolean getFocus() {
		return false;
	}

	@Override
	public void showUIState() {

	}

	@Override
	public void saveUIState() {

	}

	@Override
	public Bitmap getLogo() {
		return null;
	}

	@Override
	public void back() {

	}

	@Override
	public String getUITitle() {
		return null;
	}

	/**
	 * 当手机显示方向发生变化时调用,可在AndroidManifest.xml中设置（android:configChanges=
	 * "orientation"）
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only logs the new orientation; the layout is left unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "ORIENTATION_LANDSCAPE");

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG, "ORIENTATION_PORTRAIT");
		}
	}

	/** 按键按下时调用，按下返回键时释放资源并关闭 */
	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// The back key is handled like the back button, with onDestroy then finish, and the event
		// still goes on to the superclass.
		if (key == KeyEvent.KEYCODE_BACK) {
			this.onDestroy();
			this.finish();
		}
		return super.onKeyDown(key, event);
	}
}
