/*
 * Base of the HTTP providers: it keeps the config, the logger, the SSL trust settings and a cache
 * of SSL socket factories that subclasses use while implementing downloadHttp. setTrustStore and
 * setSslTrustAllRoot empty that cache, so the next call builds its factories with the new trust;
 * setSslHallHostVerified only stores its flag.
 */
package it.ralvanex.urlutils.provider;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlReturn;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;

/**
 * Base dei provider HTTP: impostazioni di fiducia SSL e socket factory riusate tra le chiamate.
 */
public abstract class HTTPProvider {

	protected NetworkConfig conf = null;

	protected Logger logger = null;

	/**
	 * null: trust di default della JVM
	 */
	protected TrustManager[] tm = null;

	protected boolean sslTrustAllRoot = false;

	/**
	 * When true, HttpsTest shows a certificate issued for another host name being accepted.
	 */
	protected boolean sslHallHostVerified = false;

	/**
	 * socket factory per keystore client; sotto null quella delle chiamate senza keystore
	 */
	protected Map<KeyStore, SSLSocketFactory> sfactorymap = Collections.synchronizedMap(new HashMap<KeyStore, SSLSocketFactory>());

	public HTTPProvider(NetworkConfig conf, Logger logger) {
		this.conf = conf;
		this.logger = logger;
	}

	public abstract UrlReturn downloadHttp(URL url, RequestData rdata, URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException;

	/**
	 * Returns the factory cached under the null key, which HashMap accepts, or null if none has
	 * been built since the last clear. KeyStore keeps Object's equals, so the other keys match by
	 * identity, and an equal but separate keystore gets its own factory.
	 */
	protected SSLSocketFactory getDefaultSF() {
		return sfactorymap.get(null);
	}

	/**
	 * A null store makes the factory fall back to the JVM's default trust source. On any failure
	 * the error is logged and both tm and the cache keep their values, because tm is assigned only
	 * after init succeeds.
	 */
	public void setTrustStore(KeyStore store) {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			tm = tmf.getTrustManagers();
			sfactorymap.clear();
		} catch (Exception ex) {
			logger.error("Impossibile impostare il trust store: " + ex.getMessage(), ex);
		}
	}

	public boolean isSslTrustAllRoot() {
		return sslTrustAllRoot;
	}

	public void setSslTrustAllRoot(boolean sslTrustAllRoot) {
		this.sslTrustAllRoot = sslTrustAllRoot;
		sfactorymap.clear();
	}

	public boolean isSslHallHostVerified() {
		return sslHallHostVerified;
	}

	public void setSslHallHostVerified(boolean sslHallHostVerified) {
		this.sslHallHostVerified = sslHallHostVerified;
	}

}
