// Stand-in for a camera on the video platform: a small RTSP/RTP server on a loopback port that
// answers DESCRIBE, SETUP, PLAY and TEARDOWN as RTSPSocket reads them and streams an H.264
// Annex-B clip as RTP, over and over at the clip's pace, in UDP mode to the SETUP's client_port
// and in TCP mode on the second connection that TCPSocket opens (its INFO names the session). A
// SETUP for a track the description does not name gets 404, and a malformed Transport header 461.
package camera;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class RtspCamera implements Closeable {
	private static final int MAX_PAYLOAD = 1400;
	private final ServerSocket server;
	private final List<byte[]> nals = new ArrayList<byte[]>();
	private final int fps;
	private final String encoding;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<Closeable> open = Collections.synchronizedList(new ArrayList<Closeable>());
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private volatile boolean running = true;
	private int nextSession = 1000;
	private volatile String base;
	/** The control attribute of track n is this followed by n. */
	public volatile String control = "trackID=";
	/**
	 * Answers as another server would: Content-Length first and a Content-Base without the URL's
	 * query, a second (audio) track, sent over TCP on channel 2, and SETUP replies with Transport
	 * before Session, a parameter after server_port and after the session id, and no User-Agent.
	 */
	public volatile boolean otherServer;

	/** Serves the clip (Annex-B H.264) at fps frames a second, announced as the given encoding. */
	public RtspCamera(byte[] clip, int fps, String encoding) throws IOException {
		this.fps = fps;
		this.encoding = encoding;
		splitNals(clip);
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		open.add(server);
		new Thread(new Runnable() {
			public void run() {
				try {
					while (running) {
						final Socket socket = server.accept();
						open.add(socket);
						new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}).start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}).start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The methods of the requests received so far, in order. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void close() {
		running = false;
		for (Session s : sessions.values()) {
			s.streaming = false;
		}
		synchronized (open) {
			for (Closeable c : open) {
				try {
					c.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
	}

	private void splitNals(byte[] clip) {
		int start = -1;
		for (int i = 0; i + 2 < clip.length; i++) {
			if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
				if (start >= 0) {
					addNal(clip, start, i);
				}
				start = i + 3;
				i += 2;
			}
		}
		if (start >= 0) {
			addNal(clip, start, clip.length);
		}
	}

	private void addNal(byte[] clip, int from, int to) {
		while (to > from && clip[to - 1] == 0) {
			to--;
		}
		byte[] nal = new byte[to - from];
		System.arraycopy(clip, from, nal, 0, nal.length);
		nals.add(nal);
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String message;
			while ((message = readMessage(in)) != null) {
				String method = message.substring(0, message.indexOf(' '));
				requests.add(method);
				if (method.equals("INFO")) {
					Session session = sessions.get(between(message, "<callid>", "</callid>"));
					if (session != null) {
						session.tcpOut = out;
						startStreaming(session);
					}
					// what follows on this connection is RTCP, read and dropped until it closes
					while (in.read(new byte[512]) != -1) {
					}
					return;
				}
				answer(socket, method, message, out);
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private void answer(Socket socket, String method, String request, OutputStream out) throws IOException {
		String cseq = header(request, "CSeq");
		String status = "200 OK";
		StringBuilder reply = new StringBuilder();
		String body = "";
		if (method.equals("DESCRIBE")) {
			String url = request.split(" ")[1];
			base = otherServer ? url.split("\\?")[0] : url;
			body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=camera\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\n"
					+ "a=rtpmap:96 " + encoding + "/90000\r\na=control:" + control + "1\r\n";
			if (otherServer) {
				body += "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 AMR/8000\r\na=fmtp:97 octet-align=1\r\na=control:"
						+ control + "2\r\n";
			}
			reply.append("Content-Type: application/sdp\r\nContent-Base: ").append(base).append("\r\n");
		} else if (method.equals("SETUP")) {
			String transport = header(request, "Transport");
			String id = header(request, "Session");
			Session session = sessions.get(id);
			if (!request.split(" ")[1].matches(Pattern.quote(base + "/" + control) + "[12]")) {
				status = "404 Not Found";
			} else if (!transport.matches("(RTP|TCP)/AVP;unicast(;client_port=\\d+-\\d+)?")) {
				status = "461 Unsupported Transport";
			} else if (session == null) {
				session = new Session();
				synchronized (this) {
					id = String.valueOf(nextSession++);
				}
				sessions.put(id, session);
				StringBuilder line = new StringBuilder("Transport: ").append(transport);
				if (transport.contains("client_port=")) {
					session.udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
					open.add(session.udp);
					session.client = socket.getInetAddress();
					String ports = transport.substring(transport.indexOf("client_port=") + 12);
					session.clientPort = Integer.parseInt(ports.substring(0, ports.indexOf('-')));
					int p = session.udp.getLocalPort();
					line.append(";server_port=").append(p).append('-').append(p + 1);
					line.append(otherServer ? ";ssrc=12345678" : "\r\nUser-Agent: camera");
				}
				line.append("\r\n");
				String sessionLine = "Session: " + id + (otherServer ? ";timeout=60" : "") + "\r\n";
				reply.append(otherServer ? line + sessionLine : sessionLine + line);
			} else {
				reply.append("Session: ").append(id).append("\r\nTransport: ").append(transport).append("\r\n");
			}
		} else if (method.equals("PLAY")) {
			Session session = sessions.get(header(request, "Session"));
			if (session != null && session.udp != null) {
				startStreaming(session);
			}
		} else if (method.equals("TEARDOWN")) {
			Session session = sessions.remove(header(request, "Session"));
			if (session != null) {
				session.streaming = false;
			}
		}
		String length = "Content-Length: " + body.length() + "\r\n";
		String head = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + (otherServer ? length : "");
		reply.insert(0, head).append(otherServer ? "" : length).append("\r\n").append(body);
		out.write(reply.toString().getBytes("ISO-8859-1"));
		out.flush();
	}

	private void startStreaming(final Session session) {
		session.streaming = true;
		new Thread(new Runnable() {
			public void run() {
				stream(session);
			}
		}).start();
	}

	/** Sends the clip as RTP until TEARDOWN, close, or a failed send. */
	private void stream(Session s) {
		int seq = 0;
		long frame = 0;
		try {
			while (s.streaming && running) {
				for (byte[] nal : nals) {
					int type = nal[0] & 0x1f;
					boolean picture = type == 1 || type == 5;
					int timestamp = (int) (frame * 90000 / fps);
					if (picture && otherServer && s.udp == null) {
						// the audio track is silent: one AMR NO_DATA frame (CMR 15, ToC 0x7C) a picture
						byte[] silence = { (byte) 0xF0, 0x7C };
						byte[] audio = packet((int) frame, (int) (frame * 8000 / fps), false, silence, 0, 2, null);
						audio[1] = 97;
						send(s, 2, audio);
					}
					if (nal.length <= MAX_PAYLOAD) {
						send(s, packet(seq++, timestamp, picture, nal, 0, nal.length, null));
					} else {
						for (int off = 1; off < nal.length; off += MAX_PAYLOAD) {
							int len = Math.min(MAX_PAYLOAD, nal.length - off);
							boolean first = off == 1;
							boolean last = off + len == nal.length;
							byte[] fu = { (byte) ((nal[0] & 0xe0) | 28),
									(byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | type) };
							send(s, packet(seq++, timestamp, last, nal, off, len, fu));
						}
					}
					if (picture) {
						frame++;
						Thread.sleep(1000 / fps);
					}
					if (!s.streaming || !running) {
						return;
					}
				}
			}
		} catch (IOException e) {
			s.streaming = false;
		} catch (InterruptedException e) {
			s.streaming = false;
		}
	}

	private static byte[] packet(int seq, int timestamp, boolean marker, byte[] data, int off, int len, byte[] prefix) {
		int head = prefix == null ? 0 : prefix.length;
		byte[] p = new byte[12 + head + len];
		p[0] = (byte) 0x80;
		p[1] = (byte) ((marker ? 0x80 : 0) | 96);
		p[2] = (byte) (seq >> 8);
		p[3] = (byte) seq;
		for (int i = 0; i < 4; i++) {
			p[4 + i] = (byte) (timestamp >>> (24 - 8 * i));
			p[8 + i] = (byte) (0x12345678 >>> (24 - 8 * i));
		}
		if (prefix != null) {
			System.arraycopy(prefix, 0, p, 12, head);
		}
		System.arraycopy(data, off, p, 12 + head, len);
		return p;
	}

	private static void send(Session s, byte[] p) throws IOException {
		send(s, 0, p);
	}

	/** Sends p as RTP over UDP, or over TCP as an interleaved frame on the given channel. */
	private static void send(Session s, int channel, byte[] p) throws IOException {
		if (s.udp != null) {
			s.udp.send(new DatagramPacket(p, p.length, s.client, s.clientPort));
		} else {
			byte[] frame = new byte[4 + p.length];
			frame[0] = '$';
			frame[1] = (byte) channel;
			frame[2] = (byte) (p.length >> 8);
			frame[3] = (byte) p.length;
			System.arraycopy(p, 0, frame, 4, p.length);
			s.tcpOut.write(frame);
			s.tcpOut.flush();
		}
	}

	/** Reads headers up to the blank line and a Content-Length body; null at the end of stream. */
	private static String readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			buf.write(b);
			String text = buf.toString("ISO-8859-1");
			if (text.endsWith("\r\n\r\n")) {
				String length = header(text, "Content-Length");
				int n = length.isEmpty() ? 0 : Integer.parseInt(length);
				for (int i = 0; i < n && (b = in.read()) != -1; i++) {
					buf.write(b);
				}
				return buf.toString("ISO-8859-1");
			}
		}
		return null;
	}

	private static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return "";
	}

	private static String between(String text, String from, String to) {
		int start = text.indexOf(from);
		int end = text.indexOf(to);
		return start < 0 || end < start ? "" : text.substring(start + from.length(), end);
	}

	private static class Session {
		volatile boolean streaming;
		DatagramSocket udp;
		InetAddress client;
		int clientPort;
		OutputStream tcpOut;
	}
}
