package it.ralvanex.urlutils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticator della JVM: HttpURLConnection lo interroga su un 401 o un 407. Le credenziali
 * arrivano dai provider, che le registrano per thread e indirizzo.
 */
public class InternaAuthCache extends Authenticator {

	private static final Logger logger = LoggerFactory.getLogger(InternaAuthCache.class.getName());

	/**
	 * host (TSA) le cui credenziali non vengono ricordate come gia' fornite
	 */
	private static final Set<String> ignorehost = ConcurrentHashMap.newKeySet();

	/**
	 * credenziali per nome thread + host + porta + porta di default + protocollo
	 */
	private final Map<String, URLCredentials> credentilas = new ConcurrentHashMap<String, URLCredentials>();

	/**
	 * credenziali gia' fornite per host + porta + porta di default + protocollo, tolte a ogni successo
	 */
	private final Map<String, URLCredentials> oldCredential = new ConcurrentHashMap<String, URLCredentials>();

	/**
	 * NetworkConfig in uso per id del thread
	 */
	private final Map<String, NetworkConfig> config_forthread = new ConcurrentHashMap<String, NetworkConfig>();

	/**
	 * Constructing an instance replaces the JVM-wide default Authenticator, so the last instance
	 * created answers every challenge in the process.
	 */
	public InternaAuthCache() {
		Authenticator.setDefault(this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Proxy challenges use the NetworkConfig of the current thread id, not the per-thread-name
		// map; with no user or password, null leaves the 407 in place.
		if (getRequestorType() == RequestorType.PROXY) {
			NetworkConfig conf = config_forthread.get(Thread.currentThread().getId() + "");
			if (conf == null || conf.getUserProxy() == null || conf.getPasswordProxy() == null) {
				return null;
			}
			logger.debug("Credenziali proxy per utente :{}", conf.getUserProxy());
			return new PasswordAuthentication(conf.getUserProxy(), conf.getPasswordProxy().toCharArray());
		}
		URL url = getRequestingURL();
		// Address key without the thread name; for example, host a.test with no explicit port
		// (-1), default port 443 and https gives "a.test-1443https".
		String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
		URLCredentials credentials = credentilas.get(Thread.currentThread().getName() + urlpath);
		if (credentials == null) {
			return null;
		}
		// Hosts in ignorehost get the same credentials on every challenge, however often the
		// server rejects them.
		if (!ignorehost.contains(url.getHost())) {
			// le stesse credenziali gia' fornite senza successo non vengono riproposte
			if (oldCredential.get(urlpath) == credentials) {
				logger.debug("Credenziali gia' rifiutate per {}", urlpath);
				return null;
			}
			// Records the object just handed out, so a second challenge with the same object
			// returns null and the request stops retrying.
			oldCredential.put(urlpath, credentials);
		}
		return new PasswordAuthentication(credentials.getUser(), credentials.getPassword().toCharArray());
	}

	public static Set<String> getIgnorehost() {
		return ignorehost;
	}

	public Map<String, URLCredentials> getCredentilas() {
		return credentilas;
	}

	public Map<String, URLCredentials> getOldCredential() {
		return oldCredential;
	}

	public Map<String, NetworkConfig> getConfig_forthread() {
		return config_forthread;
	}

}
