/*
 * Plumbing for the stand-in servers (AppServer, TwitterServer, DropboxServer): a plain HTTP/1.1
 * server on a ServerSocket, one request per connection, bound to 127.0.0.1 only. It stands for no
 * outside service itself.
 *
 * Written on a socket rather than com.sun.net.httpserver because the JVM's HttpURLConnection (the
 * one the app uses under Robolectric) sends non-ASCII query text as raw UTF-8 bytes, which the JDK's
 * HttpServer rejects with 400 before any handler runs. Here the request target is read as UTF-8 and
 * %XX escapes are decoded as UTF-8 too, so both raw and percent-encoded names arrive intact.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MiniHttp {

	interface Handler {
		Response handle(Request request) throws Exception;
	}

	static final class Request {
		String method;
		/** The path, %XX-decoded as UTF-8. */
		String path;
		/** The text after '?', as sent (raw UTF-8 or %XX escapes), or "". */
		String rawQuery = "";
		/** Header names in lower case. */
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		/** Query parameters: %XX decoded as UTF-8, '+' kept as a plus (the app sends values raw). */
		Map<String, String> query() {
			return parsePairs(rawQuery, false);
		}

		/** The body as application/x-www-form-urlencoded ('+' is a space). */
		Map<String, String> form() {
			return parsePairs(new String(body, StandardCharsets.UTF_8), true);
		}
	}

	static final class Response {
		int status = 200;
		String contentType = "text/html; charset=UTF-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<>();

		static Response of(int status, String contentType, String text) {
			Response r = new Response();
			r.status = status;
			r.contentType = contentType;
			r.body = text.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Response bytes(int status, String contentType, byte[] data) {
			Response r = new Response();
			r.status = status;
			r.contentType = contentType;
			r.body = data;
			return r;
		}

		/** A 302 to the location, with a small page holding a link to it for clients that stop. */
		static Response redirect(String location) {
			String link = location.replace("&", "&amp;").replace("\"", "&quot;");
			Response r = of(302, "text/html; charset=UTF-8",
					"<html><body><a href=\"" + link + "\">" + link + "</a></body></html>");
			r.headers.put("Location", location);
			return r;
		}
	}

	private MiniHttp() {
	}

	/**
	 * Binds 127.0.0.1:port and serves on daemon threads. The accept thread is named threadName and
	 * carries the calling class loader as its context loader, so that StubServers can find which
	 * loader owns a running server. Throws BindException when the port is taken.
	 */
	static Thread start(String threadName, int port, Handler handler) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ClassLoader loader = MiniHttp.class.getClassLoader();
		final ExecutorService workers = Executors.newCachedThreadPool(task -> {
			Thread t = new Thread(task, threadName + "-worker");
			t.setDaemon(true);
			t.setContextClassLoader(loader);
			return t;
		});
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					workers.execute(() -> serve(socket, handler));
				} catch (IOException e) {
					// keep accepting
				}
			}
		}, threadName);
		acceptor.setDaemon(true);
		acceptor.setContextClassLoader(loader);
		acceptor.start();
		return acceptor;
	}

	private static void serve(Socket socket, Handler handler) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			Request request = read(in);
			if (request == null)
				return;
			Response response;
			try {
				response = handler.handle(request);
			} catch (Exception e) {
				e.printStackTrace();
				response = Response.of(500, "text/plain; charset=UTF-8", "Internal error: " + e);
			}
			write(s.getOutputStream(), response, "HEAD".equals(request.method));
		} catch (IOException e) {
			// the client went away
		}
	}

	private static Request read(InputStream in) throws IOException {
		String line = readLine(in, StandardCharsets.UTF_8);
		if (line == null || line.isEmpty())
			return null;
		String[] parts = line.split(" ");
		if (parts.length < 2)
			return null;
		Request r = new Request();
		r.method = parts[0].toUpperCase(Locale.ROOT);
		String target = parts[1];
		for (int i = 2; i < parts.length - 1; i++) // a raw space inside the target
			target += " " + parts[i];
		int q = target.indexOf('?');
		r.path = decode(q < 0 ? target : target.substring(0, q), false);
		r.rawQuery = q < 0 ? "" : target.substring(q + 1);
		String h;
		while ((h = readLine(in, StandardCharsets.ISO_8859_1)) != null && !h.isEmpty()) {
			int colon = h.indexOf(':');
			if (colon > 0)
				r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
		}
		String length = r.header("content-length");
		if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (true) {
				String size = readLine(in, StandardCharsets.ISO_8859_1);
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0)
					break;
				body.write(readFully(in, n));
				readLine(in, StandardCharsets.ISO_8859_1);
			}
			while ((h = readLine(in, StandardCharsets.ISO_8859_1)) != null && !h.isEmpty()) {
				// trailers ignored
			}
			r.body = body.toByteArray();
		} else if (length != null) {
			r.body = readFully(in, Integer.parseInt(length.trim()));
		}
		return r;
	}

	private static String readLine(InputStream in, java.nio.charset.Charset cs) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n')
				break;
			line.write(b);
			if (line.size() > 65536)
				throw new IOException("line too long");
		}
		if (b == -1 && line.size() == 0)
			return null;
		String s = new String(line.toByteArray(), cs);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] data = new byte[n];
		int off = 0;
		while (off < n) {
			int got = in.read(data, off, n - off);
			if (got < 0)
				throw new IOException("body cut short");
			off += got;
		}
		return data;
	}

	private static void write(OutputStream out, Response r, boolean head) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
		sb.append("Content-Type: ").append(r.contentType).append("\r\n");
		sb.append("Content-Length: ").append(r.body.length).append("\r\n");
		sb.append("Cache-Control: no-store\r\n");
		sb.append("Connection: close\r\n");
		for (Map.Entry<String, String> e : r.headers.entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		sb.append("\r\n");
		// A Location may hold non-ASCII text; send it as UTF-8 like the rest.
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (!head)
			out.write(r.body);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 302: return "Found";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		default: return "Status";
		}
	}

	/** name=value pairs split at '&'; the first of a repeated name wins. */
	static Map<String, String> parsePairs(String text, boolean plusIsSpace) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null || text.isEmpty())
			return map;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq), plusIsSpace);
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1), plusIsSpace);
			map.putIfAbsent(name, value);
		}
		return map;
	}

	/** Decodes %XX escapes as UTF-8 bytes; a '%' not followed by two hex digits stays as it is. */
	static String decode(String s, boolean plusIsSpace) {
		if (s.indexOf('%') < 0 && !(plusIsSpace && s.indexOf('+') >= 0))
			return s;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c == '+' && plusIsSpace) {
				out.write(' ');
			} else {
				int end = i + 1;
				if (Character.isHighSurrogate(c) && end < s.length())
					end++;
				byte[] b = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
				i = end - 1;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	/** %XX-encodes everything but unreserved characters (RFC 3986), as UTF-8. */
	static String encode(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_' || c == '~')
				sb.append((char) c);
			else
				sb.append('%').append(String.format("%02X", c));
		}
		return sb.toString();
	}

	/** Text safe inside HTML content and attribute values. */
	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
