package org.cyvelio.install;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Classe du processus d'installation qui permet de creer la base de donnees.
 */
public class CreateDbProcess extends InstallProcess {

	/**
	 * Holds the MysqldResource instance while the server started here is running, and null once
	 * stopMySQL has run. It is typed Object because that class is reachable only through
	 * dbClassLoader.
	 */
	Object mysqldResource;
	
	/**
	 * Built by loadJars. It must be set before startMySQL or getConnection is called.
	 */
	URLClassLoader dbClassLoader;

	/**
	 * The log stream that startMySQL hands to mysqldResource, closed by stopMySQL.
	 */
	PrintStream mysqlLog;

	/**
	 * run(handler, args) maps this code to the second message set (args[1]). Every other failure
	 * uses args[0].
	 */
	private final static int MYSQL_EXCEPTION_IS_ALREADY_RUNNING = 1;
	
	private final static int MYSQL_EXCEPTION_NOT_RUNNING = 2;
	
	/**
	 * Starts the embedded server on the given port and creates the given user. It throws
	 * InstallException if a server is already running before the start, or is not running after
	 * it.
	 */
	private void startMySQL(File baseDir, File dataDir, String port, String userName, String password) throws Exception {
		PrintStream out = new PrintStream(getLogOutputStream());
		mysqlLog = out;

		// Cet appel est equivalent au cacul suivant :
		// 	mysqldResource = new MysqldResource(baseDir, dataDir, null, out, out);
		// sauf qu'il est execute via une reflection pour que cette classe
		// puisse continuer s'executer si le jar de support ne figure pas
		// dans le CLASSPATH.
		Class<?> mysqldResourceClass = dbClassLoader.loadClass("com.mysql.management.MysqldResource");
		// The parameter types must match the constructor exactly, or getConstructor throws
		// NoSuchMethodException.
		Constructor<?> cons = mysqldResourceClass.getConstructor(File.class, File.class, String.class, PrintStream.class, PrintStream.class);
		
		// On procede de meme pour les constantes
		String PORT = (String) mysqldResourceClass.getField("PORT").get(null);
		String INITIALIZE_USER = (String) mysqldResourceClass.getField("INITIALIZE_USER").get(null);
		String INITIALIZE_USER_NAME = (String) mysqldResourceClass.getField("INITIALIZE_USER_NAME").get(null);
		String INITIALIZE_PASSWORD = (String) mysqldResourceClass.getField("INITIALIZE_PASSWORD").get(null);
		
		// The instance is built before the isRunning check because isRunning is an instance
		// method.
		mysqldResource = cons.newInstance(baseDir, dataDir, null, out, out);
		
		Map<String, String> database_options = new HashMap<String, String>();
		database_options.put(PORT, port);
		database_options.put(INITIALIZE_USER, "true");
		database_options.put(INITIALIZE_USER_NAME, userName);
		database_options.put(INITIALIZE_PASSWORD, password);
		database_options.put("default-character-set", "utf8");
		database_options.put("innodb_buffer_pool_size", "192M");

		Method isRunningMethod = mysqldResourceClass.getMethod("isRunning");
		// This check comes before start, so a running server is reported with its own code instead
		// of being started again.
		if ((Boolean) isRunningMethod.invoke(mysqldResource)) {
			out.close();
			throw new InstallException(MYSQL_EXCEPTION_IS_ALREADY_RUNNING, "MySQL is already running.");
		}

		Method startMethod = mysqldResourceClass.getMethod("start", String.class, Map.class);
		startMethod.invoke(mysqldResource, "fast-installer-mysqld-thread", database_options);

		if (!(Boolean) isRunningMethod.invoke(mysqldResource)) {
			throw new InstallException(MYSQL_EXCEPTION_NOT_RUNNING, "MySQL did not start.");
		}
	}

	/**
	 * Synchronized, and does nothing when no server is held. The field is cleared, so a second
	 * call is a no-op.
	 */
	public synchronized void stopMySQL() throws Exception {
		// Cet appel est equivalent au cacul suivant :
		// 	mysqldResource.shutdown();
		if (mysqldResource != null) {
			Method shutdownMethod = mysqldResource.getClass().getMethod("shutdown");
			shutdownMethod.invoke(mysqldResource);
			mysqldResource = null;
			mysqlLog.close();
		}
	}

	private void loadJars(String mySqlApiJarPath, String mySqlDbFilesJarPath, String jdbcDriverJarPath) throws Exception {
		// Charge les classes necessaires a la gestion de MySQL.
		URL[] jars = new URL[3];
		jars[0] = new File(mySqlApiJarPath).toURI().toURL();
		jars[1] = new File(mySqlDbFilesJarPath).toURI().toURL();
		jars[2] = new File(jdbcDriverJarPath).toURI().toURL();
		// With the system class loader as parent, classes it can already see are used before the
		// three jars.
		dbClassLoader = new URLClassLoader(jars, ClassLoader.getSystemClassLoader());
	}
	
	/**
	 * Returns null instead of throwing when all five attempts fail. The driver comes from
	 * dbClassLoader and is called directly, so it need not be registered with DriverManager.
	 */
	private Connection getConnection(String jdbcDriverClassName, String jdbcUrl, String jdbcUser, String jdbcPassword) throws Exception {
		// Charge le driver JDBC
		Class<?> driverClass = dbClassLoader.loadClass(jdbcDriverClassName);
		Driver dbDriver = (Driver) driverClass.newInstance();
	
		// Passe les parametres de connexion
		Properties props = new Properties();
		props.setProperty("user", jdbcUser);
		props.setProperty("password", jdbcPassword);
		
		// Connexion a la base de donnees via le driver JDBC
		// (il peut etre necessaire de retenter la commande car
		// le serveur n'est pas encore pret)
		int retryTime = 0;
		Connection cnx = null;
		while (cnx == null && retryTime < 5) {
			if (retryTime > 0) {
				// There is no wait before the first try. The waits before tries 2 to 5 are 2, 3, 4
				// and 5 seconds, 14 s in all.
				Thread.sleep(1000 * (retryTime + 1));
			}
			retryTime++;
			log("Connecting to database server (try #"+ retryTime +")");
			try {
				cnx = dbDriver.connect(jdbcUrl, props);
			} catch (SQLException e) {
				e.printStackTrace();
				log("Failed to connect to database server (jdbcUrl=" + jdbcUrl + ")");
				log("Exception : " + InstallUtilities.getStackTrace(e));
			}
		}
		if (cnx != null) {
			log("Connected.");
		} else {
			log("ERROR : failed to connect to database server.");
		}
		return cnx;
	}
	
	@Override
	protected void run(String[] args) throws Exception {
		// Prepare les parametres pour appeler MySQL
		int index = 4;
		String mySqlApiJarPath = emptyString(args[index++]);
		String mySqlDbFilesJarPath = emptyString(args[index++]);
		String jdbcDriverJarPath = emptyString(args[index++]);
		String jdbcDriverClassName = emptyString(args[index++]);
		File baseDir = new File(emptyString(args[index++]));
		File dataDir = new File(emptyString(args[index++]));
		String jdbcUrl = emptyString(args[index++]);
		String jdbcUser = emptyString(args[index++]);
		String jdbcPassword = emptyString(args[index++]);
		
		// Le port d'ecoute est recupere depuis les variables globales
		// de l'installation.
		String port = GlobalTokenVariables.getInstance(getInstallPath()).getTokenValue("DB_PORT");
		// DB_PORT must be in memory or in install.properties. A null port makes replaceAll throw.
		jdbcUrl = jdbcUrl.replaceAll("\\$\\{DB_PORT\\}", port);
		
		loadJars(mySqlApiJarPath, mySqlDbFilesJarPath, jdbcDriverJarPath);
		
		// Demarre MySQL
		boolean hasError;
		try {
			startMySQL(baseDir, dataDir, port, jdbcUser, jdbcPassword);
			hasError = false;
		} catch (InstallException e) {
			log(e.getMessage());
			// Rethrown without stopping, so the caller can choose the message set from the code.
			throw e; 
		}
		// Recoit une connexion au serveur MySQL
		try (Connection cnx = getConnection(jdbcDriverClassName, jdbcUrl, jdbcUser, jdbcPassword)) {
			if (cnx != null) {
				// Cree la base de donnees
				log("Create database...");
				// Scripts run in argument order. Each file is deleted only after it executes. A
				// failing script ends the loop, keeps its file and skips the later ones.
				for (int i=index; i<args.length; i++) {
					log("Execute script : " + args[i]);
					SqlScript sqlScript = new SqlScript(args[i], "ISO-8859-1", cnx);
					sqlScript.loadScript();
					sqlScript.execute();
					if (!new File(args[i]).delete()) {
						log("Warning : unable to delete file " + args[i]);
					}
				}
				log("Database created !");
				hasError = false;
			}
			else {
				System.err.println("Unable to create FAST database.");
				hasError = true;
			}
		}
		catch (Exception e) {
			// Every failure is turned into hasError, so the server is always stopped before the
			// error is reported.
			log("Exception : " + InstallUtilities.getStackTrace(e));
			System.err.println("An error has occured during creation of FAST database.");
			hasError = true;
		}
		
		// Arrete MySQL, que la creation ait reussi ou non.
		stopMySQL();
		
		if (hasError) {
			// A plain Exception, so run(handler, args) shows the first message set.
			throw new Exception("Error during creation of FAST database.");
		}
	}

	/**
	 * args[0] and args[1] are "title|text" error messages and need at least two parts. args[2] is
	 * a '|'-separated list of success lines. args[3] is the install path, set first because log
	 * depends on it.
	 */
	public boolean run(AbstractUIProcessHandler handler, String[] args) {
		setInstallPath(args[3]);
		String[] errorMsg1 = args[0].split("\\|");
		String[] errorMsg2 = args[1].split("\\|");
		String[] infoOk = args[2].split("\\|");
		try {
			run(args);
			
			for (String phrase : infoOk) {
				handler.logOutput(phrase, false);
			}
			
			return true;
		} catch (InstallException e) {
			if (e.getCode() == MYSQL_EXCEPTION_IS_ALREADY_RUNNING) {
				handler.emitErrorAndBlockNext(errorMsg2[0], errorMsg2[1]);
				handler.logOutput(errorMsg2[1], false);
			}
			else {
				handler.emitErrorAndBlockNext(errorMsg1[0], errorMsg1[1]);
				handler.logOutput(errorMsg1[1], false);
			}
			log("Exception : " + InstallUtilities.getStackTrace(e));
			return false;
		} catch (Exception e) {
			handler.emitErrorAndBlockNext(errorMsg1[0], errorMsg1[1]);
			handler.logOutput(InstallUtilities.getStackTrace(e), false);
			log("Exception : " + InstallUtilities.getStackTrace(e));
			return false;
		}
	}

}
