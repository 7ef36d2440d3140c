/*
 * Builds an in-memory servlet request and response from dynamic proxies, so tests can call
 * request-handling code without a running host. The request answers from the public `params`,
 * `headers`, `attrs` and `url` fields. The response records its status and headers, and writes to
 * the shared `body` buffer. `text()` must be called before reading written text, because it
 * flushes the writer. `answer` does a related job for real connections: it turns a host reply into
 * a "status body" string.
 */
package kd.bos.web.actions;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

import javax.servlet.*;
import javax.servlet.http.*;

import org.apache.commons.io.IOUtils;

/** A small servlet request/response pair for what no host path reaches. */
public class FakeHttp {
	/**
	 * `params` keeps insertion order, so the query string and parameter map list entries in the
	 * order tests added them; `outHeaders` collects every `setHeader` call on the response.
	 */
	public final Map<String, String> params = new LinkedHashMap<>(), outHeaders = new HashMap<>();
	/**
	 * The header lookup ignores case, so code asking for "user-agent" finds a header stored as
	 * "User-Agent".
	 */
	public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public final Map<String, Object> attrs = new HashMap<>();
	public final ByteArrayOutputStream body = new ByteArrayOutputStream();
	public int status = 200;
	public String url = "http://h/download.do";
	/**
	 * The writer buffers on top of `body`, so text written through it shows up in `body` only
	 * after `text()` flushes it.
	 */
	private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));

	public FakeHttp param(String k, String v) {
		params.put(k, v);
		return this;
	}

	public FakeHttp header(String k, String v) {
		headers.put(k, v);
		return this;
	}

	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
		return type.cast(Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class<?>[] { type }, h));
	}

	public HttpServletRequest request() {
		// Any request method not listed throws `UnsupportedOperationException` naming the method,
		// so code under test that needs more of the request fails at once.
		return proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getMethod": return "GET";
			case "getParameter": return params.get(a[0]);
			// Each parameter becomes a one-element array, as a servlet parameter map holds it.
			case "getParameterMap": return params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new String[] { e.getValue() }));
			case "getHeaderNames": return Collections.enumeration(headers.keySet());
			// With the default url this yields "/download.do".
			case "getRequestURI": return URI.create(url).getPath();
			case "getContextPath": return "";
			case "getHeader": return headers.get(a[0]);
			case "getAttribute": return attrs.get(a[0]);
			case "setAttribute": return attrs.put((String) a[0], a[1]);
			case "getRequestURL": return new StringBuffer(url);
			// Values are joined unencoded in insertion order; with no params the query string is
			// "".
			case "getQueryString": return params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
					.collect(Collectors.joining("&"));
			default: throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	public HttpServletResponse response() {
		// Bytes go straight into `body` with no buffering, unlike the writer.
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener l) {
			}
		};
		return proxy(HttpServletResponse.class, (p, m, a) -> {
			switch (m.getName()) {
			case "setHeader": return outHeaders.put((String) a[0], (String) a[1]);
			case "setContentType": case "setCharacterEncoding": return null;
			case "setStatus": return status = (Integer) a[0];
			case "getOutputStream": return out;
			case "getWriter": return writer;
			default: throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	/** "status body" of a request sent to the host. */
	public static String answer(HttpURLConnection c) throws IOException {
		// A code of 400 or above is read from the error stream, so a refusal still gives its
		// message, e.g. "403 无访问权限!".
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return c.getResponseCode() + " " + new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
		}
	}

	public String text() {
		writer.flush();
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}
}
