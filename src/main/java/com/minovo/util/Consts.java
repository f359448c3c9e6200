/*
 * Holds the constants shared across the app: integer message codes that report video, RTSP,
 * storage and PTZ events, preference keys with their default values, user-facing message strings,
 * and PTZ command and speed codes. Every member is a compile-time constant, so classes that use
 * them copy the value in when they are compiled, and a changed value only takes effect in classes
 * rebuilt against it. Codes are grouped by their high byte: 0x01xx video updates, 0x02xx RTSP
 * failures and socket events, 0x03xx timeouts and player callbacks, 0x04xx storage states.
 */
package com.minovo.util;

public class Consts {
	/**
	 * Because this is a compile-time false, a branch written as if (DEBUG) is left out of the
	 * compiled class, so turning it on requires rebuilding every class that reads it.
	 */
	public static final boolean DEBUG = false;

	// 异常状态
	public static final int NOTIFY_VIDEO_WAIT_EXCEPTION = 0x0104;// 视频暂停或等待Socket数据超时
	// RTSP状态
	public static final int NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_SUCCESS_INFO = 0x0105;// DESCRIBE有响应
	public static final int NOTIFY_VIDEO_RTSP_SETUP_CONNECT_SUCCESS_INFO = 0x0106;// SETUP有响应
	public static final int NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO = 0x0107;// PLAY有响应
	public static final int NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_SUCCESS_INFO = 0x0108;// TEARDOWN有响应
	/**
	 * The failure codes 0x0201 to 0x0204 follow the same DESCRIBE, SETUP, PLAY, TEARDOWN order as
	 * the success codes 0x0105 to 0x0108, so code minus base gives the step, e.g. 0x0203 - 0x0201
	 * = 2, the third step, PLAY.
	 */
	public static final int NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_FAILED_INFO = 0x0201;// DESCRIBE无响应或者响应有问题
	public static final int NOTIFY_VIDEO_RTSP_SETUP_CONNECT_FAILED_INFO = 0x0202;// SETUP无响应或者响应有问题
	public static final int NOTIFY_VIDEO_RTSP_PLAY_CONNECT_FAILED_INFO = 0x0203;// PLAY无响应或者响应有问题
	public static final int NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_FAILED_INFO = 0x0204;// TEARDOWN无响应或者响应有问题
	// RTP帧率接收情况
	public static final int LOST_PACKET_AND_CODE_RATING = 0x0500;// 丢包及码率

	/**
	 * Sits at 0x0213, right after the 0x0210 to 0x0212 error codes, inside the 0x02xx range,
	 * although it reports success.
	 */
	public static final int SOCKET_CLOSE_SUCCESS = 0x0213;

	// 接收RTP包耗时情况
	public static final int RECEIVE_RTP_COST_TIME = 0x0205;

	// 播放按钮状态控制
	public static final int UPDATE_PLAYICON_TO_PLAY_STATE = 0x0206;
	public static final int UPDATE_PLAYICON_TO_PAUSE_STATE = 0x0207;

	// 未受SPS/PPS信息
	public static final int MINOVO_ERROR_UNSUPPORTED_STREAM_FROMAT = 0x0208;

	// 等待网络数据
	public static final int MINOVO_RECEIVING_NET_DATA = 0x0209;

	/**
	 * These four timeout codes take the values 0x0301 to 0x0304, the same as onBufferingUpdate
	 * through onPrepared below, so constants from both groups cannot be case labels in one switch,
	 * which Java rejects as duplicate labels.
	 */
	public static final int MINOVO_ERROR_DESCRIBE_TIMEOUT = 0x0301;
	public static final int MINOVO_ERROR_SETUP_TIMEOUT = 0x0302;
	public static final int MINOVO_ERROR_PLAY_TIMEOUT = 0x0303;
	public static final int MINOVO_ERROR_READ_TIMEOUT = 0x0304;
	public static final String MINOVO_ERROR_READ_DATA_TIMEOUT = "网络连接超时,请重新连接...";
	public static final int MINOVO_ERROR_RTSP_SOCKET_SETUP = 0x0211;
	public static final int MINOVO_ERROR_IOEXCEPTION = 0x0210;
	public static final int MINOVO_ERROR_INITIAL_DATASOCKET = 0x0212;

	/**
	 * These 0x0101 to 0x0103 codes start the 0x01xx group that NOTIFY_VIDEO_WAIT_EXCEPTION and the
	 * RTSP success codes continue.
	 */
	public static final int UPDATE_SNAP = 0x0101;
	public static final int UPDATE_VIDEO_NON_SPSPPS = 0x0102;
	public static final int UPDATE_VIDEO_SPSPPS = 0x0103;

	// Value of MediaPlayer
	public static final int onBufferingUpdate = 0x0301;
	public static final int onCompletion = 0x0302;
	public static final int onVideoSizeChanged = 0x0303;
	public static final int onPrepared = 0x0304;
	public static final int surfaceChanged = 0x0305;
	public static final int surfaceDestroyed = 0x0306;
	public static final int surfaceCreated = 0x0307;
	public static final int startVideoPlayback = 0x0308;
	public static final int releaseMediaPlayer = 0x0309;

	/**
	 * Each request code is odd and its result code is the next value, so result = request + 1,
	 * e.g. reqWPU 0x0005 pairs with resultWPU 0x0006.
	 */
	public static final int reqLogin = 0x0001;
	public static final int resultLogin = 0x0002;
	public static final int reqNetworkSetting = 0x0003;
	public static final int resultNetworkSetting = 0x0004;
	public static final int reqWPU = 0x0005;
	public static final int resultWPU = 0x0006;
	public static final int reqVideoPlayer = 0x0007;
	public static final int resultVideoPlayer = 0x0008;
	public static final int reqFileExplorer = 0x0009;
	public static final int resultFileExplorer = 0x000a;

	public static final String NetworkConType = "Network Con Type";
	public static final boolean DEFAULTNetworkConType = true;
	
	public static final int dialogCanDismiss = 1;

	// Constants for login Information
	public static final String PLATFORMNAME = "platformName";
	/**
	 * From PLATFORMNAME through WPUIP, each key has a DEFAULT-prefixed value of the same type
	 * further down.
	 */
	public static final String USERNAME = "userName";
	public static final String PASSWORD = "password";
	public static final String PUBLICLOGIN = "Public Login";
	public static final String AUTOLOGIN = "Auto Login";
	public static final String WPUIP = "WPUIP";
	public static final String UIPASSWORD = "8888888888";
	public static final String URL_VideoPlayer = "URL_VideoPlayer";
	public static final String UISTATEFILENAME = "uiState";

	public static final String NETWORKTYPE = "networkType";
	public static final String AUTOUPDATECONFIGFILE = "auto update config";
	
	public static final String WPUActivity = "WPUActivity";
	/**
	 * This is the platform's phone-state broadcast action, so a receiver registered for it is told
	 * when the call state changes.
	 */
	public static final String IncomingDialogBroadcast = "android.intent.action.PHONE_STATE";
	public static final int IncomingDialogBroadcastMsg = 1;
	public static final String FILEEXPLORER = "File Explorer";

	// Constants for storage state
	public static final int STORAGESTATE_BASE = 0x0401;

	/**
	 * Each state is the base plus an offset, e.g. MEDIA_REMOVED = 0x0401 + 0x8 = 0x0409; the base
	 * itself has no state of its own.
	 */
	public static final int STORAGESTATE_MEDIA_MOUNTED_READ_ONLY = STORAGESTATE_BASE + 0x1;
	public static final int STORAGESTATE_MEDIA_SHARED = STORAGESTATE_BASE + 0x2;
	public static final int STORAGESTATE_MEDIA_BAD_REMOVAL = STORAGESTATE_BASE + 0x3;
	public static final int STORAGESTATE_MEDIA_UNMOUNTABLE = STORAGESTATE_BASE + 0x4;
	public static final int STORAGESTATE_MEDIA_NOFS = STORAGESTATE_BASE + 0x5;
	public static final int STORAGESTATE_MEDIA_CHECKING = STORAGESTATE_BASE + 0x6;
	public static final int STORAGESTATE_MEDIA_UNMOUNTED = STORAGESTATE_BASE + 0x7;
	public static final int STORAGESTATE_MEDIA_REMOVED = STORAGESTATE_BASE + 0x8;

	/**
	 * FileManage.write stores STORAGESTATE_FULL, STORAGESTATE_FILEPATHERROR or
	 * STORAGESTATE_IOException in its error field when a write fails.
	 */
	public static final String STORAGESTATE_WRITELOGERROR = "向存储卡写日志出错...";
	public static final String STORAGESTATE_FILEPATHERROR = "抓图失败,请确文件路径有效...";
	public static final String STORAGESTATE_IOException = "抓图失败,请确保存储卡有效...";
	public static final String STORAGESTATE_FULL = "存储卡已满...";
	public final static String STORAGESTATE_SNAP_SUCCESS = "抓图成功..";

	/**
	 * 0x0401 + 0xf = 0x0410 and 0x0401 + 0x10 = 0x0411, past the last media state at 0x0409, so
	 * these cannot collide with them.
	 */
	public static final int STORAGESTATE_SNAP_ERROR = STORAGESTATE_BASE + 0xf;
	public static final int STORAGESTATE_RECORD_ERROR = STORAGESTATE_BASE + 0x10;

	public static final String DEFAULTPLATFORMNAME = "11";
	public static final String DEFAULTUSERNAME = "demo";
	public static final String DEFAULTPASSWORD = "888888";
	public static final boolean DEFAULTPUBLICLOGIN = false;
	public static final boolean DEFAULTAUTOLOGIN = false;
	public static final boolean DEFAULTAUTOUPDATECONFIGFILE = false;
	public static final String DEFAULTWPUIP = "127.0.0.1";
	public static final String DEFAULTNETWORKTYPE = "net work type";
	public static final String DEFAULTFILEEXPLORER = "/sdcard/snap";

	public static final String CAMERASTEPCONTROLPOSITION = "CAMERASTEPCONTROLPOSITION";
	public static final String CLOUNDSTEPCONTROLPOSITION = "CLOUNDSTEPCONTROLPOSITION";

	public static final int DEFAULTCAMERASTEPCONTROLPOSITION = 4;
	public static final int DEFAULTCLOUNDSTEPCONTROLPOSITION = 4;

	public static final int WPULoading = 1;
	public static final int WPULoadingCompleted = 2;
	public static final int WPULoadingBegin = 3;

	// 登陆成功跳转activity
	public static final int LOGINACTIVITY = 1;
	/**
	 * Both targets share the value 1, so a receiver cannot tell them apart by value alone.
	 */
	public static final int WPUACTIVITY = 1;

	// 云台PTZ标志码
	public static final int PTZ_STOP = 0xf;

	/**
	 * Together with iris (5, 6), zoom (7, 8) and focus (9, 0xa) below, these command codes fill
	 * 0x1 to 0xa without repeats, while the speed codes reuse 1 to 9 as a separate value.
	 */
	public static final int PTZ_TURN_UP = 0x1;
	public static final int PTZ_TURN_DOWN = 0x2;
	public static final int PTZ_TURN_LEFT = 0x3;
	public static final int PTZ_TURN_RIGHT = 0x4;

	// 八档速度
	public static final int PTZ_SPEED_ONE = 0x1;
	public static final int PTZ_SPEED_TWO = 0x2;
	public static final int PTZ_SPEED_THREE = 0x3;
	public static final int PTZ_SPEED_FOUR = 0x4;
	public static final int PTZ_SPEED_FIVE = 0x5;
	public static final int PTZ_SPEED_SIX = 0x6;
	public static final int PTZ_SPEED_SEVEN = 0x7;
	public static final int PTZ_SPEED_EIGHT = 0x8;

	// 最高速度
	public static final int PTZ_SPEED_NIGHT = 0x9;

	public static final int PTZ_FOCUS_NEAR = 0x9;
	public static final int PTZ_FOCUS_FAR = 0xa;

	public static final int PTZ_ZOOM_IN = 0x7;
	public static final int PTZ_ZOOM_OUT = 0x8;

	public static final int PTZ_OPEN_IRIS = 0x5;
	public static final int PTZ_CLOSE_IRIS = 0x6;

	// 等待视频数据接受超时时间 单位秒
	public static final int TIME_INTERVAL = 3;

}
