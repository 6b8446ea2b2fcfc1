package yuku.perekammp3.sv;

import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import yuku.perekammp3.TestSupport;
import yuku.perekammp3.U;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpdServiceTest {
	HttpdService service;
	File dir;

	@Before public void startServer() {
		dir = U.getRecordingDir();
		service = TestSupport.createBoundService(HttpdService.class, HttpdService.createIntent());
		// The status is asserted only after onStartCommand has been called by hand.
		service.onStartCommand(HttpdService.createIntent(), 0, 1);
		assertEquals(HttpdService.HttpdStatus.RUNNING, service.getStatus());
	}

	@After public void stopServer() {
		service.onDestroy();
	}

	@Test public void pageListsKnownRecordingsNewestFirstWithSizesAndLinks() throws Exception {
		assertTrue(text(get("/")).contains("No recordings yet."));

		// Modification times one minute apart fix the expected order; the .txt file must not be
		// listed at all.
		write("older talk.wav", new byte[2048], 1_600_000_000_000L);
		write("newer.mp3", new byte[3], 1_600_000_060_000L);
		write("notes.txt", new byte[5], 1_600_000_120_000L);

		final HttpURLConnection c = get("/");
		assertEquals(200, c.getResponseCode());
		assertEquals("text/html", c.getContentType());
		final String page = text(c);
		assertTrue(page, page.contains("<title>Recordings on " + Build.MANUFACTURER + " " + Build.MODEL + "</title>"));
		assertTrue(page, page.contains("<h2>Recordings</h2>"));
		assertTrue(page, page.contains("Served by <a href='https://play.google.com/store/apps/details?id=com.hiqrecorder.free'>Voice Recorder</a>"));
		final int newer = page.indexOf("<a href='newer.mp3'>newer ");
		final int older = page.indexOf("<a href='older%20talk.wav'>older talk ");
		assertTrue(page, newer > 0 && older > newer);
		// A 3-byte file is listed as 0 KB and a 2048-byte file as 2 KB, each after its own link.
		assertTrue(page, page.indexOf("<span class='filesize'>0 KB mp3</span>") > newer);
		assertTrue(page, page.indexOf("<span class='filesize'>2 KB wav</span>") > older);
		assertFalse(page, page.contains("notes") || page.contains("No recordings yet."));
	}

	@Test public void fileIsServedAsAnAttachmentWithItsType() throws Exception {
		final byte[] bytes = "RIFF-recorded".getBytes(StandardCharsets.US_ASCII);
		write("older talk.wav", bytes, 1_600_000_000_000L);

		final HttpURLConnection c = get("/older%20talk.wav");
		assertEquals(200, c.getResponseCode());
		assertEquals("audio/wav", c.getContentType());
		// The space is percent-encoded both in the request path and in the filename* value.
		assertEquals("attachment; filename*=UTF-8''older%20talk.wav", c.getHeaderField("Content-Disposition"));
		assertArrayEquals(bytes, body(c));
	}

	@Test public void namesNotInTheFolderAreNotFound() throws Exception {
		// Creates a file in the parent of the recording folder, just outside it.
		write("../secret.mp3", new byte[]{1, 2, 3}, 1_600_000_000_000L);

		final HttpURLConnection missing = get("/missing.mp3");
		assertEquals(404, missing.getResponseCode());
		assertTrue(new String(missing.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).endsWith("missing.mp3 not found"));
		// An encoded dot-dot segment must not reach the file above the folder; the reply ends with
		// not found.
		assertTrue(text(get("/%2E%2E/secret.mp3")).endsWith("secret.mp3 not found"));
	}

	@Test public void faviconIsTheLauncherIcon() throws Exception {
		final HttpURLConnection c = get("/favicon.ico");
		assertEquals("image/png", c.getContentType());
		// Only the first 8 bytes, the PNG signature, are compared.
		assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(body(c), 8));
	}

	@Test public void ipAddressesAreTheHostsNonLoopbackIpv4Addresses() throws Exception {
		final Set<String> expected = new HashSet<>();
		// The expected set is built from the JVM's own interfaces, and comparing sets ignores
		// order and duplicates.
		for (NetworkInterface ni : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : java.util.Collections.list(ni.getInetAddresses())) {
				if (a instanceof Inet4Address && !a.isLoopbackAddress()) expected.add(a.getHostAddress());
			}
		}
		assertEquals(expected, new HashSet<>(service.getIpAddresses()));
	}

	void write(String name, byte[] bytes, long mtime) throws IOException {
		final File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		// Fails if the modification time can't be set, because the listing order depends on it.
		assertTrue(f.setLastModified(mtime));
	}

	static HttpURLConnection get(String path) throws IOException {
		// NO_PROXY keeps the request local; Connection close and 5 s timeouts keep a stuck server
		// from hanging the test.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:7112" + path).openConnection(Proxy.NO_PROXY);
		c.setRequestProperty("Connection", "close");
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return c;
	}

	static byte[] body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	static String text(HttpURLConnection c) throws IOException {
		return new String(body(c), StandardCharsets.UTF_8);
	}
}
