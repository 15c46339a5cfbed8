/*
 * Starts the web server once for the class with network.temp.timeout set to 2 seconds, and
 * exercises TempFileServer both directly and over HTTP at /temp/file. Data goes in through getURL
 * or getId, or as a raw or multipart POST whose reply text is the id. Each test then fetches
 * /temp/file?id=... and checks body, headers and status. PROPS goes to both start and stop.
 */
package com.dorsatec.net;

import static org.junit.Assert.*;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.web.Http;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Temp files served at /temp/file, stored by TempFileServer or posted, expiring after network.temp.timeout seconds. */
public class TempFileTest {

	/**
	 * A 2 second expiry keeps the 2.5 second sleep in expiredOrUnknown short.
	 */
	static final String[] PROPS = {"network.temp.timeout", "2"};

	@BeforeClass
	public static void start() throws Exception {
		Http.start("com.dorsatec.kernel.web,com.dorsatec.net", new Class[0], PROPS);
	}

	@AfterClass
	public static void stop() {
		Http.stop(PROPS);
	}

	@Test
	public void urlOfStoredData() throws Exception {
		URL url = Kernel.get(TempFileServer.class).getURL("some data".getBytes(), "a b.txt");
		assertTrue(url.toString(), url.toString().startsWith(Http.base + "/temp/file?id="));
		HttpURLConnection c = Http.get(url.toString());
		assertEquals(200, c.getResponseCode());
		// The caller's file name, space included, comes back quoted in the download header.
		assertEquals("attachment; filename=\"a b.txt\"", c.getHeaderField("Content-Disposition"));
		assertEquals("some data", Http.text(c));
	}

	/** A caller's file and a FileInputStream are served each time asked, as bytes no browser runs, and closed after. */
	@Test
	public void storedFiles() throws Exception {
		File file = File.createTempFile("caller", ".html");
		FileUtils.write(file, "<b>x</b>", "UTF-8");
		TempFileServer server = Kernel.get(TempFileServer.class);
		// A File and an open stream of the same file are each fetched twice, showing that the
		// first download does not consume the entry.
		for (URL url : new URL[]{server.getURL(file), server.getURL(new FileInputStream(file))}) {
			for (int i = 0; i < 2; i++) {
				HttpURLConnection c = Http.get(url.toString());
				assertEquals("<b>x</b>", Http.text(c));
				// The .html content is sent as octet-stream with nosniff, so a browser downloads
				// it rather than rendering it.
				assertEquals("application/octet-stream", c.getContentType());
				assertEquals("nosniff", c.getHeaderField("X-Content-Type-Options"));
			}
		}
		// Scans this process's open descriptors on Linux to check that no stream on the file stays
		// open after serving.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(file.getCanonicalFile(), fd.getCanonicalFile());
		}
		file.delete();
	}

	@Test
	public void postedFiles() throws Exception {
		// A raw POST body is stored whole, and the response text is its id.
		String id = Http.text(Http.call("POST", "/temp/file", "application/octet-stream", "raw body".getBytes()));
		assertEquals("raw body", Http.text(Http.get("/temp/file?id=" + id)));

		// Only the part with a filename is stored; the note field is skipped.
		String multipart = "--XB\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nignored\r\n"
				+ "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nfile body\r\n--XB--\r\n";
		id = Http.text(Http.call("POST", "/temp/file", "multipart/form-data; boundary=XB", multipart.getBytes(StandardCharsets.UTF_8)));
		// With filename=true this a.txt upload is served as application/x-unknown.
		HttpURLConnection c = Http.get("/temp/file?id=" + id + "&filename=true");
		assertEquals("file body", Http.text(c));
		assertEquals("application/x-unknown", c.getContentType());
	}

	@Test
	public void expiredOrUnknown() throws Exception {
		String id = Kernel.get(TempFileServer.class).getId(new java.io.ByteArrayInputStream("x".getBytes()));
		assertEquals(200, Http.get("/temp/file?id=" + id).getResponseCode());
		File file = File.createTempFile("caller", ".txt");
		URL url = Kernel.get(TempFileServer.class).getURL(file);
		// Waits past the 2 second timeout so both entries have expired.
		Thread.sleep(2500);
		HttpURLConnection c = Http.get("/temp/file?id=" + id);
		assertEquals(404, c.getResponseCode());
		assertEquals("Upload expired or invalid", Http.text(c));
		// the caller's own file outlives its expired entry (a store runs the expiry)
		assertEquals(404, Http.get(url.toString()).getResponseCode());
		// This empty store runs the expiry pass, and the delete after it must succeed, which shows
		// that expiry did not remove the caller's file.
		Kernel.get(TempFileServer.class).getId(new java.io.ByteArrayInputStream(new byte[0]));
		assertTrue(file.delete());
		// An id that was never issued also gives 404, and the jsonErrors flag turns the body into
		// a JSON error object.
		c = Http.get("/temp/file?id=12345&jsonErrors");
		assertEquals(404, c.getResponseCode());
		assertEquals("application/json", c.getContentType());
		assertEquals("{\"errorMessage\": \"Upload expired or invalid\"}", Http.text(c));
	}
}
