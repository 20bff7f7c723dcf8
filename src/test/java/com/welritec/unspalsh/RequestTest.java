/*
 * Checks Request.sendGet against an in-process HTTP server: the param string must arrive unchanged
 * as the query, and the body must come back decoded as UTF-8, which the non-ASCII é in the JSON
 * tests.
 */
package com.welritec.unspalsh;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RequestTest {

	@Test
	public void getsBodyWithParamAsQuery() throws Exception {
		String json = "[{\"id\":\"é\"}]";
		String[] query = new String[1];
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/photos", exchange -> {
			query[0] = exchange.getRequestURI().getQuery();
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photos";
			assertEquals(json, Request.sendGet(url, "client_id=k&per_page=10"));
			assertEquals("client_id=k&per_page=10", query[0]);
		} finally {
			server.stop(0);
		}
	}
}
