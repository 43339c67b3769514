/*
 * Holds the network settings that UrlClient and the HTTP providers read: which provider to use,
 * HTTP and SOCKS proxies with their credentials, timeouts and proxy discovery. Ports and timeouts
 * are kept as strings. Loading the class creates the single InternaAuthCache, and its constructor
 * makes it the JVM default Authenticator, so every instance shares one credential cache. On a
 * proxy challenge that cache answers with userProxy and passwordProxy of the config stored under
 * the current thread's id, and gives no credentials if either is null.
 */
package it.ralvanex.urlutils;

import java.net.ProxySelector;

import org.slf4j.Logger;

/**
 * Impostazioni di rete lette da UrlClient e dai provider HTTP.
 */
public class NetworkConfig {

	/**
	 * unica cache delle credenziali, registrata come Authenticator della JVM
	 */
	private static final InternaAuthCache auth = new InternaAuthCache();

	/**
	 * null: HTTPUrlConnectionProvider; un nome che termina con ApacheHttpClientProvider: il provider apache
	 */
	private String providername = null;

	private String proxy = null;

	private String proxyPort = null;

	/**
	 * host separati da ';' per cui il provider apache non usa il proxy
	 */
	private String proxyExcludeHosts = "";

	private String userProxy = null;

	private String passwordProxy = null;

	private String socksProxy = null;

	private String socksProxyPort = null;

	/**
	 * millisecondi; null mantiene i valori di default dei provider
	 */
	private String connectionTimeOut = null;

	private String readTimeOut = null;

	private boolean automaticProxyDiscovery = false;

	/**
	 * Taken from ProxySelector.getDefault() when the instance is built, so a later change of the
	 * JVM default does not reach an existing config; setDefaultproxyselector replaces it.
	 */
	private ProxySelector defaultproxyselector = ProxySelector.getDefault();

	/**
	 * true mentre il proxy selector viene configurato da un altro thread
	 */
	private volatile boolean proxyselectorinprogress = false;

	/**
	 * Null unless set; UrlClientTest expects a failed download with a config whose logger is null
	 * to end in KO rather than an exception.
	 */
	private Logger logger = null;

	/**
	 * Returns the static cache, so every config and every thread sees the same instance.
	 */
	public InternaAuthCache getAuth() {
		return auth;
	}

	public String getProvidername() {
		return providername;
	}

	public void setProvidername(String providername) {
		this.providername = providername;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyExcludeHosts() {
		return proxyExcludeHosts;
	}

	public void setProxyExcludeHosts(String proxyExcludeHosts) {
		this.proxyExcludeHosts = proxyExcludeHosts;
	}

	public String getUserProxy() {
		return userProxy;
	}

	public void setUserProxy(String userProxy) {
		this.userProxy = userProxy;
	}

	public String getPasswordProxy() {
		return passwordProxy;
	}

	public void setPasswordProxy(String passwordProxy) {
		this.passwordProxy = passwordProxy;
	}

	public String getSocksProxy() {
		return socksProxy;
	}

	public void setSocksProxy(String socksProxy) {
		this.socksProxy = socksProxy;
	}

	public String getSocksProxyPort() {
		return socksProxyPort;
	}

	public void setSocksProxyPort(String socksProxyPort) {
		this.socksProxyPort = socksProxyPort;
	}

	public String getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public void setConnectionTimeOut(String connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public String getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(String readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public boolean isAutomaticProxyDiscovery() {
		return automaticProxyDiscovery;
	}

	public void setAutomaticProxyDiscovery(boolean automaticProxyDiscovery) {
		this.automaticProxyDiscovery = automaticProxyDiscovery;
	}

	public ProxySelector getDefaultproxyselector() {
		return defaultproxyselector;
	}

	public void setDefaultproxyselector(ProxySelector defaultproxyselector) {
		this.defaultproxyselector = defaultproxyselector;
	}

	public boolean isProxyselectorinprogress() {
		return proxyselectorinprogress;
	}

	/**
	 * The field is volatile, so a value written here by one thread is seen at once by another
	 * thread that reads it.
	 */
	public void setProxyselectorinprogress(boolean proxyselectorinprogress) {
		this.proxyselectorinprogress = proxyselectorinprogress;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

}
