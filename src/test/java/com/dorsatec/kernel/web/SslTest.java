/*
 * Creates a self-signed key store in conf/keystore with the JDK's keytool, and starts the server
 * with SSL on a second free port. It checks that plain HTTP requests are redirected to the same
 * path and query on the SSL port, with 302 for GET and 303 for POST. It then trusts that key store
 * to make a real HTTPS call. After each test the server is stopped with the test's properties, and
 * the key store and conf directory are removed.
 */
package com.dorsatec.kernel.web;

import static org.junit.Assert.*;

import com.dorsatec.kernel.Kernel;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/** The server with SSL: the key store in conf/keystore, plain requests redirected to the SSL port. */
public class SslTest {

	@WebServlet("/echo/*")
	public static class Echo extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Prints the scheme and host URL, so the HTTPS call shows both.
			resp.getWriter().print(req.getScheme() + " " + Kernel.get(WebServer.class).getHostUrl());
		}
	}

	final File keystore = new File("conf", "keystore");
	/**
	 * A field, so stop can clear what the test set. It stays empty if the test fails before
	 * starting the server.
	 */
	String[] props = {};

	@After
	public void stop() {
		Http.stop(props);
		FileUtils.deleteQuietly(keystore);
		// Removes conf only once it is empty.
		new File("conf").delete();
	}

	@Test
	public void sslAndRedirect() throws Exception {
		keystore.getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "web",
				"-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
				"-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// keytool must exit with 0, or the server would have no key store.
		assertEquals(0, keytool.waitFor());
		int sslPort = Http.freePort();
		props = new String[]{"http.ssl", "true", "http.ssl.port", "" + sslPort, "http.ssl.password", "secret"};
		Http.start("com.dorsatec.kernel.web", new Class[]{Echo.class}, props);
		String https = "https://127.0.0.1:" + sslPort;

		HttpURLConnection c = Http.get("/echo/a");
		// GET is redirected with 302.
		assertEquals(302, c.getResponseCode());
		assertEquals(https + "/echo/a", c.getHeaderField("Location"));
		c = Http.call("POST", "/echo/a", "text/plain", new byte[1]);
		// POST gets 303, so the client follows with a GET.
		assertEquals(303, c.getResponseCode());
		assertEquals(https + "/echo/a", c.getHeaderField("Location"));
		// The query is kept, including a parameter with no value.
		assertEquals(https + "/echo/a?x=1&y", Http.get("/echo/a?x=1&y").getHeaderField("Location"));

		// The server's own key store serves as the trust store, so its self-signed certificate is
		// accepted.
		KeyStore trusted = KeyStore.getInstance(keystore, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// Sets the default for every HttpsURLConnection in this JVM.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		assertEquals("https " + https, Http.text(Http.get(https + "/echo/a")));
		// With SSL on, the public URL is the HTTPS one.
		assertEquals(https, Kernel.get(WebServer.class).getPublicUrl());
	}
}
