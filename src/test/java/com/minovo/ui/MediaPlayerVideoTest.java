/*
 * Checks MediaPlayer_Video, which plays an RTSP URL through Android's MediaPlayer, observed here
 * through Robolectric's ShadowMediaPlayer. open registers media info for the URL so preparation
 * succeeds, records every MediaPlayer created in players, builds the activity with the URL extra,
 * and fires surfaceCreated by hand. Tests then drive the screen through size and buffering
 * callbacks, button clicks and surface taps. They check player states, the play/pause icon, the
 * control bar, the UDP packets the PTZ buttons send, and the JPG a snap writes.
 */
package com.minovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minovo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerVideoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener in creation order, so players.get(0) is the first player the
	 * screen opened.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@After
	public void forgetPlayers() {
		// The create listener is static shadow state, so it is cleared after each test rather than
		// left pointing at an old list.
		ShadowMediaPlayer.setCreateListener(null);
	}

	/**
	 * Starts the screen explicitly with the URL, as the device has that stream, and creates its
	 * surface as Android does.
	 */
	private MediaPlayer_Video open(String url) {
		// A 60-second duration and no preparation delay, so preparation finishes as soon as the
		// looper runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		Intent intent = new Intent(app, MediaPlayer_Video.class).putExtra("url", url);
		MediaPlayer_Video screen = Robolectric.buildActivity(MediaPlayer_Video.class, intent).setup().get();
		createSurface(screen);
		return screen;
	}

	private static void createSurface(MediaPlayer_Video screen) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Each callback registered on the fake holder gets surfaceCreated directly, then
			// queued main-looper work runs, as after a real surface appears.
			callback.surfaceCreated(holder);
		}
		ShadowLooper.idleMainLooper();
	}

	private int image(MediaPlayer_Video screen, int id) {
		// The resource id the button's current drawable came from, which tells the play icon from
		// the pause icon.
		return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playsOnceThePlayerIsPreparedAndItsSizeKnownAndShowsBuffering() {
		String url = "rtsp://127.0.0.1:554/s?A=cam1&C=1&CP=5061";
		MediaPlayer_Video screen = open(url);
		MediaPlayer player = players.get(0);
		assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
		// The player is prepared, but not started until the video size is known.
		assertEquals(State.PREPARED, shadowOf(player).getState());

		// Reporting a size moves the player to STARTED once the looper runs, and the info text
		// then reads startVideoPlayback.
		screen.onVideoSizeChanged(player, 176, 144);
		ShadowLooper.idleMainLooper();
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertEquals("startVideoPlayback", ((TextView) screen.findViewById(R.id.rtspInfoShow)).getText().toString());

		ProgressBar buffering = screen.findViewById(R.id.videoBufferPB);
		screen.onBufferingUpdate(player, 0);
		// At 0 percent the bar shows 10 and stays visible; at 100 it hides.
		assertEquals(10, buffering.getProgress());
		assertEquals(View.VISIBLE, buffering.getVisibility());
		screen.onBufferingUpdate(player, 100);
		assertEquals(View.INVISIBLE, buffering.getVisibility());
	}

	@Test
	public void playButtonReleasesAndReopensAndTapsToggleTheBar() {
		String url = "rtsp://127.0.0.1:554/s?A=cam1&C=1&CP=5061";
		MediaPlayer_Video screen = open(url);
		View play = screen.findViewById(R.id.play);
		// The first press releases the player (END) and shows the play icon; the second opens a
		// second player on the same URL, prepared, with the pause icon.
		play.performClick();
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(R.drawable.player_play, image(screen, R.id.play));
		play.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, players.size());
		assertEquals(DataSource.toDataSource(url), shadowOf(players.get(1)).getDataSource());
		assertEquals(State.PREPARED, shadowOf(players.get(1)).getState());
		assertEquals(R.drawable.player_pause, image(screen, R.id.play));

		View bar = screen.findViewById(R.id.controlLayout);
		// The control bar starts hidden, and each tap on the surface flips it.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		screen.findViewById(R.id.surface).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		screen.findViewById(R.id.surface).performClick();
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void playAfterTheSurfaceCameBackWhilePausedReleasesThePlayerItOpened() {
		MediaPlayer_Video screen = open("rtsp://127.0.0.1:554/s?A=cam1&C=1&CP=5061");
		View play = screen.findViewById(R.id.play);
		play.performClick();
		// The surface returning while paused opens a second player; pressing play must release it
		// and open a third.
		createSurface(screen);
		play.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, players.size());
		assertEquals(State.END, shadowOf(players.get(1)).getState());
		assertEquals(State.PREPARED, shadowOf(players.get(2)).getState());
	}

	@Test
	public void ptzButtonsSendOneSipInfoWithTheirStepOnlyForControllableStreams() throws Exception {
		// Direction buttons send Param1 3 and zoom and focus buttons send 7, one above the stored
		// positions 2 and 6.
		app.getSharedPreferences("uiState", 0).edit().putInt("CLOUNDSTEPCONTROLPOSITION", 2)
				.putInt("CAMERASTEPCONTROLPOSITION", 6).commit();
		// A loopback UDP socket on a free port receives the PTZ packets. Its port is passed in the
		// URL as CP, A becomes the DestID, and C=1 lets the buttons show.
		DatagramSocket ptz = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		ptz.setSoTimeout(5000);
		MediaPlayer_Video screen = open("rtsp://127.0.0.1:554/s?A=cam1&C=1&CP=" + ptz.getLocalPort());
		// The tap shows the control bar, so the buttons are visible to click.
		screen.findViewById(R.id.surface).performClick();
		int[] buttons = { R.id.up, R.id.down, R.id.left, R.id.right, R.id.zoomIn, R.id.zoomOut, R.id.near, R.id.far };
		// OpId 1 to 4 for up, down, left and right, and 7 to 10 for zoom in, zoom out, near and
		// far.
		String[] sent = { "1\" Param1=\"3", "2\" Param1=\"3", "3\" Param1=\"3", "4\" Param1=\"3",
				"7\" Param1=\"7", "8\" Param1=\"7", "9\" Param1=\"7", "10\" Param1=\"7" };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(View.VISIBLE, screen.findViewById(buttons[i]).getVisibility());
			screen.findViewById(buttons[i]).performClick();
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			ptz.receive(packet);
			String sip = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
			assertTrue(sip, sip.startsWith("INFO sip:") && sip.contains("DestID=\"cam1\"")
					&& sip.contains("OpId=\"" + sent[i] + "\""));
		}
		// A short timeout must expire with nothing received: one packet per press, no more.
		ptz.setSoTimeout(300);
		try {
			ptz.receive(new DatagramPacket(new byte[2048], 2048));
			throw new AssertionError("more than one packet a press");
		} catch (java.net.SocketTimeoutException expected) {
		} finally {
			ptz.close();
		}

		// C=0 marks a stream without control; even with the bar shown, every PTZ button stays
		// hidden.
		MediaPlayer_Video fixed = open("rtsp://127.0.0.1:554/s?A=cam2&C=0&CP=5061");
		fixed.findViewById(R.id.surface).performClick();
		for (int id : buttons) {
			assertEquals(View.INVISIBLE, fixed.findViewById(id).getVisibility());
		}
	}

	@Test
	public void snapStoresTheVideoPictureAsJpgInExternalStorage() {
		// The JPG goes to the external storage root, which must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaPlayer_Video screen = open("rtsp://127.0.0.1:554/s?A=cam1&C=1&CP=5061");
		// The snap takes the known video size, 176x144, which the stored picture must match.
		screen.onVideoSizeChanged(players.get(0), 176, 144);
		long before = System.currentTimeMillis();
		screen.findViewById(R.id.snap).performClick();
		ShadowLooper.idleMainLooper();
		File[] jpgs = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".jpg"));
		assertEquals(1, jpgs.length);
		// The file name is the time of the snap in milliseconds, checked to fall between before
		// and now.
		long millis = Long.parseLong(jpgs[0].getName().replace(".jpg", ""));
		assertTrue(millis >= before && millis <= System.currentTimeMillis());
		Bitmap picture = BitmapFactory.decodeFile(jpgs[0].getPath());
		assertEquals(176, picture.getWidth());
		assertEquals(144, picture.getHeight());
	}

	@Test
	public void backReleasesThePlayerAndCloses() {
		MediaPlayer_Video screen = open("rtsp://127.0.0.1:554/s?A=cam1&C=1&CP=5061");
		// Back releases the player and finishes the screen.
		screen.findViewById(R.id.back).performClick();
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertTrue(screen.isFinishing());
	}
}
