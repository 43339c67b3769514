package it.ralvanex.urlutils;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * TrustManager che accetta ogni catena di certificati; i provider lo usano con
 * setSslTrustAllRoot(true).
 */
public class NullTrustManager implements X509TrustManager {

	/**
	 * Returning without an exception accepts the chain; both checks always do.
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	/**
	 * An empty array names no accepted issuer.
	 */
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

}
