/*
 * Keeps installer token values in memory and mirrors each one into logs/install.properties under
 * the install directory, so a value set by one install step can be read by a later step, even from
 * another process.
 */
package org.cyvelio.install;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 *  Permet de conserver les variables globales du processus d'installation.
 */
public class GlobalTokenVariables {

	private Properties tokenVars = new Properties();
	
	private static GlobalTokenVariables singleton;

	private String installPath;
	
	private GlobalTokenVariables(String installPath) {
		this.installPath = installPath;
	}
	
	/**
	 * The install path passed on the first call is kept; later calls get the same instance
	 * whatever path they pass.
	 */
	public synchronized static GlobalTokenVariables getInstance(String installPath) {
		if (singleton == null) {
			singleton = new GlobalTokenVariables(installPath);
		}
		return singleton;
	}
	
	public String getTokenValue(String token) {
		String value = tokenVars.getProperty(token);
		// On a miss the file is reread on every call and its value is not cached; a missing or
		// unreadable file yields null.
		if (value == null) {
			// contenu du fichier, s'il existe
			Properties props = new Properties();
			try {
				InputStream in = new FileInputStream(this.installPath + "/logs/install.properties");
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// fichier absent ou illisible : erreur ignoree
			}
			value = props.getProperty(token);
		}
		return value;
	}
	
	public void setTokenValue(String token, String value) throws IOException {
		tokenVars.setProperty(token, value);
		
		// contenu du fichier, s'il existe
		Properties props = new Properties();
		// The existing file is merged first so tokens stored earlier survive the rewrite.
		try {
			InputStream in = new FileInputStream(this.installPath + "/logs/install.properties");
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// fichier absent ou illisible : erreur ignoree
		}
		props.setProperty(token, value);

		// sauvegarde des donnees
		OutputStream out = new FileOutputStream(this.installPath + "/logs/install.properties");
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}
}
