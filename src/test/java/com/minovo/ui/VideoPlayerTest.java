/*
 * Runs VideoPlayer end to end against an RtspCamera that serves the clip.264 stream on a local
 * port, created fresh before each test. create stores UDP or TCP in "Network Con Type" and a snap
 * folder under the temporary root, builds the activity, and records every text put in the centre
 * info view; play then takes the activity on to visible. Received data appears only after the main
 * looper runs, so waitFor keeps idling the looper and polling a condition for up to 15 seconds.
 * After each test the activity is paused once and the camera closed.
 */
package com.minovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minovo.R;
import com.minovo.util.Consts;

import camera.RtspCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Recreated before each test, so requests() lists only what that test's players sent.
	 */
	private RtspCamera camera;
	private ActivityController<VideoPlayer> controller;
	private VideoPlayer player;
	private final List<String> shown = new ArrayList<String>();

	@Before
	public void startCamera() throws Exception {
		// The camera serves clip.264 in the "H264" format; a camera given "MP4V-ES" is used later
		// for the unsupported-format case.
		camera = new RtspCamera(clip(), 10, "H264");
	}

	@After
	public void stop() {
		// Leave first, so the pause runs while the camera is still serving.
		leave();
		camera.close();
	}

	/** Leaves the screen as Android does (onPause), once. */
	private void leave() {
		if (controller != null) {
			controller.pause();
			// Cleared so that leave does nothing the second time, when a test has already left and
			// stop() runs.
			controller = null;
		}
	}

	private static byte[] clip() throws Exception {
		return Files.readAllBytes(Paths.get(VideoPlayerTest.class.getResource("/clip.264").toURI()));
	}

	private String url(RtspCamera at, String query) {
		return "rtsp://127.0.0.1:" + at.getPort() + "/s?A=cam1&" + query;
	}

	private void play(String url, boolean udp) {
		create(url, udp);
		// No saved state is passed to postCreate; the lifecycle calls follow Android's order up to
		// a visible window.
		controller.start().postCreate(null).resume().visible();
	}

	/**
	 * Creates the player as WPU starts it, over UDP or TCP, and records each text shown in its
	 * centre; nothing it receives is shown before the main looper runs.
	 */
	private void create(String url, boolean udp) {
		// true selects UDP and false selects TCP; snaps go to a snap folder under the temporary
		// root.
		app.getSharedPreferences("uiState", 0).edit().putBoolean("Network Con Type", udp)
				.putString("File Explorer", new File(tmp.getRoot(), "snap").getPath()).commit();
		Intent intent = new Intent("com.minovo.ui.VideoPlayer").putExtra("url", url);
		controller = Robolectric.buildActivity(VideoPlayer.class, intent).create();
		player = controller.get();
		((TextView) player.findViewById(R.id.rtspInfoShow)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Each text set on the view is recorded, so waitForShown also finds texts that
				// were later replaced.
				shown.add(s.toString());
			}
		});
	}

	/**
	 * Polls every 50 ms for up to 15 seconds, idling the main looper before each check. On
	 * timeout, the failure lists the awaited item, every recorded text and the requests the camera
	 * got.
	 */
	private void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; shown: " + shown + "; camera got " + camera.requests());
			}
			Thread.sleep(50);
		}
	}

	private void waitForShown(int text) throws Exception {
		final String expected = player.getString(text);
		waitFor(expected, () -> shown.contains(expected));
	}

	private Bitmap frame() {
		ImageView image = player.findViewById(R.id.decodeImage);
		// A resource id of -1 means the drawable was not loaded from a resource, so it is a
		// decoded frame rather than the layout's image.
		boolean decoded = shadowOf(image.getDrawable()).getCreatedFromResId() == -1;
		return decoded ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	private void waitForFrame() throws Exception {
		waitFor("a decoded frame", () -> frame() != null);
	}

	private void waitForRequest(final String method, final int count) throws Exception {
		// Counts matching method names among all requests so far, so requests from an earlier
		// session in the same test count too.
		waitFor(count + " " + method, () -> camera.requests().stream().filter(method::equals).count() >= count);
	}

	private void assertPlays() throws Exception {
		waitForShown(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_SUCCESS_INFO);
		waitForShown(R.string.NOTIFY_VIDEO_RTSP_SETUP_CONNECT_SUCCESS_INFO);
		waitForShown(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO);
		waitForFrame();
		assertEquals(176, frame().getWidth());
		assertEquals(144, frame().getHeight());
		final TextView rate = player.findViewById(R.id.lostPacketInfo);
		// A leading space, a nonzero rate in kbps and a loss percentage, such as " 35kbps,0%".
		waitFor("the rate and loss text", () -> rate.getText().toString().matches(" [1-9]\\d*kbps,\\d+%"));
	}

	@Test
	public void playsOverUdp() throws Exception {
		play(url(camera, "C=1&CP=5061"), true);
		assertPlays();
		// Over UDP the session takes exactly DESCRIBE, SETUP and PLAY.
		assertEquals("[DESCRIBE, SETUP, PLAY]", camera.requests().toString());
	}

	@Test
	public void playsOverTcp() throws Exception {
		play(url(camera, "C=1&CP=5061"), false);
		assertPlays();
		// Over TCP, one INFO request follows PLAY.
		assertEquals("[DESCRIBE, SETUP, PLAY, INFO]", camera.requests().toString());
	}

	@Test
	public void playsTwoTracksFromAServerThatOrdersItsHeadersOtherwise() throws Exception {
		// otherServer makes the camera order its response headers otherwise and, as the two SETUP
		// requests show, offer two tracks.
		camera.otherServer = true;
		play(url(camera, "C=1&CP=5061"), true);
		assertPlays();
		assertEquals("[DESCRIBE, SETUP, SETUP, PLAY]", camera.requests().toString());
		// Leave before replaying the same camera over TCP.
		leave();

		play(url(camera, "C=1&CP=5061"), false);
		assertPlays();
	}

	@Test
	public void pauseWaitsFiveSecondsThenTearsDownAndPlaysAnew() throws Exception {
		// Taken before play, so the later sleep leaves at least five seconds since the session
		// began.
		long started = System.currentTimeMillis();
		play(url(camera, "C=1&CP=5061"), true);
		View pause = player.findViewById(R.id.pause);
		pause.performClick();
		// Pausing within five seconds is refused with a toast, and playback goes on.
		assertEquals(player.getString(R.string.CLICK_BUTTON_LATER), ShadowToast.getTextOfLatestToast());
		waitForFrame();
		// Sleeps until 5.2 seconds after started, or not at all if that time has already passed.
		Thread.sleep(Math.max(0, started + 5200 - System.currentTimeMillis()));
		// Now the pause is accepted: TEARDOWN is sent, the button shows the play-pause icon, and
		// no decoded frame remains.
		pause.performClick();
		waitForShown(R.string.PAUSE_SUCCESS_REQUEST_VIDEO_AGAIN);
		waitForRequest("TEARDOWN", 1);
		assertEquals(R.drawable.playpause, shadowOf(((android.widget.ImageButton) pause).getDrawable()).getCreatedFromResId());
		assertEquals(null, frame());

		// Another 5.2 seconds pass before pressing again, which plays anew from a second DESCRIBE.
		Thread.sleep(5200);
		pause.performClick();
		waitForRequest("DESCRIBE", 2);
		waitForFrame();
	}

	@Test
	public void snapWritesTheNextFrameAsBmpIntoTheSnapFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = Environment.getExternalStorageDirectory();
		create(url(camera, "C=1&CP=5061"), true);
		player.findViewById(R.id.snap).performClick();
		// A snap before the activity has started is refused with a toast.
		assertEquals(player.getString(R.string.CAN_NOT_SNAP_PICTURE), ShadowToast.getTextOfLatestToast());
		controller.start().postCreate(null).resume().visible();
		waitForFrame();

		// 100 free blocks count as storage full; the 1000 registered below is enough.
		ShadowStatFs.registerStats(card, 100, 100, 100);
		player.findViewById(R.id.snap).performClick();
		waitFor("the storage-full toast", () -> Consts.STORAGESTATE_FULL.equals(ShadowToast.getTextOfLatestToast()));

		ShadowStatFs.registerStats(card, 1000, 1000, 1000);
		player.findViewById(R.id.snap).performClick();
		waitFor("the snap toast", () -> Consts.STORAGESTATE_SNAP_SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
		File[] snaps = new File(tmp.getRoot(), "snap").listFiles();
		// Exactly one .bmp, at the stream's 176x144.
		assertEquals(1, snaps.length);
		assertTrue(snaps[0].getName().endsWith(".bmp"));
		Bitmap snapped = BitmapFactory.decodeFile(snaps[0].getPath());
		assertEquals(176, snapped.getWidth());
		assertEquals(144, snapped.getHeight());
	}

	@Test
	public void fullScreenHidesTheBarUntilUnFullScreenAndBackCloses() throws Exception {
		play(url(camera, "C=1&CP=5061"), true);
		waitForShown(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO);
		View bar = player.findViewById(R.id.controlLayout);
		View unFullScreen = player.findViewById(R.id.unFullScreen);
		player.findViewById(R.id.fullscreen).performClick();
		// Full screen hides the bar and shows the unFullScreen button; pressing that button
		// reverses both.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, unFullScreen.getVisibility());
		unFullScreen.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.INVISIBLE, unFullScreen.getVisibility());
		player.findViewById(R.id.back).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void ptzButtonsSendMoveTwiceThenStopThriceOnlyForControllableStreams() throws Exception {
		// Only the direction step is stored, and every button, zoom and focus included, sends
		// Param1 3.
		app.getSharedPreferences("uiState", 0).edit().putInt("CLOUNDSTEPCONTROLPOSITION", 2).commit();
		DatagramSocket ptz = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		ptz.setSoTimeout(5000);
		play(url(camera, "C=1&CP=" + ptz.getLocalPort()), true);
		waitForShown(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO);
		int[] buttons = { R.id.up, R.id.down, R.id.left, R.id.right, R.id.zoomIn, R.id.zoomOut, R.id.near, R.id.far };
		int[] opIds = { 1, 2, 3, 4, 7, 8, 9, 10 };
		for (int i = 0; i < buttons.length; i++) {
			View button = player.findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			// Each press sends five SIP INFO packets: two moves with the button's OpId and Param1
			// 3, then three stops with OpId 15 and Param1 0.
			for (int n = 0; n < 5; n++) {
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				ptz.receive(packet);
				String sip = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
				assertTrue(sip.startsWith("INFO sip:"));
				assertTrue(sip.contains("DestID=\"cam1\""));
				String move = n < 2 ? "OpId=\"" + opIds[i] + "\" Param1=\"3\"" : "OpId=\"15\" Param1=\"0\"";
				assertTrue(sip, sip.contains(move));
			}
		}
		ptz.close();
		leave();

		// A fresh player with C=0 hides every PTZ button.
		play(url(camera, "C=0&CP=5061"), true);
		waitForShown(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO);
		for (int id : buttons) {
			assertEquals(View.INVISIBLE, player.findViewById(id).getVisibility());
		}
	}

	@Test
	public void showsConnectFailureUnsupportedFormatAndUnnamedTracks() throws Exception {
		RtspCamera gone = new RtspCamera(clip(), 10, "H264");
		// Closing at once leaves the port with no server, so DESCRIBE fails.
		gone.close();
		play(url(gone, "C=1&CP=5061"), true);
		waitForShown(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_FAILED_INFO);
		leave();

		RtspCamera mpeg4 = new RtspCamera(clip(), 10, "MP4V-ES");
		try {
			play(url(mpeg4, "C=1&CP=5061"), true);
			waitForShown(R.string.UNSUPPORTED_STREAM_FORMATE);
			// The unsupported format is caught from the DESCRIBE answer, before any SETUP.
			assertFalse(mpeg4.requests().contains("SETUP"));
		} finally {
			mpeg4.close();
		}
		leave();
		// Clears the recorded texts so the failure awaited below comes from the last player.
		shown.clear();

		// A track control of just "track" makes DESCRIBE count as failed, and no further request
		// is sent.
		camera.control = "track";
		play(url(camera, "C=1&CP=5061"), true);
		waitForShown(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_FAILED_INFO);
		assertEquals("[DESCRIBE]", camera.requests().toString());
	}

	@Test
	public void phoneStateShowsIncomingCallAndLeavingTearsDown() throws Exception {
		play(url(camera, "C=1&CP=5061"), false);
		waitForShown(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO);
		// A PHONE_STATE broadcast shows the incoming-call text; leaving afterwards sends TEARDOWN.
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		waitForShown(R.string.NOTIFY_INCOMING_DIALOG);
		leave();
		waitForRequest("TEARDOWN", 1);
	}
}
