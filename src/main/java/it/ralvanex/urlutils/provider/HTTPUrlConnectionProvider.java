/*
 * Downloads the body of an HTTP or HTTPS URL through the JDK's HttpURLConnection and returns it in
 * a UrlReturn. downloadHttp works in a fixed order: it resolves timeouts from the network
 * configuration and records the configuration and any credentials in the shared auth maps. It then
 * builds or reuses an SSL socket factory for HTTPS and picks a proxy, either by probing
 * ProxySelector candidates through getNewHttpClient or from fixed host and port settings. Last, it
 * sets headers, sends any POST body and reads the response. Socket factories are cached in the
 * inherited sfactorymap keyed by keystore, so later calls with the same keystore skip the SSL
 * setup.
 */
package it.ralvanex.urlutils.provider;

import it.ralvanex.urlutils.InternaAuthCache;
import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.NullTrustManager;
import it.ralvanex.urlutils.Parameters;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlReturn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

import sun.net.www.ParseUtil;
import sun.net.www.http.HttpClient;

public class HTTPUrlConnectionProvider extends HTTPProvider {

	public HTTPUrlConnectionProvider(NetworkConfig conf, Logger logger) {
		super(conf, logger);

	}

	/**
	 * Starts with status "KO", which is changed to "OK" only after the whole body has been read;
	 * connection and HTTP errors reach the caller as exceptions.
	 */
	@Override
	public UrlReturn downloadHttp(final URL url, RequestData rdata, URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		UrlReturn ret = new UrlReturn();
		ret.setStatus("KO");
		byte[] arrReturn = null;
		Proxy proxy = null;
		// Defaults are 3000 ms to connect and 5000 ms to read; they are replaced only when both
		// config values are non-null.
		int connectionTimeOut = 3000;
		int readTimeOut = 5000;
		if (conf.getConnectionTimeOut() != null && conf.getReadTimeOut() != null) {
			// "0" turns the timeout off: the parse below yields 0, which fails the minimum check,
			// so the 0 set here stays.
			if (conf.getConnectionTimeOut().equals("0")) {
				connectionTimeOut = 0;
			}
			if (conf.getReadTimeOut().equals("0")) {
				readTimeOut = 0;
			}
			try {
				int val = Integer.parseInt(conf.getConnectionTimeOut());
				// Values below the minimum keep the default, e.g. "1500" leaves 3000, while "4000"
				// is used as given.
				if (val >= 3000) {
					connectionTimeOut = val;
				}
			} catch (Exception e) {
				/*
				 * use default value
				 */
			}
			try {
				int val = Integer.parseInt(conf.getReadTimeOut());
				// The read minimum is 2000, so "2500" gives 2500 and "1000" leaves 5000;
				// unparsable text also leaves the default.
				if (val >= 2000) {
					readTimeOut = val;
				}
			} catch (Exception e) {
				/*
				 * use default value
				 */
			}
		}
		SSLSocketFactory sf = null;
		// Stores the configuration under the current thread id as a string, so other code running
		// on this thread can find it.
		conf.getAuth().getConfig_forthread().put(Thread.currentThread().getId() + "", conf);
		if (credentials != null && credentials.getUser() != null && !credentials.getUser().equals("")) {
			logger.debug("Aggiute Credenziali per utente :{} thread id {}", credentials.getUser(),
					Thread.currentThread().getId());
			String t_name = Thread.currentThread().getName();
			// The key joins thread name, host, port, default port and protocol, e.g. thread "main"
			// with https and no explicit port gives "main" + host + "-1443https".
			String urlpath = t_name + url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
			conf.getAuth().getCredentilas().put(urlpath, credentials);
		}

		if (url.getProtocol().equals("https")) {
			if (credentials != null && credentials.getKeystore() != null) {
				// A keystore with no cached factory yields null, which triggers the build below.
				sf = sfactorymap.get(credentials.getKeystore());

			} else
				sf = getDefaultSF();

			if (sf == null) {
				KeyManager[] km = null;
				if (credentials != null && credentials.getKeystore() != null && !credentials.getKeystore().equals("")) {
					KeyManagerFactory kmf = null;
					try {

						// Tries the SunX509 algorithm from the SunJSSE provider first; if that
						// fails for any reason, IbmX509 from any provider is tried, and a failure
						// there propagates.
						kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
						kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());
						km = kmf.getKeyManagers();

					} catch (Exception ex) {
						logger.debug("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");
						kmf = KeyManagerFactory.getInstance("IbmX509");
						kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());
						km = kmf.getKeyManagers();
					}
				}

				SSLContext sc = SSLContext.getInstance("SSL");
				// With sslTrustAllRoot set, a NullTrustManager replaces the inherited tm as the
				// trust source.
				if (sslTrustAllRoot) {
					TrustManager[] tm = new TrustManager[1];
					tm[0] = new NullTrustManager();
					sc.init(km, tm, null);

				} else {
					sc.init(km, tm, null);
				}
				sf = sc.getSocketFactory();
				// Caches the new factory under the keystore, or under null when there are no
				// credentials.
				sfactorymap.put(credentials != null ? credentials.getKeystore() : null, sf);
			}

		}

		// Proxy selection is skipped for these hosts, so they are always reached directly.
		if (!(url.getHost().equals("localhost") || url.getHost().equals("127.0.0.1")
				|| url.getHost().equals("192.168.1.2"))) {

			if (conf.isAutomaticProxyDiscovery()) {
				logger.debug("Tentativo selezione proxy automatica");
				HttpClient http = null;

				ProxySelector sel = conf.getDefaultproxyselector();
				proxy = null;
				if (sel != null) {
					URI uri = ParseUtil.toURI(url);// Convert this URL to a
													// URI. This is to
													// avoid calling
													// toURI on malformed
													// URLs

					Iterator<Proxy> it1 = sel.select(uri).iterator();
					// Each candidate is probed with a throwaway client that connects and closes at
					// once; the first one that connects is kept.
					while (it1.hasNext()) {
						proxy = it1.next();

						try {

							http = this.getNewHttpClient(url, proxy, connectionTimeOut, false);
							http.setReadTimeout(readTimeOut);
							http.closeServer();

							break;
						} catch (IOException ioex) {
							logger.error("Errore connessione proxy:" + proxy.address(), ioex);
							if (proxy != Proxy.NO_PROXY) {

								// Reports the failure to the selector; if it was the last
								// candidate, proxy becomes null and the request goes direct.
								sel.connectFailed(uri, proxy.address(), ioex);
								if (!it1.hasNext()) {
									proxy = null;
									break;
								}
							} else {
								proxy = null;
							}

						}
					}

				}
			} else {
				// Manual proxy: the port defaults to 8080, and a non-numeric port makes
				// Integer.parseInt throw out of the method.
				if (conf.getProxy() != null && !conf.getProxy().equals("")) {

					if (conf.getProxyPort() != null && !conf.getProxyPort().equals("")) {

						if (logger.isDebugEnabled())
							logger.debug("Richiesta poroxy non automatica:" + conf.getProxy() + ":"
									+ conf.getProxyPort());
						proxy = new Proxy(Proxy.Type.HTTP,
								new InetSocketAddress(conf.getProxy(), Integer.parseInt(conf.getProxyPort())));
					} else {
						if (logger.isDebugEnabled())
							logger.debug("Richiesta poroxy non automatica:" + conf.getProxy() + ":8080");
						proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(conf.getProxy(), 8080));
					}
				}
			}
		}

		URLConnection objConn = null;
		if (proxy == null) {
			logger.debug("Connessione diretta (no proxy): " + url.toString());
			objConn = url.openConnection();
		} else {

			logger.debug("Connessione (con proxy " + proxy.toString() + "): " + url.toString());
			objConn = url.openConnection(proxy);
		}
		// The URL must be http or https, otherwise this cast throws ClassCastException.
		HttpURLConnection httpConn = (HttpURLConnection) objConn;
		httpConn.setInstanceFollowRedirects(true);
		httpConn.setConnectTimeout(connectionTimeOut);
		httpConn.setReadTimeout(readTimeOut);
		// The cached factory is applied only to HTTPS connections; with sslHallHostVerified set,
		// every host name is also accepted.
		if (sf != null && (httpConn instanceof HttpsURLConnection)) {
			((HttpsURLConnection) httpConn).setSSLSocketFactory(sf);

			if (sslHallHostVerified) {
				HostnameVerifier allHostsValid = new HostnameVerifier() {

					public boolean verify(String hostname, SSLSession session) {

						return true;
					}
				};
				((HttpsURLConnection) httpConn).setHostnameVerifier(allHostsValid);
			}
		}

		HashMap<String, String> lstProperty = new HashMap<String, String>();
		if (rdata != null && rdata.getType() != null) {
			// Each known request type sets its Content-Type; TSA also adds the host to the shared
			// ignore set.
			if (rdata.getType().equals("TSA")) {
				lstProperty.put("Content-Type", "application/timestamp-query");
				if (InternaAuthCache.getIgnorehost().contains(url.getHost())) {
					// no cache per host forniti dalla TSA
				} else {
					InternaAuthCache.getIgnorehost().add(url.getHost());
				}
			} else if (rdata.getType().equals("SOAP")) {
				lstProperty.put("Content-Type", "text/xml;charset=UTF-8");
			} else if (rdata.getType().equals("JSON")) {
				lstProperty.put("Content-Type", "application/json");
			} else if (rdata.getType().equals("OCSP")) {
				lstProperty.put("Content-Type", "application/ocsp-request");
			}

			if (rdata.getSoapAction() != null && !rdata.getSoapAction().equals("")) {
				// The value "empty" sends a SOAPAction header with an empty value.
				if (rdata.getSoapAction().equals("empty"))
					lstProperty.put("SOAPAction", "");
				else
					lstProperty.put("SOAPAction", rdata.getSoapAction());
			}

		}

		for (String strKey : lstProperty.keySet()) {
			httpConn.setRequestProperty(strKey, lstProperty.get(strKey));
		}
		// These parameters are set after the type headers, so a parameter named Content-Type
		// replaces the one chosen above.
		if (rdata != null) {
			for (Parameters p : rdata.getParam()) {
				httpConn.setRequestProperty(p.getNama(), p.getValue());
			}
		}

		// A post body switches the method to POST; otherwise the request stays the default GET.
		// The body must be written before getInputStream, which sends the request.
		if (rdata != null && rdata.getPostdata() != null) {
			// inserisco il parametro nel content

			httpConn.setRequestMethod("POST");

			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);

			OutputStream objStream = null;
			try {
				objStream = objConn.getOutputStream();
				objStream.write(rdata.getPostdata());
			} finally {
				if (objStream != null) {

					objStream.close();

				}
			}

		}
		// For HTTP error statuses getInputStream throws IOException, so such responses never
		// produce a KO return.
		InputStream objIn = objConn.getInputStream();
		if (objIn != null) {
			try {
				// Reads in 64000-byte chunks until read returns -1, collecting everything in
				// memory.
				byte[] buffer = new byte[64000];
				int letti = objIn.read(buffer);
				ByteArrayOutputStream objOut = new ByteArrayOutputStream();
				while (letti != -1) {

					objOut.write(buffer, 0, letti);
					letti = objIn.read(buffer);

				}
				arrReturn = objOut.toByteArray();
				ret.setStatus("OK");
				ret.setStatusMessage("OK");
				ret.setData(arrReturn);
				// rimuovo le vecchie autenticazioni

				String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
				// This key has no thread-name prefix, unlike the credentials key built earlier.
				conf.getAuth().getOldCredential().remove(urlpath);

			} finally {
				objIn.close();
			}
		}

		return ret;
	}

	/**
	 * Tries the four-argument HttpClient.New first; if that fails, it builds an internal
	 * HttpURLConnection and calls the five-argument variant instead.
	 */
	private HttpClient getNewHttpClient(URL url, Proxy p, int connectTimeout, boolean useCache) throws IOException {
		try {
			Method old = HttpClient.class.getMethod("New", URL.class, Proxy.class, int.class, boolean.class);
			// The signature of HttpClient.New differs between JDK versions,
			// so it is looked up and invoked via reflection.
			return (HttpClient) old.invoke(null, url, p, connectTimeout, useCache);
		} catch (Exception e) {
			// Fall back to the variant that also takes the owning connection.
			try {
				sun.net.www.protocol.http.HttpURLConnection conn = new sun.net.www.protocol.http.HttpURLConnection(url,
						p);
				Method newm = HttpClient.class.getMethod("New", URL.class, Proxy.class, int.class, boolean.class,
						sun.net.www.protocol.http.HttpURLConnection.class);
				return (HttpClient) newm.invoke(null, url, p, connectTimeout, useCache, conn);
			} catch (Exception e2) {
				// Only the first failure's message is kept; the second exception is dropped.
				throw new IOException(e.getMessage());
			}

		}

	}
}
