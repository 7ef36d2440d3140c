/*
 * Sends ctsynonce requests over HTTP to the host, whose request filter forwards them to a tenant
 * server. The test compares the request that server echoes back in JSON. It also calls
 * `redirectHttpAction` directly with a `FakeHttp` pair. In those direct calls a one-shot socket
 * server on loopback plays tenant t2, which lets the test see the raw forwarded request and
 * control the raw reply. Bad nonces, unknown tenants and blank parameters must each answer 400
 * with a message.
 */
package kd.bos.web.actions.utils;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

import org.junit.*;

import com.alibaba.fastjson.*;

import kd.bos.cache.CacheFactory;
import kd.bos.host.HttpHost;
import kd.bos.list.CtsyListShowParameter;
import kd.bos.svc.attachment.Callbacks;
import kd.bos.web.actions.FakeHttp;

/** ctsynonce requests to the host, whose request filter forwards them to the tenant server stand-in. */
public class CtsyActionDispatchServiceHelperTest extends Callbacks {

	/**
	 * Without a body the connection stays a GET and nothing is sent until the caller reads it;
	 * with a body, writing it sends a JSON POST.
	 */
	private static HttpURLConnection send(String pathAndQuery, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(HttpHost.baseUrl() + pathAndQuery).openConnection();
		if (body != null) {
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	private static void assertForwarded(HttpURLConnection c, String method, String body) throws IOException {
		String answer = FakeHttp.answer(c);
		// The echoed reply has 202 as its status and JSON after "status ", so the JSON starts at
		// index 4.
		assertEquals("202", answer.substring(0, 3));
		assertEquals("t1", c.getHeaderField("X-Tenant"));
		JSONObject got = JSON.parseObject(answer.substring(4));
		assertEquals(method, got.getString("method"));
		assertEquals("/f.do", got.getString("path"));
		JSONObject headers = got.getJSONObject("headers");
		// The forwarder drops ctsynonce, appends the access token, and replaces kdcdc=9 with 1001,
		// the user bound in the nonce.
		assertEquals("a=1&access_token=" + headers.getString("accessToken") + "&kdcdc=1001", got.getString("query"));
		assertEquals(32, headers.getString("accessToken").length());
		assertEquals("true true", headers.getString("api") + " " + headers.getString("ctsy_request"));
		assertEquals(body, got.getString("body"));
	}

	@Test
	public void getAndPostAreForwardedToTheTenant() throws Exception {
		// The nonce is tied to tenant t1 and user 1001 and is used twice here, so it must remain
		// usable after the GET.
		String nonce = CtsyListShowParameter.newCtsynonce("t1", "1001");
		assertForwarded(send("/f.do?ctsynonce=" + nonce + "&kdcdc=9&a=1", null), "GET", "");
		assertForwarded(send("/f.do?ctsynonce=" + nonce + "&kdcdc=9&a=1", "{\"x\":1}"), "POST", "{\"x\":1}");
	}

	@Test
	public void badNoncesAnswer400() throws Exception {
		// A cached nonce value without a comma cannot be split and is rejected as not usable.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ctsynonce").put("nocomma", "t1");
		assertEquals("400 illegal param,ctsynonce is not useable.", FakeHttp.answer(send("/f.do?ctsynonce=nocomma", null)));
		// No tenant URL is configured for t9, so the lookup fails.
		String noUrl = CtsyListShowParameter.newCtsynonce("t9", "1001");
		assertEquals("400 getTenantUrl error.", FakeHttp.answer(send("/f.do?ctsynonce=" + noUrl, null)));
		FakeHttp blank = new FakeHttp().param("ctsynonce", " ");
		CtsyActionDispatchServiceHelper.redirectHttpAction(blank.request(), blank.response());
		assertEquals(400 + " illegal param.", blank.status + " " + blank.text());
	}

	/** Forwards to a tenant server answering reply; what it read, then -1 once the caller closed. */
	private static String forward(FakeHttp http, String reply) throws Exception {
		StringBuilder got = new StringBuilder();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("ctsy.url.t2", "http://127.0.0.1:" + server.getLocalPort());
			Thread t = new Thread(() -> {
				try (Socket s = server.accept()) {
					s.setSoTimeout(2000);
					InputStream in = s.getInputStream();
					// Reading stops at the blank line that ends the headers, so `got` holds only
					// the request head.
					for (int c; got.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0;) {
						got.append((char) c);
					}
					s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
					// After replying, one more read returns -1 only if the forwarder closed the
					// connection; if not, the 2-second timeout appends the exception text.
					got.append(in.read());
				} catch (IOException e) {
					got.append(e);
				}
			});
			t.start();
			http.param("ctsynonce", CtsyListShowParameter.newCtsynonce("t2", "1001"));
			CtsyActionDispatchServiceHelper.redirectHttpAction(http.request(), http.response());
			// The join makes the thread finish with `got` before the server socket closes and the
			// string is read.
			t.join();
		}
		return got.toString();
	}

	@Test
	public void repliesWithoutTypeOrBodyOrChunkedAreCopiedAndClosed() throws Exception {
		// header names as a container may report them: in lower case
		FakeHttp plain = new FakeHttp().header("cookie", "s=1");
		String got = forward(plain, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
		// The client's cookie header, here in lower case, must not be passed to the tenant.
		assertFalse(got, got.toLowerCase().contains("cookie"));
		assertTrue(got, got.endsWith("-1"));
		assertEquals("200 ok", plain.status + " " + plain.text());
		FakeHttp empty = new FakeHttp();
		forward(empty, "HTTP/1.1 204 No Content\r\n\r\n");
		assertEquals(204, empty.status);
		FakeHttp chunked = new FakeHttp();
		forward(chunked, "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n"
				+ "Connection: keep-alive\r\n\r\n2\r\nok\r\n0\r\n\r\n");
		// Only Content-Type is copied to the response; Transfer-Encoding and Connection are
		// dropped, and the chunked body arrives de-chunked as "ok".
		assertEquals("{Content-Type=text/plain} ok", chunked.outHeaders + " " + chunked.text());
	}
}
