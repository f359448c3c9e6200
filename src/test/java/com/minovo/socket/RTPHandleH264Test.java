/*
 * Feeds H.264 NAL units to RTPHandleH264.analyzeH264Data along with RTP sequence numbers. The
 * units come either from the clip.264 resource or from a frame freshly encoded with jcodec, and
 * large units are split into FU-A fragments. The handler belongs to a VideoPlayer built under
 * Robolectric with a snap pending, so a decoded picture ends up as a file in a temporary folder.
 * Counting and reading those files shows whether a picture was decoded and at what size.
 */
package com.minovo.socket;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.minovo.ui.VideoPlayer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RTPHandleH264Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The clip's NAL units without start codes: SPS, PPS, the IDR picture, then P pictures. */
	private static List<byte[]> nals() throws Exception {
		return nals(Files.readAllBytes(Paths.get(RTPHandleH264Test.class.getResource("/clip.264").toURI())));
	}

	private static List<byte[]> nals(byte[] clip) {
		List<byte[]> nals = new ArrayList<byte[]>();
		int start = -1;
		// Scans for three-byte start codes 00 00 01. Each unit runs from just after one code to
		// the next code, or to the end of the array once i + 2 reaches the length. Trailing zero
		// bytes are trimmed, so the extra leading zero of a four-byte code 00 00 00 01 is not kept
		// in the unit before it.
		for (int i = 0; i + 2 <= clip.length; i++) {
			boolean code = i + 2 < clip.length && clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1;
			if (code || i + 2 == clip.length) {
				if (start >= 0) {
					int end = code ? i : clip.length;
					while (clip[end - 1] == 0) end--;
					nals.add(Arrays.copyOfRange(clip, start, end));
				}
				start = i + 3;
			}
		}
		return nals;
	}

	/** The FU-A fragments of a NAL unit, 1400 bytes of it each. */
	private static List<byte[]> fragments(byte[] nal) {
		List<byte[]> fragments = new ArrayList<byte[]>();
		// off starts at 1 because the NAL header byte is not copied; its bits travel in the two FU
		// bytes instead. A 2801-byte unit gives two 1400-byte fragments.
		for (int off = 1; off < nal.length; off += 1400) {
			int len = Math.min(1400, nal.length - off);
			byte[] fu = new byte[2 + len];
			// FU indicator: the header's F and NRI bits (mask 0xe0) with type 28, which is FU-A.
			fu[0] = (byte) ((nal[0] & 0xe0) | 28);
			// FU header: start bit 0x80 only on the first fragment, end bit 0x40 only on the last,
			// and the unit's own type in the low five bits.
			fu[1] = (byte) ((off == 1 ? 0x80 : 0) | (off + len == nal.length ? 0x40 : 0) | (nal[0] & 0x1f));
			System.arraycopy(nal, off, fu, 2, len);
			fragments.add(fu);
		}
		return fragments;
	}

	/** A player whose snaps go into the given folder, with a snap pending for the next picture. */
	private static VideoPlayer player(File snaps) {
		// Mounted storage with 1000 free blocks registered for it lets the snap be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		VideoPlayer vp = Robolectric.buildActivity(VideoPlayer.class,
				new Intent("com.minovo.ui.VideoPlayer").putExtra("url", "rtsp://127.0.0.1:1/s")).create().get();
		// The snap folder comes from the "File Explorer" key of the "uiState" preferences, the
		// same key NetworkSetting saves.
		vp.getSharedPreferences("uiState", 0).edit().putString("File Explorer", snaps.getPath()).commit();
		vp.setBeginToSnap(true);
		return vp;
	}

	@Test
	public void dropsAPictureWithALostFragmentAndDecodesTheNextWholeOneAlsoAfterTheSequenceWraps() throws Exception {
		File snaps = tmp.newFolder("snap");
		VideoPlayer vp = player(snaps);
		RTPHandleH264 handler = new RTPHandleH264(vp);
		List<byte[]> nals = nals();
		List<byte[]> idr = fragments(nals.get(2));
		// The clip's IDR picture spans three fragments, so one can be dropped from the middle.
		assertEquals(3, idr.size());
		handler.analyzeH264Data(nals.get(0), 1);
		handler.analyzeH264Data(nals.get(1), 2);
		handler.analyzeH264Data(idr.get(0), 3);
		// Fragment 1, which would have been sequence 4, is skipped. The gap from 3 to 5 makes the
		// handler give up on the picture and return -1, and nothing is snapped.
		assertEquals(-1, handler.analyzeH264Data(idr.get(2), 5));
		assertEquals(0, snaps.list().length);

		for (int i = 0; i < 3; i++) {
			// Resent whole as 6 to 8, the picture decodes, and the pending snap writes it at the
			// clip's 176x144.
			handler.analyzeH264Data(idr.get(i), 6 + i);
		}
		File[] written = snaps.listFiles();
		assertEquals(1, written.length);
		Bitmap picture = BitmapFactory.decodeFile(written[0].getPath());
		assertEquals(176, picture.getWidth());
		assertEquals(144, picture.getHeight());

		// A new stream whose sequence numbers run 65534, 65535, 0, 1, 2.
		handler = new RTPHandleH264(vp);
		vp.setBeginToSnap(true);
		handler.analyzeH264Data(nals.get(0), 65534);
		handler.analyzeH264Data(nals.get(1), 65535);
		for (int i = 0; i < 3; i++) {
			// The fragments get 0, 1 and 2 right after 65535, so a second file appears only if
			// 65535 to 0 counts as consecutive.
			handler.analyzeH264Data(idr.get(i), i);
		}
		assertEquals(2, snaps.list().length);
	}

	@Test
	public void decodesAVgaPicture() throws Exception {
		File snaps = tmp.newFolder("snap");
		RTPHandleH264 handler = new RTPHandleH264(player(snaps));
		// A blank 640x480 frame, encoded here, checks a picture size larger than the clip's.
		Picture gray = Picture.create(640, 480, ColorSpace.YUV420J);
		H264Encoder encoder = H264Encoder.createH264Encoder();
		ByteBuffer encoded = encoder.encodeFrame(gray, ByteBuffer.allocate(encoder.estimateBufferSize(gray))).getData();
		byte[] clip = new byte[encoded.remaining()];
		encoded.get(clip);
		int seq = 0;
		for (byte[] nal : nals(clip)) {
			// Units of 1400 bytes or less go in whole; each fragment or unit takes the next
			// sequence number, counting up from 0.
			for (byte[] packet : nal.length > 1400 ? fragments(nal) : Arrays.asList(nal)) {
				handler.analyzeH264Data(packet, seq++);
			}
		}
		Bitmap picture = BitmapFactory.decodeFile(snaps.listFiles()[0].getPath());
		assertEquals(640, picture.getWidth());
		assertEquals(480, picture.getHeight());
	}
}
