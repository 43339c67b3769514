package it.ralvanex.urlutils;

import static it.ralvanex.urlutils.LocalServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsServer;

class HttpsTest {

	private static String get(UrlClient client, HttpsServer s, URLCredentials cred) {
		UrlReturn ret = client.downloadUrl(url(s, "/"), new RequestData(), cred);
		return ret.getStatus();
	}

	@BothProviders
	void trustStoreTrustAllAndHostNames(String provider) throws Exception {
		HttpsServer s = https("server", null, ECHO);
		UrlClient client = client(provider);
		assertEquals("KO", get(client, s, null));
		client.setTrustStore(trust("server"));
		assertEquals("OK", get(client, s, null));
		// A new client does not carry the trust store of the previous one.
		client = client(provider);
		assertEquals("KO", get(client, s, null));
		client.setSSLTrustAllRoot(true);
		assertEquals("OK", get(client, s, null));
		client.setSSLTrustAllRoot(false);
		assertEquals("KO", get(client, s, null));
		s.stop(0);

		s = https("other", null, ECHO);
		client = client(provider);
		client.setTrustStore(trust("other"));
		assertEquals("KO", get(client, s, null));
		// With this set the host-name mismatch is accepted.
		client.setSSLHallHostVerified(true);
		assertEquals("OK", get(client, s, null));
		s.stop(0);
	}

	@BothProviders
	void clientCertificate(String provider) throws Exception {
		HttpsServer s = https("server", trust("client"), ECHO);
		UrlClient client = client(provider);
		client.setTrustStore(trust("server"));
		// The server requires a client certificate, so without credentials the handshake fails.
		assertEquals("KO", get(client, s, null));
		URLCredentials cred = new URLCredentials();
		cred.setKeystore(keys("client"));
		cred.setKeystorepwd(PWD);
		assertEquals("OK", get(client, s, cred));
		s.stop(0);
	}
}
