/*
 * Runs SetListeningPortProcess on files in one temporary install dir, with the arguments in order:
 * an error text, the install dir, then the files to fill. The first test holds the lowest free
 * port from 12000 open during the run. It then checks that both files got the same three distinct
 * ports from the range and that DB_PORT was added to logs/install.properties. The second test
 * checks the blocking error for a file that does not exist.
 */
package org.cyvelio.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetListeningPortProcessTest {

	@ClassRule
	public static TemporaryFolder installDir = new TemporaryFolder();

	@BeforeClass
	public static void createLogs() {
		new File(installDir.getRoot(), "logs").mkdirs();
	}

	/**
	 * The tokens are written as properties, so a filled file loads back with Properties.
	 */
	private static final String TOKENS = "http=${TOMCAT_HTTP_PORT}\nshutdown=${TOMCAT_SHUTDOWN_PORT}\ndb=${DB_PORT}\n";

	private File writeFile(String name, String text) throws Exception {
		File file = new File(installDir.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
		return file;
	}

	private static Properties load(File file) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	@Test
	public void writesThreeFreePortsIntoEachFileAndKeepsDbPort() throws Exception {
		// An earlier entry checks that the job adds DB_PORT without dropping what was already
		// there.
		writeFile("logs/install.properties", "EARLIER=kept\n");
		File first = writeFile("server.xml", TOKENS);
		File second = writeFile("db.properties", TOKENS);
		RecordingHandler handler = new RecordingHandler();

		// The lowest free port of the range is held open: the job must skip it.
		int held = 12000;
		// The search starts at 12000 and moves up to the first port that can be bound. For
		// example, if 12000 is taken, held becomes 12001.
		while (!isFree(held)) {
			held++;
		}
		boolean result;
		try (ServerSocket busy = new ServerSocket(held)) {
			result = new SetListeningPortProcess().run(handler, new String[] {
				"Ports|No free port", installDir.getRoot().getPath(), first.getPath(), second.getPath() });
		}

		assertTrue(handler.errors.toString(), result);
		Properties ports = load(first);
		// Both files must get the same values.
		assertEquals(ports, load(second));
		HashSet<String> distinct = new HashSet<String>(Arrays.asList(
			ports.getProperty("http"), ports.getProperty("shutdown"), ports.getProperty("db")));
		assertEquals(3, distinct.size());
		for (String port : distinct) {
			int value = Integer.parseInt(port);
			// Each port must be above the held one and below 13000.
			assertTrue(port, value > held && value < 13000);
		}
		Properties kept = load(new File(installDir.getRoot(), "logs/install.properties"));
		assertEquals(ports.getProperty("db"), kept.getProperty("DB_PORT"));
		assertEquals("kept", kept.getProperty("EARLIER"));
	}

	@Test
	public void missingFileBlocksWithTheGivenMessage() throws Exception {
		RecordingHandler handler = new RecordingHandler();

		boolean result = new SetListeningPortProcess().run(handler, new String[] {
			"Ports|No free port", installDir.getRoot().getPath(), new File(installDir.getRoot(), "missing.xml").getPath() });

		assertFalse(result);
		// The error is exactly the text passed as the first argument, recorded once.
		assertEquals(Arrays.asList("Ports|No free port"), handler.errors);
	}

	/**
	 * A port counts as free if it can be bound, and the socket is closed again right away.
	 */
	private static boolean isFree(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
