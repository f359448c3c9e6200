/*
 * Plain JUnit tests of RtspUrl parsing. They cover host, port (554 when absent), the file after
 * the slash, the A parameter as code, C=1 as controllable, and CP as the control port (5060 when
 * absent). They also check that a scheme other than rtsp is refused.
 */
package com.minovo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RtspUrlTest {
	@Test
	public void parsesHostPortFileCodeAndControlPort() {
		RtspUrl url = new RtspUrl("rtsp://127.0.0.1:9003/s?A=88f306c8&C=1&CP=5061");
		assertEquals("127.0.0.1", url.getHost());
		assertEquals(9003, url.getPort());
		assertEquals("s?A=88f306c8&C=1&CP=5061", url.getFile());
		assertEquals("88f306c8", url.getAuCode());
		assertTrue(url.isControlable());
		assertEquals(5061, url.getControlPort());
		// A port is still read when the url has no path after it.
		assertEquals(8554, new RtspUrl("rtsp://camera:8554").getPort());
	}

	@Test
	public void defaultsWhenPortCodeOrControlAreMissing() {
		RtspUrl url = new RtspUrl("rtsp://camera/live");
		assertEquals("camera", url.getHost());
		assertEquals(554, url.getPort());
		assertEquals("", url.getAuCode());
		assertFalse(url.isControlable());
		assertEquals(5060, url.getControlPort());
		// C=0 makes the url not controllable even though CP is given.
		assertFalse(new RtspUrl("rtsp://camera:1/s?A=x&C=0&CP=7").isControlable());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesOtherSchemes() {
		new RtspUrl("http://camera/live");
	}
}
