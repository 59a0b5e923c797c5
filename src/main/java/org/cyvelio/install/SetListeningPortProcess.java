package org.cyvelio.install;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

public class SetListeningPortProcess extends InstallProcess {

	private static final int PORT_MIN = 12000;
	
	/**
	 * The upper bound is exclusive, so the scan covers 12000 to 12999.
	 */
	private static final int PORT_MAX = 13000;

	/**
	 * Indique si un port donne est libre.
	 * 
	 * @param port le numero du port a tester
	 * @return true si le port est libre, false sinon
	 */
	private boolean isFreePort(int port) {
		try {
			ServerSocket serverSocket = new ServerSocket(port);
			serverSocket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Cherche le premier port libre dans un range donne.
	 * 
	 * @param portMin port minimum du range a tester (borne incluse)
	 * @return le numero du premier port libre du range
	 * @throws IOException si aucun port libre n'est trouve
	 */
	private int getNextFreePort(int portMin) throws IOException {
		// portMin is inclusive and PORT_MAX exclusive.
		for (int i=portMin; i<PORT_MAX; i++) {
			if (isFreePort(i)) {
				return i;
			}
		}
		throw new IOException("free port not found !");
	}
	
	@Override
	public void run(String[] args) throws Exception {
		// trouve les prochains ports libres dans un range donne 
		log("Scanning port [" + PORT_MIN + " - " + PORT_MAX + "]...");
		// The three ports are distinct and strictly increasing, because each search starts after
		// the previous result. With all ports free they are 12000, 12001 and 12002.
		int tomcatHttpPort = getNextFreePort(PORT_MIN);
		log("tomcatHttpPort="+tomcatHttpPort);
		int tomcatShutdownPort = getNextFreePort(tomcatHttpPort+1);
		log("tomcatShutdownPort="+tomcatShutdownPort);
		int mysqlPort = getNextFreePort(tomcatShutdownPort+1);
		log("mysqlPort="+mysqlPort);

		Properties tokens = new Properties();
		tokens.setProperty("TOMCAT_HTTP_PORT", String.valueOf(tomcatHttpPort));
		tokens.setProperty("TOMCAT_SHUTDOWN_PORT", String.valueOf(tomcatShutdownPort));
		tokens.setProperty("DB_PORT", String.valueOf(mysqlPort));
		
		// conserve le port de MySQL dans les variables globales de l'installation
		GlobalTokenVariables.getInstance(this.getInstallPath()).setTokenValue("DB_PORT", String.valueOf(mysqlPort));

		// args[0] is the "title|text" error message and args[1] the install path. Every argument
		// from 2 on is a file whose ${...} tokens are replaced in place.
		for (int i=2; i<args.length; i++) {
			InstallUtilities.filterFile(args[i], tokens);
		}
	}

	/**
	 * Execute le programme en ayant connaissance de l'installateur.
	 */
	public boolean run(AbstractUIProcessHandler handler, String[] args) {
		// Set before run, because log and the global variables depend on the install path.
		setInstallPath(args[1]);
		String[] errorMsg =	args[0].split("\\|");
		try {
			run(args);
			return true;
		} catch (Exception e) {
			handler.emitErrorAndBlockNext(errorMsg[0], errorMsg[1]);
			handler.logOutput(InstallUtilities.getStackTrace(e), false);
			log("Exception : " + InstallUtilities.getStackTrace(e));
			return false;
		}
	}
}
