/*
 * Checks that getTSRS gives the four built-in root certificates. It also checks that, when the
 * esecurity.rsts property names a JKS file, a freshly loaded copy of the class gives that file's
 * entries instead, with none of the built-in ones.
 */
package it.ralvanex.urlutils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ArubaTrustStoreTest {

	@Test
	void builtInRootsOrFileNamedByProperty() throws Exception {
		KeyStore ts = ArubaTrustStore.getTSRS();
		assertEquals(4, ts.size());
		for (String alias : new String[] { "root1", "root2", "root3", "root4" })
			assertTrue(ts.isCertificateEntry(alias), alias);

		KeyStore custom = KeyStore.getInstance("JKS");
		custom.load(null);
		custom.setCertificateEntry("mine", ts.getCertificate("root2"));
		File file = File.createTempFile("rsts", ".jks");
		try (FileOutputStream out = new FileOutputStream(file)) {
			custom.store(out, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
		}
		System.setProperty("esecurity.rsts", file.getPath());
		// the static initialiser runs once per class loader: load the class afresh
		URL[] path = { ArubaTrustStore.class.getProtectionDomain().getCodeSource().getLocation(),
				LoggerFactory.class.getProtectionDomain().getCodeSource().getLocation() };
		// The platform loader cannot see the class path, so ArubaTrustStore and SLF4J are defined
		// again here and initialised with the property set; reflection is needed because that
		// class differs from the one compiled into this test.
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			KeyStore loaded = (KeyStore) loader.loadClass(ArubaTrustStore.class.getName()).getMethod("getTSRS").invoke(null);
			assertEquals(Collections.singletonList("mine"), Collections.list(loaded.aliases()));
		} finally {
			System.clearProperty("esecurity.rsts");
		}
	}
}
