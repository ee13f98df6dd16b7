/*
 * Runs the access control server as a separate JVM, started once for the class on a free port with
 * a temporary cache folder and a config of short retry, hibernation, cleaner and expiry values.
 * Each test acts as a client, sending one serialized AccessRequest per socket and reading back an
 * AccessResponse, or starting further processes with -db or -stop.
 */
package com.ZenmeZa.accesscontrol.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ZenmeZa.accesscontrol.event.AccessRequest;
import com.ZenmeZa.accesscontrol.event.AccessResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the access control server as its users do (a separate java process started with -start). */
public class AccessControlServerTest {

	/**
	 * Name of an instance folder made in the cache, with a file in it, before the server starts,
	 * so the cleaner test can watch it disappear.
	 */
	private static final String ORPHAN = "0a1b2c3d-0000-4000-8000-00000000abcd";
	private static File dir;
	private static File cache;
	private static File config;
	private static int port;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("acserver").toFile();
		cache = new File(dir, "cache");
		new File(cache, ORPHAN).mkdirs();
		new File(new File(cache, ORPHAN), "theForm.orig").createNewFile();
		// The config needs the port, and the tests must not run before the new process listens,
		// hence this order.
		port = freePort();
		config = writeConfig(port);
		server = start(port, "-start");
		waitForPort(port);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Test
	public void createThenGetAnswersTrueOnlyForTheSameUser() throws Exception {
		send(AccessRequest.CREATE_AUTH, "1f000000-1111-4111-8111-111111111111", "alice");
		send(AccessRequest.RELEASE_AUTH, "1f000000-1111-4111-8111-111111111111", null);
		assertFalse(send(AccessRequest.GET_AUTH, "1f000000-1111-4111-8111-111111111111", "bob"));
		assertTrue(send(AccessRequest.GET_AUTH, "1f000000-1111-4111-8111-111111111111", "alice"));
	}

	@Test
	public void getWhileLockedFailsUntilReleased() throws Exception {
		String guid = "2e000000-2222-4222-8222-222222222222";
		send(AccessRequest.CREATE_AUTH, guid, "carol");
		long start = System.currentTimeMillis();
		// The record is still locked since CREATE_AUTH, so GET_AUTH retries and gives up; with
		// retriesOnMutex=2 and hibernationTime=100 that takes at least 2 × 100 = 200 ms.
		assertFalse(send(AccessRequest.GET_AUTH, guid, "carol"));
		assertTrue(System.currentTimeMillis() - start >= 2 * 100);
		send(AccessRequest.RELEASE_AUTH, guid, null);
		assertTrue(send(AccessRequest.GET_AUTH, guid, "carol"));
	}

	@Test
	public void dbListsTheRecords() throws Exception {
		send(AccessRequest.CREATE_AUTH, "3d000000-3333-4333-8333-333333333333", "dave");
		start(port, "-db").waitFor(10, TimeUnit.SECONDS);
		File output = new File(dir, "output.txt");
		// The -db process writes output.txt into its working folder, dir; this polls for up to 50
		// × 100 ms = 5 s, then waits 200 ms more, since the file can exist before its writing
		// ends.
		for (int i = 0; i < 50 && !output.exists(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		String text = new String(Files.readAllBytes(output.toPath()));
		assertTrue(text, text.indexOf("guid: 3d000000-3333-4333-8333-333333333333") >= 0);
		assertTrue(text, text.indexOf("userInfo: dave") >= 0);
	}

	@Test
	public void cleanerRemovesAnExpiredUnlockedInstanceFolder() throws Exception {
		File orphan = new File(cache, ORPHAN);
		// Polls once a second for up to 90 s; the cache folder itself must survive the cleaning.
		for (int i = 0; i < 90 && orphan.exists(); i++) {
			Thread.sleep(1000);
		}
		assertFalse(orphan.exists());
		assertTrue(cache.exists());
	}

	@Test
	public void stopEndsTheServer() throws Exception {
		// A second server on its own port is the one stopped, so the shared one stays up for the
		// other tests; the IOException on connecting is the passing case.
		int other = freePort();
		Process p = start(other, "-start");
		waitForPort(other);
		start(other, "-stop").waitFor(10, TimeUnit.SECONDS);
		p.waitFor(10, TimeUnit.SECONDS);
		try {
			new Socket("localhost", other).close();
			fail("the server still listens on " + other);
		} catch (java.io.IOException e) {
		}
	}

	private static boolean send(int type, String guid, String userInfo) throws Exception {
		Socket s = new Socket("localhost", port);
		try {
			// The output stream is made first because the ObjectInputStream constructor blocks
			// until the peer's stream header arrives.
			ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
			ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
			AccessRequest request = new AccessRequest(type);
			request.setParam("guid", guid);
			// With no user info only the guid is sent, as the RELEASE_AUTH calls do.
			if (userInfo != null) {
				request.setParam("userInfo", userInfo);
				request.setParam("hostName", "localhost");
			}
			oos.writeObject(request);
			return ((AccessResponse) ois.readObject()).isSuccess();
		} finally {
			s.close();
		}
	}

	private static File writeConfig(int port) throws Exception {
		File f = new File(dir, "accesscontrol-" + port + ".properties");
		FileWriter w = new FileWriter(f);
		w.write("port=" + port + "\nretriesOnMutex=2\nhibernationTime=100\ndebug=off\n"
				+ "fileCacheLocation=" + cache.getAbsolutePath() + "\ncleanerInterval=1\ncacheExpiry=1\n");
		w.close();
		return f;
	}

	private static Process start(int port, String arg) throws Exception {
		// The shared port reuses the class config; any other port gets its own file.
		File conf = port == AccessControlServerTest.port ? config : writeConfig(port);
		ProcessBuilder pb = new ProcessBuilder(new String[] {
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Daccesscontrol.config.file=" + conf.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"),
				AccessControlServer.class.getName(), arg });
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "server-" + port + arg + ".log"));
		return pb.start();
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("localhost"));
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	private static void waitForPort(int port) throws Exception {
		// Up to 100 tries 100 ms apart, about 10 s, before giving up.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server did not start on " + port);
	}
}
