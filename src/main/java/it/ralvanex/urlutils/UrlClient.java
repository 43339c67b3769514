/*
 * UrlClient fetches the content behind a URL string and returns it in a UrlReturn whose status is
 * "OK" with the data, or "KO" with a message. URLs with an http or https protocol go to an
 * HTTPProvider chosen in the constructor from the NetworkConfig provider name. Other protocols are
 * read from a local file or through a URLConnection, optionally through an HTTP proxy taken from
 * the config. When the URL string itself cannot be turned into a URL and starts with "ldap", the
 * client instead runs a JNDI search that returns a certificate revocation list. SSL options and
 * the trust store are forwarded to the provider, so they need one to have been created.
 */
package it.ralvanex.urlutils;

import com.sun.jna.Platform;

import it.ralvanex.urlutils.provider.ApacheHttpClientProvider;
import it.ralvanex.urlutils.provider.HTTPProvider;
import it.ralvanex.urlutils.provider.HTTPUrlConnectionProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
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
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;

@SuppressWarnings("deprecation")
public class UrlClient {
	
	/**
	 * Fallback logger, used whenever the constructor or setLogger is given null.
	 */
	private static final Logger defaultLogger = LoggerFactory.getLogger(UrlClient.class.getName());
	private Logger logger = null;

	NetworkConfig conf = null;
	TrustManager[] tm = null;

	/**
	 * Stays null when conf is null, or when a provider name is set that does not end with
	 * "ApacheHttpClientProvider"; every method that delegates to it then throws a
	 * NullPointerException.
	 */
	HTTPProvider provider = null;
	/**
	 * alla creazione dell'oggetto creo il provider HTTP
	 */
	public UrlClient() {
		this(new NetworkConfig(), defaultLogger);
	}


	/**
	 * alla creazione dell'oggetto creo il provider HTTP
	 * @param conf
	 */
	public UrlClient(NetworkConfig conf) {
		this(conf, defaultLogger);
	}

	/**
	 * alla creazione dell'oggetto creo il provider HTTP
	 * @param conf
	 * @param logger
	 */
	public UrlClient(NetworkConfig conf, Logger logger) {
		this.conf = conf;
		if (logger == null) 
			this.logger = defaultLogger;
		else this.logger = logger;

		this.logger.debug("Inizializzazione provider HTTP");
		// A null provider name selects the HttpURLConnection-based provider; a name ending in
		// "ApacheHttpClientProvider" selects the Apache one; any other name leaves the provider
		// null.
		if (conf!= null) {
			if (conf.getProvidername() == null) {
				provider = new HTTPUrlConnectionProvider(conf, this.logger);
				this.logger.debug("provider oracle");
			} else
			if (conf.getProvidername().endsWith("ApacheHttpClientProvider")) {
				this.logger.debug("provider apache");
				provider = new ApacheHttpClientProvider(conf, this.logger);
			}
		}
	}

	/**
	 * This and the three setters below only delegate to the provider, so the flags live there and
	 * not in this client.
	 */
	public boolean isSSLTrustAllRoot() {
		return provider.isSslTrustAllRoot();
	}

	public void setSSLTrustAllRoot(boolean sslTrustAllRoot) {
		provider.setSslTrustAllRoot(sslTrustAllRoot);
	}

	public boolean isSSLHallHostVerified() {
		return provider.isSslHallHostVerified();
	}

	public void setSSLHallHostVerified(boolean sslHallHostVerified) {
		provider.setSslHallHostVerified(sslHallHostVerified);
	}

	// wrapper che intercetta le eccezioni del download; per gli url ldap ripiega su downloadLdap
	private UrlReturn _downloadUrlInt(String url, RequestData rdata, URLCredentials credentials) {

		UrlReturn objReturn = new UrlReturn();

		objReturn.setStatus("KO");

		try {
			// downloadUrl(URL) catches every Throwable itself, so only failures raised by new URL
			// reach the catch below; the JDK URL class has no built-in handler for "ldap", which
			// is how ldap strings end up in downloadLdap.
			objReturn = downloadUrl(new URL(url), rdata, credentials);
		} catch (Throwable ex) {
			if (url.toLowerCase().startsWith("ldap")) {
				objReturn = downloadLdap(url);
			} else {
				objReturn.setStatus("KO");
				objReturn.setStatusMessage(ex.getMessage());
				logger.error(ex.getMessage(), ex);
			}
		}

		return objReturn;

	}

	
    /**
     * With a proxy selector in progress, one attempt is made at once and returned if it succeeds;
     * otherwise the call waits for the flag to clear and tries again. For example, if the flag is
     * true and the first try gives "KO", the result of the second try is returned. When conf is
     * null, only one attempt is made.
     */
    public UrlReturn downloadUrl(String url, RequestData rdata, URLCredentials credentials) {

        UrlReturn objReturn = null;


        if (conf != null) {
            if (conf.isProxyselectorinprogress()) {
                objReturn = _downloadUrlInt(url, rdata, credentials);
                // Only "OK" ends the call early; a "KO" result falls through to the wait and the
                // retry.
                if (objReturn.getStatus().equals("OK")) {
                    return objReturn;
                }
            }

            // Polls once a second with no upper bound, so the call blocks for as long as the flag
            // stays true. An interrupt is logged, kept on the thread, and ends the wait.
            while (conf.isProxyselectorinprogress()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(UrlClient.class.getName()).log(Level.SEVERE, null, ex);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // This attempt runs when there is no config, when the flag was already false, or after the
        // wait ends by the flag clearing or by an interrupt.
        return _downloadUrlInt(url, rdata, credentials);

    }

    /**
     * Scarica url dell'oggetto remoto
     *
     * @param url
     * @param rdata
     * @param credentials
     * @return
     */
    private UrlReturn downloadUrl(URL url, RequestData rdata, URLCredentials credentials) {

        // Starts as "KO", so an exception in the routing step below still returns a failure result
        // with a message instead of throwing.
        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");

        try {

            String protocol = url.getProtocol();
            // A prefix test, so both "http" and "https" are sent to the provider.
            if (protocol.toLowerCase().startsWith("http")) { // capita anche https
                objReturn = downloadHttp(url, rdata, credentials);
            } else
                objReturn = _downloadUrl(url);


        } catch (Throwable ex) {
            objReturn.setStatus("KO");
            objReturn.setStatusMessage("Impossible contattare l'url " + url + ": " + ex.getMessage());
            logger.error("Impossible contattare l'url " + url + ": " + ex.getMessage(), ex);
            getLogger().error("Impossible contattare l'url " + url + ": " + ex.getMessage());
        }
        return objReturn;
    }


    /**
     * The static HttpClient.New factory is looked up by reflection. The three-argument form (URL,
     * Proxy, int) is tried first. If that lookup or call fails, the four-argument form is tried,
     * which also takes an HttpURLConnection built from the same URL and proxy. If both fail, the
     * IOException carries the message of the first failure.
     */
    protected HttpClient getNewHttpClient(URL url, Proxy p, int connectTimeout) throws IOException {
        try {
            Method old = HttpClient.class.getMethod(
                    "New", new Class[] { URL.class, Proxy.class, Integer.TYPE });

            return (HttpClient)old.invoke(null, new Object[] { url, p, connectTimeout });
        } catch (Exception e) {
            try {
                HttpURLConnection conn = new HttpURLConnection(url, p);
                Method newm = HttpClient.class.getMethod("New", new Class[] { URL.class, Proxy.class, Integer.TYPE, HttpURLConnection.class });
                return (HttpClient)newm.invoke(null, new Object[] { url, p, Integer.valueOf(connectTimeout), conn });
            } catch (Exception e2) {
                throw new IOException(e.getMessage());
            }
        }
    }


	private UrlReturn downloadHttp(URL url, RequestData rdata, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

		return provider.downloadHttp(url, rdata, credentials);

	}


	/**
	 * Handles every non-http protocol. Exceptions are not caught here; the caller turns them into
	 * a "KO" result.
	 */
	private UrlReturn _downloadUrl(URL url) throws MalformedURLException, IOException {

		UrlReturn ret = new UrlReturn();
		ret.setStatus("KO");

		byte[] arrReturn = null;

		Proxy proxy = null;
		NetworkConfig objConfig = getConf();
		// A proxy is used only when the host is non-empty; an empty port falls back to 8080, so
		// host "proxyhost" with port "" becomes proxyhost:8080. A non-numeric port throws a
		// NumberFormatException.
		if ((objConfig.getProxy() != null) && (!objConfig.getProxy().equals(""))) {
			if ((objConfig.getProxyPort() != null)
					&& (!objConfig.getProxyPort().equals(""))) {
				proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(objConfig.getProxy(), Integer
								.parseInt(objConfig.getProxyPort())));
			} else {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						objConfig.getProxy(), 8080));
			}
		}
		InputStream objIn = null;
		// prendo il file dell'url e decodifico i caratteri particolari

		// URL paths are percent-encoded, so they are decoded before being used as a file name, for
		// example "/a%20b.crl" becomes "/a b.crl"; a plus sign stays a plus sign.
		String fileUrl = URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8");
		// A Windows file URL path such as "/C:/x.crl" loses its leading slash and becomes
		// "C:/x.crl", which FileInputStream accepts.
		if (Platform.isWindows()) {
			fileUrl = fileUrl.substring(1);

		}
		// File URLs are opened directly and never go through the proxy.
		if (url.getProtocol().toLowerCase().startsWith("file")) {
			objIn = new FileInputStream(fileUrl);
		} else {
			URLConnection objConn = null;
			if (proxy == null) {
				logger.debug("Connessione diretta (no proxy): "
						+ url.toString());
				objConn = url.openConnection();
			} else {
				logger.debug("Connessione (con proxy " + proxy.toString()
						+ "): " + url.toString());
				objConn = url.openConnection(proxy);
			}
			objIn = objConn.getInputStream();
		}

		// The stream is read in 512-byte chunks until read returns -1, so 1300 bytes arrive as
		// reads of 512, 512 and 276. Status becomes "OK" only after the whole body is read, and
		// the finally block closes the stream even if a read throws.
		if (objIn != null) {
			try {
				// utilizzato un buffer per leggere i dati
				byte[] buffer = new byte[512];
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
			} finally {
				objIn.close();
			}
		}
		return ret;
	}


	/**
	 * Runs an anonymous JNDI LDAP search on the given URL for entries that have a
	 * certificateRevocationList;binary attribute, and returns its bytes. Every failure is caught
	 * and turned into a "KO" result.
	 */
	private UrlReturn downloadLdap(String strUrl) {

		byte[] arrReturn = null;
		UrlReturn ret = new UrlReturn();

		DirContext ctx = null;

		try {
			ret.setStatus("KO");

			NetworkConfig objConfig = getConf();

			// With automatic discovery on, the first SOCKS proxy that the selector returns for
			// this URI is written to the socksProxyHost and socksProxyPort system properties.
			// These properties are JVM-wide, so they also affect other socket connections in the
			// process. HTTP and DIRECT entries are skipped.
			if (conf.isAutomaticProxyDiscovery()) {
				ProxySelector sel = conf.getDefaultproxyselector();
				Proxy proxy = null;
				if (sel != null) {
					URI uri = new URI(strUrl);
					List<Proxy> select = sel.select(uri);
					Iterator<Proxy> it1 = select.iterator();
					while (it1.hasNext()) {
						proxy = it1.next();
						if (proxy.type() == Proxy.Type.SOCKS) {
							String ip = ((InetSocketAddress) proxy
									.address()).getAddress()
									.getHostAddress();
							String port = ((InetSocketAddress) proxy
									.address()).getPort() + "";
							System.setProperty("socksProxyHost", ip);
							System.setProperty("socksProxyPort", port);
							break;
						}
					}
				}
			}

			// Explicit SOCKS settings in the config are applied after discovery, so they override
			// any discovered host or port.
			if ((objConfig.getSocksProxy() != null)
					&& (!objConfig.getSocksProxy().equals(""))) {
				System.setProperty("socksProxyHost", objConfig
						.getSocksProxy());
			}
			if ((objConfig.getSocksProxyPort() != null)
					&& (!objConfig.getSocksProxyPort().equals(""))) {
				System.setProperty("socksProxyPort", objConfig
						.getSocksProxyPort());
			}

			// The connect timeout is 5000 ms. A ";binary" attribute comes back from the JNDI LDAP
			// provider as a byte array, which the casts below rely on.
			Properties env = new Properties(); // utilizzo oggetto properties
			// senza file esterno

			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, strUrl);
			env
					.put(Context.SECURITY_AUTHENTICATION,
							"none");
			env.put(
					"com.sun.jndi.ldap.connect.pool",
					"false");
			env
					.put("com.sun.jndi.ldap.connect.pool.maxsize",
							"20");
			env
					.put("com.sun.jndi.ldap.connect.pool.timeout",
							"5000");
			env
					.put("com.sun.jndi.ldap.connect.timeout",
							"5000");
			env
					.put("com.sun.jndi.ldap.connect.pool.debug",
							"fine");
			env
					.put("java.naming.ldap.attributes.binary",
							"userCertificate");

			// Settato timeout, uso cosi
			ctx = new InitialDirContext(env);

			// Quello che segue recupera i certificati del LDAP
			// A seconda dell'attributo richiesto (userCertificate o
			// certificateRevocationList;binary)
			// si puo' avere il certificato dell'assegnatario del numero o la
			// lista di revoca dei certificati
			// utente.
			// Attualmente il codice chiede sempre la lista di revoca, ma
			// volendo si puo' cambiare

			NamingEnumeration<SearchResult> results = ctx.search(strUrl,
					"(certificateRevocationList;binary=*)", null);
			// Each matching entry overwrites arrReturn, so the last CRL found is returned. When no
			// entry matches, the status stays "KO" and the message stays unset.
			while (results.hasMore()) {
				SearchResult searchResult = results.next();
				Attributes attributes = searchResult.getAttributes();
				Attribute attr = attributes
						.get("certificateRevocationList;binary");
				if (attr != null) {
					// Prints the CRL size to standard output, not to the logger.
					System.out.println(" CRL = "
							+ ((byte[]) attr.get()).length);
					arrReturn = (byte[]) attr.get();
				}
			}

			ctx.close();
			// Set to null so the finally block does not close the context a second time.
			ctx = null;

			if (arrReturn != null) {
				ret.setStatus("OK");
				ret.setStatusMessage("OK");
				ret.setData(arrReturn);
			}

		} catch (Exception ex) {
			ret.setStatus("KO");
			ret.setStatusMessage(ex.getMessage());
			getLogger().error(ex.getMessage(),ex);
			getLogger().error("impossible contattare l''url :{}",strUrl);
		} finally {
			if (ctx != null)
				try {
					ctx.close();
				} catch (NamingException ex) {
					logger.error(null, ex);
				}
		}
		return ret;
	}


	public NetworkConfig getConf() {
		return conf;
	}

	/**
	 * Only the config and the logger change; the provider built in the constructor keeps the
	 * config it was created with.
	 */
	public void setConf(NetworkConfig conf) {
		this.conf = conf;
		// The logger is taken from the new config; when it is null the static logger is used, as in
		// the constructor. A null conf throws here.
		this.logger = conf.getLogger() == null ? defaultLogger : conf.getLogger();

	}

	public void setTrustStore(KeyStore store) {
		this.provider.setTrustStore(store);
	}

	public void setLogger(Logger logger) {
		this.logger = logger == null ? defaultLogger : logger;
	}

	/**
	 * Never returns null, because the static logger stands in when none is set.
	 */
	public Logger getLogger() {
		if (logger == null)
			return defaultLogger;
		else
			return logger;
	}
}
