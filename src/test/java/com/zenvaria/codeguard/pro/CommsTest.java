/*
 * Robolectric tests of the Wi-Fi sync screen, in which the test itself acts as the workstation
 * over a loopback socket. openComms logs in with a fixed password, stores one PIN and one account,
 * picks a free port and opens the screen, after faking a Wi-Fi connection if asked. logOn walks
 * the line protocol of syn, user and challenge, answering the challenge by encrypting it with the
 * password. The pull, push and error cases all build on logOn. Every read idles the main looper
 * before it blocks on the socket.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Wi-Fi sync with a workstation, which here is a plain socket client on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class CommsTest {
	private static final String PASSWORD = "pass1234";
	private ActivityController<CgCommsActivity> comms;
	private int port;
	/**
	 * Connection for the current session, replaced by every call to connect, along with its reader
	 * and writer.
	 */
	private Socket socket;
	private BufferedReader in;
	private Writer out;

	/**
	 * Closes the client socket and tears the screen down, after which nothing listens on the port,
	 * as the server-lifecycle test shows.
	 */
	@After
	public void leave() throws IOException {
		if (socket != null) {
			socket.close();
		}
		if (comms != null) {
			comms.pause().stop().destroy();
		}
	}

	@Test
	public void workstationPullsAllEntriesAndPushesItsOwn() throws Exception {
		CgCommsActivity screen = openComms(true);

		// These values come from the WifiInfo faked in connectWifi: the quoted network name, the
		// signal, the link speed and the loopback address.
		assertEquals("\"HomeNet\"", text(screen, R.id.ssid_text));
		assertEquals("Signal: 5/5 " + screen.getString(R.string.at_speed) + " 54 Mbps", text(screen, R.id.signal_text));
		assertEquals("127.0.0.1", text(screen, R.id.local_ip_addr_text));
		assertEquals(String.valueOf(port), text(screen, R.id.ip_port_edit));

		assertEquals("200 OK", logOn(PASSWORD));
		send("pull");
		assertEquals("200 OK", line());
		// After the server's 200 OK, the payload lines follow up to a lone dot, and the client
		// acknowledges them.
		List<EntryHolder> pulled = readPayload();
		send("200 OK");
		// Pulled in stored order: the PIN first, then the account.
		assertEquals(List.of("gmail", "bank"), titles(pulled));
		assertEquals("1234", ((PinEntry) pulled.get(0).entry).code.value);
		assertEquals("secret", ((AccountEntry) pulled.get(1).entry).password.value);

		// The workstation sends its own entries: merged in; merge mode 1 also drops the local ones it lacks.
		PinEntry door = new PinEntry();
		door.title.value = "door";
		door.code.value = "4711";
		push(door);
		assertEquals("200 OK", line());
		// The default merge mode only adds, so the local account is still there after door is
		// pushed.
		assertEquals(1, CgApplication.getInstance().database.getAllAccountEntries(CryptoUtil.KeyType.SECONDARY_KEY).size());

		((Spinner) screen.findViewById(R.id.merge_mode_spinner)).setSelection(1);
		PinEntry mail = new PinEntry();
		mail.title.value = "gmail";
		mail.code.value = "9999";
		// Pushes the first PIN with a new code, plus door again: the code is replaced, and bank,
		// which the push lacks, is dropped.
		push(mail, door);
		assertEquals("200 OK", line());

		List<PinEntry> now = CgApplication.getInstance().database.getAllPinEntries(CryptoUtil.KeyType.SECONDARY_KEY);
		// Two PINs remain, with no second door left over from the earlier push.
		assertEquals(2, now.size());
		assertEquals(0, CgApplication.getInstance().database.getAllAccountEntries(CryptoUtil.KeyType.SECONDARY_KEY).size());
		for (PinEntry e : now) {
			assertEquals(e.title.value.equals("gmail") ? "9999" : "4711", e.code.value);
		}
	}

	@Test
	public void protocolErrorsEndTheSessionWithoutSendingOrChangingAnything() throws Exception {
		openComms(true);

		// Each session gets a 400 and ends: a first line other than syn, a user line sent before
		// syn is acknowledged, and an unknown user name.
		assertEquals(List.of("400 Bad Request"), session("hello"));
		assertEquals(List.of("200 OK", "syn", "400 Bad Request"), session("syn", "user cgws1"));
		assertEquals(List.of("200 OK", "syn", "400 Bad Request"), session("syn", "200 OK", "user bob"));

		// An answer made from another password.
		assertEquals("401 Unauthorized", logOn("pass4321"));
		// After the 401 the server closes the connection, so the next read returns null.
		assertNull(line());
		assertEquals("200 OK", logOn(PASSWORD));
		// sync is not a command: the answer mentions it and the session ends.
		send("sync");
		assertTrue(line().contains("sync"));
		assertNull(line());

		// None of these sessions changed the stored entries.
		assertEquals("1234", CgApplication.getInstance().database.getAllPinEntries(CryptoUtil.KeyType.SECONDARY_KEY).get(0).code.value);
		assertEquals(1, CgApplication.getInstance().database.getAllAccountEntries(CryptoUtil.KeyType.SECONDARY_KEY).size());
	}

	@Test
	public void serverStartsWhenWifiConnectsAndStopsWhenTheScreenIsLeft() throws Exception {
		// Without Wi-Fi the screen waits: the address field shows the connecting text and nothing
		// listens on the port.
		CgCommsActivity screen = openComms(false);
		assertEquals(screen.getString(R.string.connecting_to_wifi_network), text(screen, R.id.local_ip_addr_text));
		assertRefused();

		connectWifi();
		// The network-state broadcast lets the screen see the new connection and start listening.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		User.idle();
		assertEquals("127.0.0.1", text(screen, R.id.local_ip_addr_text));
		assertEquals("200 OK", logOn(PASSWORD));

		User.click(screen, R.id.default_port_btn);
		assertEquals("50000", text(screen, R.id.ip_port_edit));
		User.type(screen, R.id.ip_port_edit, "8080");
		comms.pause().stop().destroy();
		comms = null;
		// Leaving the screen ends the open session, so the read returns null.
		assertNull(line());
		// The stored port is 50000 from the default button, not the 8080 that was typed.
		assertEquals(50000, CgAppPreferencesActivity.getWifiCommPort(screen));
		// Nothing listens on the old port any more.
		assertRefused();
	}

	@Test
	public void aPortHeldByAnotherProgramEndsTheServerThread() throws Exception {
		CgCommsActivity screen = openComms(false);
		// This test's own socket holds the port, so the server cannot bind it.
		try (ServerSocket taken = new ServerSocket(port)) {
			connectWifi();
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			// The server thread cannot open the port, so it ends and the screen drops it.
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
			// Polls for up to 5 seconds, idling the looper on each pass, and reads the screen's
			// serverThread field by reflection.
			do {
				User.idle();
			} while (ReflectionHelpers.getField(screen, "serverThread") != null && System.nanoTime() < end);
			// The address is still shown even though the server could not start.
			assertEquals("127.0.0.1", text(screen, R.id.local_ip_addr_text));
			assertNull(ReflectionHelpers.getField(screen, "serverThread"));
		}
	}

	/**
	 * Fails if a connection to the port succeeds within 2 seconds; a refused connection passes.
	 */
	private void assertRefused() throws Exception {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
			fail("server listens on " + port);
		} catch (ConnectException expected) {
			// nothing listens
		}
	}

	/** Sends the lines the server reads and returns what it answers until it ends the session. */
	private List<String> session(String... lines) throws Exception {
		// The first line goes through connect, which retries. The remaining lines are written
		// without waiting, and then every answer is read until the server closes.
		List<String> answers = new ArrayList<>();
		answers.add(connect(lines[0]));
		for (int i = 1; i < lines.length; i++) {
			send(lines[i]);
		}
		for (String l = line(); l != null; l = line()) {
			answers.add(l);
		}
		return answers;
	}

	private static void connectWifi() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setRssi(-50);
		shadowOf(info).setLinkSpeed(54);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setConnectionInfo(info);
	}

	private CgCommsActivity openComms(boolean wifi) throws Exception {
		CgLoginPageActivity page = User.start().get();
		if (wifi) {
			connectWifi();
		}
		CgTabListActivity tabs = User.logIn(page, PASSWORD).get();
		// The entries the pull test expects: PIN code 1234 and account password secret.
		User.store(User.pin("gmail", "1234", ""), User.account("bank", "", "secret", "", ""));
		port = freePort();
		// The server uses this free port instead of the default one.
		CgAppPreferencesActivity.setWifiCommPort(tabs, port);
		shadowOf((android.app.Activity) tabs).clickMenuItem(R.id.item_connect);
		comms = User.open(tabs, CgCommsActivity.class);
		return comms.get();
	}

	/** A port in the range the app keeps (49152-65535) that nothing on this machine holds. */
	private static int freePort() throws IOException {
		// Starts at a random offset below 16000 above 49152, for example 49152 + 9000 = 58152, and
		// walks up until a port binds; the highest possible start is 65151.
		for (int p = 49152 + (int) (Math.random() * 16000); ; p++) {
			// Binding and closing at once only shows that the port is free at this moment; the
			// server binds it later.
			try (ServerSocket probe = new ServerSocket(p)) {
				return p;
			} catch (IOException busy) {
				// next one
			}
		}
	}

	/**
	 * Connects, sends the first line and returns the first answer. Between sessions the server
	 * replaces its listening socket, which resets a connection made in that moment: tried again.
	 */
	private String connect(String first) throws Exception {
		// Keeps trying for up to 10 seconds, sleeping 50 ms after each failed try.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (true) {
			socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
				// A 10-second read timeout turns a silent server into an IOException instead of a
				// test that hangs.
				socket.setSoTimeout(10000);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				send(first);
				String answer = line();
				// A null answer, meaning the server closed without answering, is also retried.
				if (answer != null) {
					return answer;
				}
			} catch (IOException notYet) {
				// Past the deadline, the last error is thrown.
				if (System.nanoTime() > end) {
					throw notYet;
				}
			}
			socket.close();
			Thread.sleep(50);
		}
	}

	/** syn, user and the answer to the challenge made from the password; returns the server's verdict. */
	private String logOn(String password) throws Exception {
		// Each server line is acknowledged with 200 OK before the next step: syn, then user cgws1,
		// answered by user cgp1, then the challenge.
		assertEquals("200 OK", connect("syn"));
		assertEquals("syn", line());
		send("200 OK");
		send("user cgws1");
		assertEquals("200 OK", line());
		assertEquals("user cgp1", line());
		send("200 OK");
		String chal = line();
		assertTrue(chal, chal.startsWith("chal "));
		send("200 OK");
		// The challenge after "chal " is Base64; the answer is the challenge encrypted with the
		// password, then Base64 encoded.
		byte[] challenge = Base64Codec.decode(chal.substring(5));
		send(Base64Codec.encode(CryptoUtil.encrypt(password.getBytes("UTF-8"), challenge)));
		// Returns 200 OK on success, or 401 Unauthorized when the answer was made from another
		// password.
		return line();
	}

	/**
	 * Runs a full push session: log on, send push, then send the entries as XML encrypted with the
	 * password, Base64 encoded and ended by a lone dot line.
	 */
	private void push(BaseEntry... entries) throws Exception {
		assertEquals("200 OK", logOn(PASSWORD));
		send("push");
		assertEquals("200 OK", line());
		List<EntryHolder> list = new ArrayList<>();
		for (BaseEntry e : entries) {
			EntryHolder h = new EntryHolder();
			h.entry = e;
			list.add(h);
		}
		byte[] xml = ItemsXmlWriter.toXml(list).getBytes("UTF-8");
		send(Base64Codec.encode(CryptoUtil.encrypt(PASSWORD.getBytes("UTF-8"), xml)) + "\n.");
	}

	private List<EntryHolder> readPayload() throws Exception {
		StringBuilder b64 = new StringBuilder();
		for (String l = line(); !l.equals("."); l = line()) {
			b64.append(l).append('\n'); // as sent: a line break every 72 bytes
		}
		// The pull payload is decrypted with AES, using the password padded by padKey as the key.
		byte[] key = CryptoUtil.padKey(PASSWORD.getBytes("UTF-8"));
		byte[] xml = CryptoUtil.aesDecrypt(key, Base64Codec.decode(b64.toString()));
		return new ItemsParser().parse(new String(xml, "UTF-8"));
	}

	private static List<String> titles(List<EntryHolder> list) {
		List<String> titles = new ArrayList<>();
		for (EntryHolder h : list) {
			titles.add(h.entry.title.value);
		}
		return titles;
	}

	private void send(String line) throws IOException {
		out.write(line + "\n");
		out.flush();
	}

	private String line() throws IOException {
		// Pending main-looper tasks are run before each blocking read.
		shadowOf(Looper.getMainLooper()).idle();
		String line = in.readLine();
		// null means the server closed the stream; any other line is trimmed.
		return line == null ? null : line.trim();
	}

	private static String text(CgCommsActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
