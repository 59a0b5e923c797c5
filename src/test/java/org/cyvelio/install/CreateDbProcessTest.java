/*
 * Runs CreateDbProcess with the positional arguments it takes and with a real database server, all
 * inside one temporary install dir shared by the class. keepDbPort must run first: it runs
 * SetListeningPortProcess to store DB_PORT, then opens one class loader over the two jars in
 * target/lib. The tests use that loader to start the server on a data dir and to query it through
 * the JDBC driver. Each test checks the handler's messages, which script files are left, and that
 * the port is closed after the job. It then starts the server itself to inspect the data and shuts
 * it down in a finally block, so the port is free again.
 */
package org.cyvelio.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the job as the installer does, on the MXJ stand-in and JDBC driver jars that the build
 * puts in target/lib, with the real mariadbd.
 */
public class CreateDbProcessTest {

	/**
	 * A class rule keeps one directory for both tests, so the logs dir and the stored DB_PORT hold
	 * for the whole class, and the data dirs "data" and "failing" sit side by side in it.
	 */
	@ClassRule
	public static TemporaryFolder installDir = new TemporaryFolder();

	/**
	 * These are relative paths, so they resolve against the working directory the tests run in.
	 */
	private static final File MXJ_JAR = new File("target/lib/mysqld-resource.jar");

	private static final File DRIVER_JAR = new File("target/lib/mysql-connector-java.jar");

	/**
	 * The port is kept as a string because it serves as a server option value, in the JDBC URL
	 * and, once parsed, for the socket probe.
	 */
	private static String port;

	/**
	 * Both jars share one loader so that MysqldResource.createUser, which finds the driver with
	 * Class.forName, can see the driver class.
	 */
	private static URLClassLoader dbJars;

	@BeforeClass
	public static void keepDbPort() throws Exception {
		// The logs dir must exist before the port job runs, because that job keeps its values in
		// logs/install.properties.
		new File(installDir.getRoot(), "logs").mkdirs();
		// The installer runs the port job first: it keeps DB_PORT for this one.
		assertTrue(new SetListeningPortProcess().run(new RecordingHandler(), new String[] {
			"Ports|No free port", installDir.getRoot().getPath() }));
		port = GlobalTokenVariables.getInstance(installDir.getRoot().getPath()).getTokenValue("DB_PORT");
		dbJars = new URLClassLoader(new URL[] { MXJ_JAR.toURI().toURL(), DRIVER_JAR.toURI().toURL() });
	}

	/**
	 * The order is fixed: three "title|message" texts for a failed creation, a server that is
	 * already running and the two output lines of a success, then the install dir, jar paths,
	 * driver class, server base dir, data dir, URL with its ${DB_PORT} token, user and password.
	 * The scripts follow in the order they are run.
	 */
	private String[] args(String dataDir, String... scripts) {
		List<String> args = new ArrayList<String>(Arrays.asList("Database|Creation failed", "Database|Already running",
			"Database created|Server stopped", installDir.getRoot().getPath(),
			MXJ_JAR.getPath(), "null", DRIVER_JAR.getPath(),
			"com.mysql.jdbc.Driver", new File(installDir.getRoot(), "mysql").getPath(),
			new File(installDir.getRoot(), dataDir).getPath(), "jdbc:mysql://localhost:${DB_PORT}/", "fast", "secret"));
		args.addAll(Arrays.asList(scripts));
		return args.toArray(new String[0]);
	}

	private String script(String name, String text) throws Exception {
		File file = new File(installDir.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
		return file.getPath();
	}

	/** Starts a server on the data dir through the stand-in, as the job does. */
	private Object startServer(String dataDir) throws Exception {
		// The classes come only from dbJars, so they are reached by reflection.
		Class<?> resource = dbJars.loadClass("com.mysql.management.MysqldResource");
		PrintStream out = new PrintStream(OutputStream.nullOutputStream());
		// Base dir and version are null, and all server output is thrown away.
		Object server = resource.getConstructor(File.class, File.class, String.class, PrintStream.class, PrintStream.class)
			.newInstance(null, new File(installDir.getRoot(), dataDir), null, out, out);
		// The key is read from MysqldResource.PORT. No initialize-user option is passed, so
		// query's login as fast/secret only works if the job created that user.
		resource.getMethod("start", String.class, java.util.Map.class)
			.invoke(server, "test-mysqld", Collections.singletonMap(resource.getField("PORT").get(null), port));
		return server;
	}

	/**
	 * A fresh driver instance is made for each call, and only the first column of each row is kept
	 * as a string.
	 */
	private List<String> query(String sql) throws Exception {
		Driver driver = (Driver) dbJars.loadClass("com.mysql.jdbc.Driver").getDeclaredConstructor().newInstance();
		Properties props = new Properties();
		props.setProperty("user", "fast");
		props.setProperty("password", "secret");
		List<String> rows = new ArrayList<String>();
		try (Connection cnx = driver.connect("jdbc:mysql://localhost:" + port + "/", props);
			ResultSet result = cnx.createStatement().executeQuery(sql)) {
			while (result.next()) {
				rows.add(result.getString(1));
			}
		}
		return rows;
	}

	private boolean serverAccepts() {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void createsTheDatabaseAndStopsTheServer() throws Exception {
		// The scripts carry semicolons inside comments, a statement split over several lines and
		// trailing text with no terminator, and the job is still expected to succeed.
		String first = script("create.sql", "-- creates the database; then a table\n"
			+ "CREATE DATABASE fast_test;\n"
			+ "CREATE TABLE fast_test.item ( -- a comment; with a semicolon\n"
			+ "  id INT,\n"
			+ "  name VARCHAR(20));\n");
		String second = script("fill.sql", "INSERT INTO fast_test.item\n"
			+ "VALUES (1, 'one'); -- end of line\n"
			+ "\n"
			+ "INSERT INTO fast_test.item VALUES (2, 'two');\n"
			+ "text after the last statement");
		RecordingHandler handler = new RecordingHandler();

		assertTrue(handler.errors.toString(), new CreateDbProcess().run(handler, args("data", first, second)));

		assertEquals(Arrays.asList("Database created", "Server stopped"), handler.output);
		// Scripts that ran in full are deleted.
		assertFalse(new File(first).exists() || new File(second).exists());
		assertFalse(serverAccepts());
		Object server = startServer("data");
		try {
			// CONCAT joins each row's id and name, so row (1, 'one') gives "1one".
			assertEquals(Arrays.asList("1one", "2two"), query("SELECT CONCAT(id, name) FROM fast_test.item ORDER BY id"));
		} finally {
			server.getClass().getMethod("shutdown").invoke(server);
		}
	}

	@Test
	public void badStatementAndRunningServerBlockWithTheirMessages() throws Exception {
		String good = script("good.sql", "CREATE DATABASE fast_fail;\n");
		// The bad script fails on its second statement, after table a has been made.
		String bad = script("bad.sql", "CREATE TABLE fast_fail.a (id INT);\nNOT A STATEMENT;\nCREATE TABLE fast_fail.b (id INT);\n");
		String later = script("later.sql", "CREATE TABLE fast_fail.c (id INT);\n");
		RecordingHandler handler = new RecordingHandler();

		assertFalse(new CreateDbProcess().run(handler, args("failing", good, bad, later)));

		assertEquals(Arrays.asList("Database|Creation failed"), handler.errors);
		// Only the script that ran in full is gone. The failing script and the one after it stay,
		// so they can be run again.
		assertFalse(new File(good).exists());
		assertTrue(new File(bad).exists() && new File(later).exists());
		assertFalse(serverAccepts());
		Object server = startServer("failing");
		try {
			// Table c is absent, which shows the job ran no script after the failure.
			assertEquals(Collections.emptyList(), query("SHOW TABLES FROM fast_fail LIKE 'c'"));

			// A server already running on the data dir is left alone.
			handler = new RecordingHandler();
			// The server that this test started still holds the data dir. The job must report it,
			// keep the script and leave the server up.
			assertFalse(new CreateDbProcess().run(handler, args("failing", later)));
			assertEquals(Arrays.asList("Database|Already running"), handler.errors);
			assertTrue(new File(later).exists() && serverAccepts());
		} finally {
			server.getClass().getMethod("shutdown").invoke(server);
		}
	}
}
