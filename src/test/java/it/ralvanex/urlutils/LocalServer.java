package it.ralvanex.urlutils;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Local HTTP(S) servers on 127.0.0.1 for the tests, and keys made for them with keytool.
 */
public final class LocalServer {

	public static final String APACHE = "it.ralvanex.urlutils.provider.ApacheHttpClientProvider";
	public static final String PWD = "changeit";
	/**
	 * The header value the guard compares against, built from user "user" and password "pwd".
	 */
	public static final String USER = "Basic " + Base64.getEncoder().encodeToString("user:pwd".getBytes(UTF_8));

	/** runs a test once with the default provider (null) and once with the Apache one */
	@Retention(RetentionPolicy.RUNTIME)
	@ParameterizedTest
	@NullSource
	@ValueSource(strings = APACHE)
	public @interface BothProviders {
	}

	/** answers the method, the URI, the request headers (lower case) and the body */
	public static final HttpHandler ECHO = ex -> {
		StringBuilder sb = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n");
		ex.getRequestHeaders().forEach((k, v) -> sb.append(k.toLowerCase()).append(": ").append(String.join(",", v)).append("\n"));
		reply(ex, 200, sb.append(new String(ex.getRequestBody().readAllBytes(), UTF_8)).toString());
	};

	private static final Map<String, KeyStore> keys = new HashMap<String, KeyStore>();

	public static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		// For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown length.
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** passes to next only with Basic user:pwd in header, else answers code with a Basic challenge */
	public static HttpHandler guard(String header, String challenge, int code, HttpHandler next) {
		return ex -> {
			// Needs an exact match; a wrong password or a missing header gets the challenge.
			if (USER.equals(ex.getRequestHeaders().getFirst(header))) {
				next.handle(ex);
			} else {
				ex.getResponseHeaders().add(challenge, "Basic realm=\"test\"");
				reply(ex, code, "");
			}
		};
	}

	public static HttpServer http(HttpHandler h) throws IOException {
		// Port 0 picks a free port; url() reads it back from getAddress().
		return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), h);
	}

	/** an HTTPS server with the key of alias; with clients, it asks for a client certificate trusted there */
	public static HttpsServer https(String alias, KeyStore clients, HttpHandler h) throws Exception {
		// The key password is PWD, matching -keypass in keys().
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys(alias), PWD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// With clients null the default trust is used, which matters only if a client certificate
		// is requested.
		tmf.init(clients);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters p) {
				SSLParameters sp = ctx.getDefaultSSLParameters();
				// Client authentication is required only when a client trust store is given.
				sp.setNeedClientAuth(clients != null);
				p.setSSLParameters(sp);
			}
		});
		return start(s, h);
	}

	private static <T extends HttpServer> T start(T s, HttpHandler h) {
		s.createContext("/", h);
		s.start();
		return s;
	}

	/**
	 * a bare HTTP server on ss: answers each request with its request line, adding header, and counts
	 * the connections that the client still holds open
	 */
	public static AtomicInteger bare(ServerSocket ss, String header) {
		AtomicInteger open = new AtomicInteger();
		new Thread(() -> {
			try {
				while (true) {
					Socket c = ss.accept();
					// Counted on accept and decremented only when the connection ends, normally or
					// by an exception.
					open.incrementAndGet();
					new Thread(() -> {
						try (Socket s = c) {
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
							String line = in.readLine();
							// Skips the headers up to the blank line; a request body is never
							// read.
							for (String h = line; h != null && !h.isEmpty(); h = in.readLine()) {
							}
							// The body is the request line, and its length works as Content-Length
							// only for ASCII.
							s.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + header + "Content-Length: " + line.length()
									+ "\r\n\r\n" + line).getBytes(UTF_8));
							// Reads until the client closes, so the connection stays counted while
							// the client holds it open.
							while (in.read() != -1) {
							}
						} catch (Exception e) {
							// closed before asking, as a probe does
						}
						// Reached both on a normal close and after an exception.
						open.decrementAndGet();
					}).start();
				}
			} catch (IOException e) {
				// ss closed
			}
		}).start();
		return open;
	}

	public static String url(HttpServer s, String path) {
		return (s instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	/** key and certificate of "server" (127.0.0.1), "other" (other.test) or "client", made once */
	public static synchronized KeyStore keys(String alias) throws Exception {
		// Synchronized with the map, so keytool runs once per alias for the whole JVM.
		if (!keys.containsKey(alias)) {
			Path file = Files.createTempDirectory("keys").resolve(alias + ".p12");
			String san = alias.equals("server") ? "SAN=ip:127.0.0.1" : "SAN=dns:" + alias + ".test";
			// Uses keytool from the running JDK; the certificate is valid for two days and the key
			// password equals the store password.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
					"-keyalg", "RSA", "-dname", "CN=" + alias, "-ext", san, "-validity", "2", "-storetype", "PKCS12",
					"-keystore", file.toString(), "-storepass", PWD, "-keypass", PWD).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file.toFile())) {
				ks.load(in, PWD.toCharArray());
			}
			keys.put(alias, ks);
		}
		return keys.get(alias);
	}

	/** a trust store holding the certificate of alias */
	public static KeyStore trust(String alias) throws Exception {
		KeyStore ts = KeyStore.getInstance("JKS");
		ts.load(null);
		// Holds only the certificate, not the private key.
		ts.setCertificateEntry(alias, keys(alias).getCertificate(alias));
		return ts;
	}

	public static UrlClient client(String provider) {
		return new UrlClient(conf(provider));
	}

	public static NetworkConfig conf(String provider) {
		NetworkConfig conf = new NetworkConfig();
		conf.setProvidername(provider);
		return conf;
	}

	public static String text(UrlReturn ret) {
		return ret.getData() == null ? "" : new String(ret.getData(), UTF_8);
	}
}
