/*
 * Stand-in for Connector/MXJ's com.mysql.management.MysqldResource. It unpacks no bundled MySQL:
 * it runs Debian's MariaDB server (mariadbd and mariadb-install-db, package mariadb-server) on the
 * data dir it is given. It holds only what CreateDbProcess calls.
 */
package com.mysql.management;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class MysqldResource {

	public static final String PORT = "port";
	public static final String INITIALIZE_USER = "initialize-user";
	public static final String INITIALIZE_USER_NAME = "initialize-user.user";
	public static final String INITIALIZE_PASSWORD = "initialize-password";

	/**
	 * Debian installs the server in /usr/sbin, which a user's PATH often lacks.
	 */
	private static final String MARIADBD = new File("/usr/sbin/mariadbd").exists() ? "/usr/sbin/mariadbd" : "mariadbd";

	private final File dataDir;
	private final PrintStream out;

	/**
	 * baseDir and version name the server that MXJ unpacks: the installed MariaDB serves instead.
	 * The server's errors go to out with the rest of its output.
	 */
	public MysqldResource(File baseDir, File dataDir, String version, PrintStream out, PrintStream err) {
		this.dataDir = dataDir.getAbsoluteFile();
		this.out = out;
	}

	/**
	 * Starts the server and returns once it accepts connections on the port, or once it has exited.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void start(String threadName, Map options) throws Exception {
		Map<String, String> serverOptions = new HashMap<String, String>(options);
		String user = System.getProperty("user.name");
		if (!new File(dataDir, "mysql").isDirectory()) {
			dataDir.mkdirs();
			Process init = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + dataDir,
				"--user=" + user, "--auth-root-authentication-method=normal").redirectErrorStream(true).start();
			copy(init.getInputStream());
			if (init.waitFor() != 0) {
				throw new IOException("mariadb-install-db failed on " + dataDir);
			}
		}
		String port = serverOptions.remove(PORT);
		boolean initializeUser = "true".equals(serverOptions.remove(INITIALIZE_USER));
		String userName = serverOptions.remove(INITIALIZE_USER_NAME);
		String password = serverOptions.remove(INITIALIZE_PASSWORD);

		List<String> command = new ArrayList<String>(Arrays.asList(MARIADBD, "--no-defaults",
			"--datadir=" + dataDir, "--port=" + port, "--socket=" + new File(dataDir, "mysqld.sock"),
			"--pid-file=" + pidFile(), "--user=" + user));
		for (Map.Entry<String, String> option : serverOptions.entrySet()) {
			// The older servers' name of character-set-server, which MariaDB refuses.
			String key = option.getKey().equals("default-character-set") ? "character-set-server" : option.getKey();
			command.add("--" + key + "=" + option.getValue());
		}
		final Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
		new Thread(() -> copy(server.getInputStream()), threadName).start();
		while (server.isAlive() && !accepts(Integer.parseInt(port))) {
			Thread.sleep(200);
		}
		if (server.isAlive() && initializeUser) {
			createUser(port, userName, password);
		}
	}

	/**
	 * True while a server of this data dir is alive, also one that another instance started.
	 */
	public boolean isRunning() {
		return serverProcess().map(ProcessHandle::isAlive).orElse(false);
	}

	/**
	 * Stops the server of this data dir and waits until it has exited.
	 */
	public synchronized void shutdown() {
		serverProcess().ifPresent(server -> {
			server.destroy();
			server.onExit().join();
		});
	}

	/**
	 * Creates the user with all privileges, as root through the JDBC driver that shares this
	 * class loader. The user is made for localhost too: the anonymous ''@'localhost' account that
	 * mariadb-install-db leaves would shadow a user made only for '%'.
	 */
	private void createUser(String port, String userName, String password) throws Exception {
		Driver driver = (Driver) Class.forName("com.mysql.jdbc.Driver").getDeclaredConstructor().newInstance();
		Properties props = new Properties();
		props.setProperty("user", "root");
		props.setProperty("password", "");
		try (Connection cnx = driver.connect("jdbc:mysql://localhost:" + port + "/", props);
			PreparedStatement grant = cnx.prepareStatement("GRANT ALL PRIVILEGES ON *.* TO ?@? IDENTIFIED BY ?")) {
			for (String host : new String[] {"localhost", "%"}) {
				grant.setString(1, userName);
				grant.setString(2, host);
				grant.setString(3, password);
				grant.executeUpdate();
			}
		}
	}

	private File pidFile() {
		return new File(dataDir, "mysqld.pid");
	}

	private Optional<ProcessHandle> serverProcess() {
		try {
			return ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pidFile().toPath())).trim()));
		} catch (IOException | NumberFormatException e) {
			return Optional.empty();
		}
	}

	private static boolean accepts(int port) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void copy(InputStream in) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			String line;
			while ((line = reader.readLine()) != null) {
				out.println(line);
			}
		} catch (IOException e) {
			e.printStackTrace(out);
		}
	}
}
