// Stand-in for the native decoder library d-second, which is not part of this project: a
// Robolectric shadow of TwoLibs (named in robolectric.properties) that decodes with org.jcodec.
package com.example.twolibs;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(TwoLibs.class)
public class ShadowTwoLibs {
	private H264Decoder decoder;

	/** Replaces the static block, which loads the native library. */
	public static void __staticInitializer__() {
	}

	@Implementation
	protected long initialize() {
		decoder = new H264Decoder();
		return 0;
	}

	/**
	 * Decodes one Annex-B buffer (an SPS, a PPS or one picture). A picture is written into out as
	 * 24-bit BGR rows, bottom row first, and sets width[0] and height[0]; an SPS or PPS alone
	 * gives none. Returns the bytes consumed.
	 */
	@Implementation
	protected int decodeOneFrame(byte[] in, int inLen, byte[] out, int[] width, int[] height) {
		byte[][] planes = new byte[3][out.length / 3];
		Picture yuv = decoder.decodeFrame(ByteBuffer.wrap(in, 0, inLen), planes);
		if (yuv == null) {
			return inLen;
		}
		int w = yuv.getCroppedWidth();
		int h = yuv.getCroppedHeight();
		Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
		byte[] pixels = rgb.getPlaneData(0);
		int stride = yuv.getWidth() * 3;
		for (int y = 0; y < h; y++) {
			int src = y * stride;
			int dst = (h - 1 - y) * w * 3;
			for (int x = 0; x < w; x++, src += 3, dst += 3) {
				out[dst] = (byte) (pixels[src + 2] + 128);
				out[dst + 1] = (byte) (pixels[src + 1] + 128);
				out[dst + 2] = (byte) (pixels[src] + 128);
			}
		}
		width[0] = w;
		height[0] = h;
		return inLen;
	}

	@Implementation
	protected void destroy() {
		decoder = null;
	}
}
