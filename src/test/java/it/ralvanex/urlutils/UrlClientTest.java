/*
 * Drives UrlClient, mostly once per provider, against servers on the loopback address: plain HTTP,
 * a guard that demands Basic credentials, an echoing proxy, a bare socket server that counts open
 * connections, a temporary file and an in-memory LDAP directory. Each test checks the OK or KO
 * status and, through the echoed text, what the client actually sent: request line, headers, query
 * and body.
 */
package it.ralvanex.urlutils;

import static it.ralvanex.urlutils.LocalServer.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

import sun.net.www.http.HttpClient;

class UrlClientTest {

	/**
	 * Builds a POST of the given type and SOAP action, with one parameter named header whose value
	 * is always "7", and the body as UTF-8 bytes.
	 */
	private static RequestData post(String type, String soapAction, String header, String body) {
		RequestData rd = new RequestData();
		rd.setType(type);
		rd.setSoapAction(soapAction);
		Parameters p = new Parameters();
		p.setNama(header);
		p.setValue("7");
		rd.getParam().add(p);
		rd.setPostdata(body.getBytes(UTF_8));
		return rd;
	}

	@BothProviders
	void getGivesOkAndErrorsGiveKo(String provider) throws Exception {
		// Only /a gets 200; any other path gets 404, which must come back as KO with a message.
		HttpServer s = http(ex -> reply(ex, ex.getRequestURI().getPath().equals("/a") ? 200 : 404, "answer"));
		UrlClient client = client(provider);
		UrlReturn ret = client.downloadUrl(url(s, "/a"), new RequestData(), null);
		assertEquals("OK", ret.getStatus());
		assertEquals("answer", text(ret));
		ret = client.downloadUrl(url(s, "/missing"), new RequestData(), null);
		assertEquals("KO", ret.getStatus());
		assertNotNull(ret.getStatusMessage());
		s.stop(0);
		// After stop nothing listens on the port, so the same URL now fails to connect and gives
		// KO.
		assertEquals("KO", client.downloadUrl(url(s, "/a"), new RequestData(), null).getStatus());
	}

	@BothProviders
	void slowAnswerPastReadTimeOutGivesKo(String provider) throws Exception {
		// The answer comes after 2600 ms: the connection opens well within the 3000 ms connect
		// limit, but the wait for data passes the 2000 ms read limit.
		HttpServer s = http(ex -> {
			try {
				Thread.sleep(2600);
			} catch (InterruptedException e) {
			}
			reply(ex, 200, "late");
		});
		NetworkConfig conf = conf(provider);
		conf.setConnectionTimeOut("3000");
		conf.setReadTimeOut("2000");
		assertEquals("KO", new UrlClient(conf).downloadUrl(url(s, "/"), new RequestData(), null).getStatus());
		s.stop(0);
	}

	@Test
	void postSendsTypeSoapActionAndParamsAsHeaders() throws Exception {
		HttpServer s = http(ECHO);
		UrlClient client = client(null);
		// With the default provider the parameter becomes the header x-id, type SOAP becomes
		// text/xml;charset=UTF-8, and the SOAP action gets its own header.
		String echo = text(client.downloadUrl(url(s, "/p"), post("SOAP", "urn:act", "X-Id", "<e/>"), null));
		assertTrue(echo.startsWith("POST /p\n"), echo);
		assertTrue(echo.contains("content-type: text/xml;charset=UTF-8\n"), echo);
		assertTrue(echo.contains("soapaction: urn:act\n") && echo.contains("x-id: 7\n") && echo.endsWith("<e/>"), echo);
		// A SOAP action of "empty" is sent as an empty soapaction header, and type OCSP sets
		// application/ocsp-request.
		echo = text(client.downloadUrl(url(s, "/p"), post("OCSP", "empty", "X-Id", "q"), null));
		assertTrue(echo.contains("content-type: application/ocsp-request\n") && echo.contains("soapaction: \n"), echo);
		s.stop(0);
	}

	@Test
	void apachePostSendsParamsAsQuery() throws Exception {
		HttpServer s = http(ECHO);
		String echo = text(client(APACHE).downloadUrl(url(s, "/p"), post("JSON", "empty", "id", "{}"), null));
		// The Apache provider puts the parameter in the query string as id=7 and sends no id
		// header; type JSON gives application/json.
		assertTrue(echo.startsWith("POST /p?id=7\n"), echo);
		assertTrue(echo.contains("content-type: application/json\n") && echo.contains("soapaction: \n"), echo);
		assertFalse(echo.contains("\nid: "), echo);
		assertTrue(echo.endsWith("{}"), echo);
		s.stop(0);
	}

	@BothProviders
	void basicAuthenticationWithWrongThenRightPassword(String provider) throws Exception {
		AtomicInteger tries = new AtomicInteger();
		HttpHandler guarded = guard("Authorization", "WWW-Authenticate", 401, ECHO);
		HttpServer s = http(ex -> {
			tries.incrementAndGet();
			guarded.handle(ex);
		});
		UrlClient client = client(provider);
		URLCredentials cred = new URLCredentials();
		cred.setUser("user");
		cred.setPassword("wrong");
		assertEquals("KO", client.downloadUrl(url(s, "/a"), new RequestData(), cred).getStatus());
		// Two requests reach the server: the first without credentials, answered 401, and one with
		// the wrong password. The rejected credentials are not offered a third time.
		assertEquals(2, tries.get());
		// A new object rather than the same one changed: InternaAuthCache compares credentials it
		// has already given by reference, so the old object would be refused for this address.
		cred = new URLCredentials();
		cred.setUser("user");
		cred.setPassword("pwd");
		assertEquals("OK", client.downloadUrl(url(s, "/a"), new RequestData(), cred).getStatus());
		s.stop(0);
	}

	@BothProviders
	void proxySetByHandWithCredentials(String provider) throws Exception {
		// The proxy answers 407 unless Proxy-Authorization holds user:pwd; the request for
		// far.test goes to it, and its echo shows the absolute URI in the request line.
		HttpServer proxy = http(guard("Proxy-Authorization", "Proxy-Authenticate", 407, ECHO));
		NetworkConfig conf = conf(provider);
		conf.setProxy("127.0.0.1");
		conf.setProxyPort("" + proxy.getAddress().getPort());
		assertEquals("KO", new UrlClient(conf).downloadUrl("http://far.test/x", new RequestData(), null).getStatus());
		conf.setUserProxy("user");
		conf.setPasswordProxy("pwd");
		UrlReturn ret = new UrlClient(conf).downloadUrl("http://far.test/x", new RequestData(), null);
		assertEquals("OK", ret.getStatus(), ret.getStatusMessage());
		assertTrue(text(ret).startsWith("GET http://far.test/x\n"), text(ret));
		proxy.stop(0);
	}

	@Test
	void apacheSkipsProxyForExcludedHosts() throws Exception {
		AtomicInteger seen = new AtomicInteger();
		HttpServer proxy = http(ex -> reply(ex, 200, "proxied " + seen.incrementAndGet()));
		NetworkConfig conf = conf(APACHE);
		conf.setProxy("127.0.0.1");
		conf.setProxyPort("" + proxy.getAddress().getPort());
		// FAR.test matches far.test regardless of case, so the client tries far.test directly and
		// fails: KO, and the proxy sees no request.
		conf.setProxyExcludeHosts("other.test;FAR.test");
		assertEquals("KO", new UrlClient(conf).downloadUrl("http://far.test/x", new RequestData(), null).getStatus());
		assertEquals(0, seen.get());
		conf.setProxyExcludeHosts("other.test");
		// With far.test no longer excluded, the request goes through the proxy, which counts it as
		// its first.
		assertEquals("proxied 1", text(new UrlClient(conf).downloadUrl("http://far.test/x", new RequestData(), null)));
		proxy.stop(0);
	}

	@BothProviders
	void proxyChosenBySelector(String provider) throws Exception {
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// the JDK keeps an idle connection in its own cache for seconds: this proxy asks it to close
		AtomicInteger open = bare(proxy, provider == null ? "Connection: close\r\n" : "");
		NetworkConfig conf = conf(provider);
		// Discovery is on, with a selector that sends every URI to the bare server as an HTTP
		// proxy.
		conf.setAutomaticProxyDiscovery(true);
		conf.setDefaultproxyselector(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		UrlReturn ret = new UrlClient(conf).downloadUrl("http://far.test/y", new RequestData(), null);
		assertEquals("OK", ret.getStatus(), ret.getStatusMessage());
		// The bare server echoes the request line, here with the absolute URI the client sent to
		// the proxy.
		assertEquals("GET http://far.test/y HTTP/1.1", text(ret));
		// neither the connection that probed the proxy nor the one of the request stays open
		for (int i = 0; i < 30 && open.get() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, open.get());
		proxy.close();
	}

	@Test
	void waitsWhileProxySelectorInProgress() throws Exception {
		AtomicInteger count = new AtomicInteger();
		HttpServer s = http(ex -> {
			int n = count.incrementAndGet();
			// Request 2 is answered 500; every other request gets 200 with its number as the body.
			reply(ex, n == 2 ? 500 : 200, "" + n);
		});
		NetworkConfig conf = conf(null);
		conf.setProxyselectorinprogress(true);
		UrlClient client = new UrlClient(conf);
		assertEquals("1", text(client.downloadUrl(url(s, "/"), new RequestData(), null)));
		new Thread(() -> {
			try {
				Thread.sleep(1200);
			} catch (InterruptedException e) {
			}
			conf.setProxyselectorinprogress(false);
		}).start();
		long start = System.currentTimeMillis();
		// The flag is still set when this call starts, and the other thread clears it after 1200
		// ms. The result is the body of request 3, which follows request 2's 500, and the call
		// lasts at least 1000 ms.
		assertEquals("3", text(client.downloadUrl(url(s, "/"), new RequestData(), null)));
		assertTrue(System.currentTimeMillis() - start >= 1000);
		s.stop(0);
	}

	@Test
	void fileUrlWithSpaceAndMissingFile() throws Exception {
		File f = new File(Files.createTempDirectory("urlutils").toFile(), "a b.crl");
		Files.write(f.toPath(), "crl".getBytes(UTF_8));
		// The URL encodes the space as %20; the download must still find the file, and it accepts
		// a null RequestData for a file URL.
		String url = f.toURI().toURL().toString();
		assertTrue(url.contains("a%20b.crl"));
		assertEquals("crl", text(client(null).downloadUrl(url, null, null)));
		assertEquals("KO", client(null).downloadUrl(url + ".no", null, null).getStatus());
		UrlClient client = client(null);
		client.setConf(conf(null)); // its logger is null
		assertEquals("KO", client.downloadUrl(url + ".no", null, null).getStatus());
	}

	@Test
	void ldapUrlGivesRevocationList() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=test");
		cfg.setSchema(null);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
		byte[] crl = { 48, 3, 2, 1, 5 };
		ldap.add("dn: dc=test", "objectClass: domain", "dc: test");
		ldap.add("dn: cn=ca,dc=test", "objectClass: person", "cn: ca");
		ldap.add("dn: cn=none,dc=test", "objectClass: person", "cn: none");
		// The revocation list sits in a child entry of cn=ca, under the binary attribute; cn=none
		// has no such child.
		ldap.add("cn=crl,cn=ca,dc=test", new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("cn", "crl"),
				new Attribute("certificateRevocationList;binary", crl));
		ldap.startListening();
		String base = "ldap://127.0.0.1:" + ldap.getListenPort() + "/";
		UrlReturn ret = client(null).downloadUrl(base + "cn=ca,dc=test", null, null);
		assertEquals("OK", ret.getStatus(), ret.getStatusMessage());
		// Downloading the URL of cn=ca returns that attribute's bytes unchanged, while cn=none
		// gives KO.
		assertArrayEquals(crl, ret.getData());
		assertEquals("KO", client(null).downloadUrl(base + "cn=none,dc=test", null, null).getStatus());

		NetworkConfig conf = conf(null);
		// Binding and then closing a server socket leaves a port on which nothing listens, so the
		// SOCKS proxy refuses the connection.
		try (ServerSocket closed = new ServerSocket(0)) {
			conf.setSocksProxyPort("" + closed.getLocalPort());
		}
		conf.setSocksProxy("127.0.0.1");
		// An empty list keeps every host, the loopback address included, going through the SOCKS
		// proxy.
		System.setProperty("socksNonProxyHosts", "");
		try {
			assertEquals("KO", new UrlClient(conf).downloadUrl(base + "cn=ca,dc=test", null, null).getStatus());
		} finally {
			// Also clears socksProxyHost and socksProxyPort, which the download may leave set, so
			// later tests in this JVM do not use the closed port.
			for (String p : new String[] { "socksNonProxyHosts", "socksProxyHost", "socksProxyPort" })
				System.clearProperty(p);
		}
		ldap.shutDown(true);
	}

	@Test
	void subclassOpensHttpClientThroughProxy() throws Exception {
		HttpServer proxy = http(ECHO);
		// The anonymous subclass calls getNewHttpClient, opening an HttpClient for far.test
		// through the echo server as an HTTP proxy, with 3000 as the last argument.
		HttpClient http = new UrlClient() {
			HttpClient open() throws IOException {
				return getNewHttpClient(new URL("http://far.test/"), new Proxy(Proxy.Type.HTTP, proxy.getAddress()), 3000);
			}
		}.open();
		// The client reports the proxy's port as the one it used.
		assertEquals(proxy.getAddress().getPort(), http.getProxyPortUsed());
		http.closeServer();
		proxy.stop(0);
	}
}
