/*
 * Checks RestClient against a local HTTPS echo server, whose reply holds the request line, headers
 * and body, then stops the server to see what each send method returns on failure.
 */
package it.ralvanex.urlutils.rest;

import static it.ralvanex.urlutils.LocalServer.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

import it.ralvanex.urlutils.UrlClient;

class RestClientTest {

	@Test
	void sendJsonOverHttpsAndFailures() throws Exception {
		HttpsServer s = https("server", null, ECHO);
		String echo = new RestClient(new UrlClient(), null, true).sendJson(url(s, "/j"), "{\"a\":1}", null);
		assertTrue(echo.startsWith("POST /j\n") && echo.contains("content-type: application/json\n"), echo);
		assertTrue(echo.endsWith("{\"a\":1}"), echo);

		// Passes trust("server") where the first client passed null.
		RestClient rest = new RestClient(new UrlClient(), trust("server"), false);
		new RestClient(new UrlClient(), null, false); // another one, trusting only the JVM's roots
		echo = new String(rest.sendJsonByte(url(s, "/b"), "[2]".getBytes(UTF_8), null), UTF_8);
		assertTrue(echo.startsWith("POST /b\n") && echo.endsWith("[2]"), echo);

		s.stop(0);
		// With the server stopped, sendJson yields an empty string and sendJsonByte yields null.
		assertEquals("", rest.sendJson(url(s, "/j"), "{}", null));
		assertNull(rest.sendJsonByte(url(s, "/b"), new byte[0], null));
	}
}
