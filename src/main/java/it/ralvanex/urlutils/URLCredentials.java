package it.ralvanex.urlutils;

import java.security.KeyStore;

/**
 * Credenziali di una richiesta: utente e password per l'autenticazione HTTP, keystore con la
 * chiave e il certificato client per HTTPS.
 */
public class URLCredentials {

	private String user = null;

	/**
	 * InternaAuthCache calls toCharArray on it, so credentials used for HTTP authentication need a
	 * non-null password.
	 */
	private String password = null;

	private KeyStore keystore = null;

	/**
	 * Password of the keys inside keystore.
	 */
	private String keystorepwd = null;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}

	public String getKeystorepwd() {
		return keystorepwd;
	}

	public void setKeystorepwd(String keystorepwd) {
		this.keystorepwd = keystorepwd;
	}

}
