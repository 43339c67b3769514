/*
 * Downloads a URL over HTTP or HTTPS with Apache HttpClient and returns the body in a UrlReturn.
 * downloadHttp works in fixed steps: it sets timeouts from NetworkConfig, gets or builds an SSL
 * socket factory, picks a proxy (by discovery or from config), sets credentials and a hostname
 * verifier, then sends a GET or POST. The SSL factories are cached in sfactorymap, shared through
 * the HTTPProvider superclass. getNewHttpClient is used only to probe whether a discovered proxy
 * can be reached.
 */
package it.ralvanex.urlutils.provider;

import com.sun.jna.Platform;

import it.ralvanex.urlutils.InternaAuthCache;
import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.NullTrustManager;
import it.ralvanex.urlutils.Parameters;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlReturn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.auth.win.WindowsCredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.impl.client.WinHttpClients;
import org.slf4j.Logger;

import sun.net.www.ParseUtil;
import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;

public class ApacheHttpClientProvider extends HTTPProvider {

	public ApacheHttpClientProvider(NetworkConfig conf, Logger logger) {
		super(conf, logger);
	}

	/**
	 * Returns a UrlReturn whose status is "KO" unless a 200 response with a readable body arrives.
	 * Transport errors and non-200 codes are thrown as IOException rather than returned, and the
	 * client and response are closed in every case.
	 */
	@Override
	public UrlReturn downloadHttp(URL url, RequestData rdata, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, CertificateException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		CloseableHttpResponse response = null;
		CloseableHttpClient httpclient = null;
		UrlReturn ret = new UrlReturn();

		ret.setStatus("KO");
		logger.debug("Apache Provider");
		try {
			byte[] arrReturn = null;
			HttpHost proxy = null;
			int connectionTimeOut = 3000;
			int readTimeOut = 5000;
			// Both timeouts are read only when both values are set. Otherwise the defaults of 3000
			// ms and 5000 ms stay. A value of "0" sets the timeout to zero. Numbers below the
			// floors are ignored: connect "1500" keeps 3000, connect "10000" gives 10000, read
			// "1000" keeps 5000. A value that is not a number also keeps the default.
			if (conf.getConnectionTimeOut() != null && conf.getReadTimeOut() != null) {
				if (conf.getConnectionTimeOut().equals("0"))
					connectionTimeOut = 0;
				if (conf.getReadTimeOut().equals("0"))
					readTimeOut = 0;
				try {
					int val = Integer.parseInt(conf.getConnectionTimeOut());
					if (val >= 3000)
						connectionTimeOut = val;
				} catch (Exception e2) {
				}
				try {
					int val = Integer.parseInt(conf.getReadTimeOut());
					if (val >= 2000)
						readTimeOut = val;
				} catch (Exception e2) {
				}
			}

			logger.debug("Configurato Time out");
			SSLSocketFactory sf = null;
			if (url.getProtocol().equals("https")) {
				if (credentials != null && credentials.getKeystore() != null) {
					// Factories are cached per keystore. A cache miss falls through to building a
					// new factory below and storing it under the same key.
					sf = sfactorymap.get(credentials.getKeystore()); 
				} else {
					sf = getDefaultSF();
				}
				
				if (sf == null) {
					
					KeyManager km[] = null;
					if (credentials != null && credentials.getKeystore() != null && !credentials.getKeystore().equals("")) {
						KeyManagerFactory kmf = null;
						// The SunX509 key manager from SunJSSE is tried first. If that throws,
						// IbmX509 is tried, and any failure there propagates out of downloadHttp.
						try {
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
					// With sslTrustAllRoot, a NullTrustManager replaces the trust managers.
					// Otherwise the tm array from the superclass is used.
					if (sslTrustAllRoot) {

						TrustManager[] tm = new TrustManager[1];
						tm[0] = new NullTrustManager();
						sc.init(km, tm, null);
					} else {
						sc.init(km, tm, null);
					}

					sf = sc.getSocketFactory();
					sfactorymap.put(credentials != null ? credentials.getKeystore() : null, sf);
				}
			}

			// These three hosts never go through a proxy, so proxy stays null for them.
			if (!url.getHost().equals("localhost")
					&& !url.getHost().equals("127.0.0.1")
					&& !url.getHost().equals("192.168.1.2")) {
				if (conf.isAutomaticProxyDiscovery()) {
					logger.debug("Tenattivo selezione proxy automatica");
					HttpClient http = null;

					ProxySelector sel = conf.getDefaultproxyselector();
					Proxy ProxSel = null;

					// Each proxy the selector offers is probed by opening a connection and closing
					// it at once. The first one that connects ends the loop. A failed non-direct
					// proxy is reported back to the selector through connectFailed, and the loop
					// moves on to the next one.
					if (sel != null) {
						URI uri = ParseUtil.toURI(url);
						Iterator<Proxy> it = sel.select(uri).iterator();
						while (it.hasNext()) {
							ProxSel = it.next();
							try {
								http = getNewHttpClient(url, ProxSel, connectionTimeOut, false);
								http.setReadTimeout(readTimeOut);
								http.closeServer();
								break;
							} catch (IOException ioex) {
								logger.error("Errore connessione proxy:"+ProxSel.address(), ioex);
								if (ProxSel != Proxy.NO_PROXY) {
									sel.connectFailed(uri, ProxSel.address(), ioex);
									if (!it.hasNext()) {
										proxy = null;
										break;
									}
								} else {
										proxy = null;
								}
							}
						}
					}

					// Only a non-direct proxy becomes an HttpHost. Proxy.NO_PROXY is DIRECT, so it
					// leaves the request unproxied.
					if (ProxSel != null && ProxSel.type() != Proxy.Type.DIRECT) {
						InetSocketAddress sa = (InetSocketAddress) ProxSel.address();
						proxy = new HttpHost(sa.getHostName(), sa.getPort());
					}

				} else {

					// The port defaults to 8080 when none is configured. A port that is not a
					// number throws NumberFormatException out of the method.
					int proxyPort = 8080;
					if (conf.getProxy() != null && !conf.getProxy().equals("")) {
						if (conf.getProxyPort() != null && !conf.getProxyPort().equals(""))
							proxyPort = Integer.parseInt(conf.getProxyPort());
						boolean useProxy = true;
						String[] excludeHosts = conf.getProxyExcludeHosts().split(";");
						for (String host : excludeHosts) {
							if (host.trim().length() > 0) {
								if (url.toString().toUpperCase().contains(host.toUpperCase())) {
									useProxy = false;
									break;
								}
							}
						}
						if (useProxy) {
							if (logger.isDebugEnabled())
								logger.debug("Richiesta poroxy non automatica => " + conf.getProxy() + ":" + proxyPort);
							proxy = new HttpHost(conf.getProxy(), proxyPort, "http");
						}
					} 
				}
			}

			logger.debug("Configurato Proxy");
			HttpClientBuilder cb = null;
			// On Windows the WinHttpClients builder and the WindowsCredentialsProvider wrapper are
			// used, which enable integrated Windows authentication where it is available. Other
			// platforms use a plain builder and BasicCredentialsProvider.
			if (Platform.isWindows()) {
				if (!WinHttpClients.isWinAuthAvailable()) {
					logger.debug("Integrated Win auth is not supported!!!");
				}
				cb = WinHttpClients.custom();
			} else {
				cb = HttpClients.custom();
			}
			cb.setProxy(proxy);
			CredentialsProvider provider = null;
			if (Platform.isWindows()) {
				provider = new WindowsCredentialsProvider(new SystemDefaultCredentialsProvider());
			} else {
	            provider = new BasicCredentialsProvider();	
			}
			if (proxy != null) {
				// Proxy credentials are registered only when a proxy password is set. They are
				// scoped to the proxy host alone.
				if (conf.getPasswordProxy() != null && !conf.getPasswordProxy().isEmpty()) {
					Credentials proxy_creds = new UsernamePasswordCredentials(conf.getUserProxy(), conf.getPasswordProxy());
					AuthScope authScope = new AuthScope(proxy);
					provider.setCredentials(authScope, proxy_creds);
		            cb.setProxy(proxy).setDefaultCredentialsProvider(provider);
				}else {
					cb.setProxy(proxy);
				}
			}
			if (credentials != null) {
				if (credentials.getUser() != null && !credentials.getUser().equals("")) {
					Credentials creds = new UsernamePasswordCredentials(credentials.getUser(), credentials.getPassword());
					// url.getPort() is -1 when the URL has no explicit port, and AuthScope treats
					// that as any port on the host.
					AuthScope authScope = new AuthScope(new HttpHost(url.getHost(), url.getPort()));
					provider.setCredentials(authScope, creds);
				}
			}
			cb.setProxy(proxy).setDefaultCredentialsProvider(provider);
			X509HostnameVerifier hostNameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			// The browser-compatible verifier is the default. sslHallHostVerified switches to the
			// allow-all verifier.
			if (this.sslHallHostVerified) {
				hostNameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
			}
			// A cached or newly built factory is wrapped together with the verifier. Without a
			// factory, only the verifier is set on the builder.
			if (sf != null && url.toString().startsWith("https:")) {  
				org.apache.http.conn.ssl.SSLSocketFactory sfa = new org.apache.http.conn.ssl.SSLSocketFactory(sf, hostNameVerifier);
				cb.setSSLSocketFactory(sfa);
			} else {
				if (url.toString().startsWith("https:")) {
					cb.setHostnameVerifier(hostNameVerifier);
				}

			}
			httpclient = cb.build();
			// Build a POST request when post data is present, a GET request otherwise
			HttpRequestBase request = null;

			// Post data makes the request a POST with a buffered body. Otherwise it is a GET. In
			// both cases the rdata parameters are appended to the query string, not the body.
			if (rdata != null && rdata.getPostdata() != null) {

				URIBuilder uriBuilder = new URIBuilder(url.toURI());
				for (Parameters p : rdata.getParam())
					uriBuilder.addParameter(p.getNama(), p.getValue());

				HttpPost preq = new HttpPost(uriBuilder.build());
				BufferedHttpEntity entity = new BufferedHttpEntity(new InputStreamEntity(new ByteArrayInputStream(rdata.getPostdata())));
				preq.setEntity(entity);
				request = preq;
			} else {

				URIBuilder uriBuilder = new URIBuilder(url.toURI());
				if (rdata != null)
					for (Parameters p : rdata.getParam()) uriBuilder.addParameter(p.getNama(), p.getValue());

				request = new HttpGet(uriBuilder.build());
			}

			RequestConfig.Builder configBuilder = RequestConfig.custom();

			// Both values are in milliseconds. HttpClient treats zero as an infinite timeout, so a
			// configured "0" means no limit.
			configBuilder.setConnectTimeout(connectionTimeOut);
			configBuilder.setSocketTimeout(readTimeOut);
			
			configBuilder.setRedirectsEnabled(true);
			RequestConfig config = configBuilder.build();
			request.setConfig(config);
			if (logger.isDebugEnabled()) {
				logger.debug("Executing request " + request.getRequestLine() + " to " + request + " via " + proxy);
			}

			if (rdata != null && rdata.getType() != null) {
				// A TSA request also adds its host to the InternaAuthCache ignore set. The
				// contains check keeps that set free of duplicates.
				if (rdata.getType().equals("TSA")) {
					request.addHeader("Content-Type", "application/timestamp-query");
					if (!InternaAuthCache.getIgnorehost().contains(url.getHost()))
						InternaAuthCache.getIgnorehost().add(url.getHost());
				} else if (rdata.getType().equals("SOAP")) {
					request.addHeader("Content-Type", "text/xml;charset=UTF-8");
				} else if (rdata.getType().equals("JSON")) {
					request.addHeader("Content-Type", "application/json");
				} else if (rdata.getType().equals("OCSP")) {
					request.addHeader("Content-Type", "application/ocsp-request");
				}

				if (rdata.getSoapAction() != null && !rdata.getSoapAction().equals("")) {
					// The sentinel "empty" sends a SOAPAction header with an empty value. Any
					// other non-empty value is sent as given.
					if (rdata.getSoapAction().equals("empty"))
						request.addHeader("SOAPAction", "");
					else
						request.addHeader("SOAPAction", rdata.getSoapAction());
				}
			}

			try {
				response = httpclient.execute(request);
				logger.debug("----------------------------------------");
				logger.debug(response.getStatusLine().toString());

			} catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
				throw new IOException("Errore http");
			}

			// Any status other than 200 is thrown with its status line, so redirects must already
			// be resolved by the client, which the config above enables.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(response.getStatusLine().toString());
			}

			InputStream objIn = response.getEntity().getContent();
			if (objIn != null) {
				// The body is copied in chunks of up to 64000 bytes until read returns -1.
				byte buffer[] = new byte[64000];
				int letti = objIn.read(buffer);
				ByteArrayOutputStream objOut = new ByteArrayOutputStream();

				while (letti != -1) {
					objOut.write(buffer, 0, letti);
					letti = objIn.read(buffer);
				}
				objIn.close();
				arrReturn = objOut.toByteArray();
				ret.setStatus("OK");
				ret.setStatusMessage("OK");
				ret.setData(arrReturn);
				String urlpath = url.getHost() + url.getPort()+url.getDefaultPort()+ url.getProtocol();
				conf.getAuth().getOldCredential().remove(urlpath);
			}
		} finally {
			// The response is closed before the client. Both may still be null if a failure came
			// before they were created.
			if (response != null)
				response.close();
			if (httpclient != null)
				httpclient.close();
		}
		return ret;
	}
	
	// Tries both known signatures of HttpClient.New via reflection
	private HttpClient getNewHttpClient(URL url,Proxy p, int connectTimeout, boolean useCache) throws IOException {
		try {
			Method old = HttpClient.class.getMethod("New", new Class[] { URL.class, Proxy.class, int.class, boolean.class});
			 return (HttpClient) old.invoke(null, new Object[] {url,p,connectTimeout,useCache});
		}catch (Exception e) {
			try{
			HttpURLConnection conn = new HttpURLConnection(url,p);
			Method newm = HttpClient.class.getMethod("New", new Class[] { URL.class, Proxy.class, int.class, boolean.class, HttpURLConnection.class});
			return (HttpClient) newm.invoke(null, new Object[] {url,p,connectTimeout,useCache, conn});
			}catch (Exception e2) {
				throw new IOException(e.getMessage());
			}
		}
	}

}
