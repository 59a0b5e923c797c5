package org.cyvelio.install;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 *  Classe de base des processus d'installation.
 */
public abstract class InstallProcess {

	private String installPath;

	/**
	 * Fonction principale du processus.
	 */
	protected abstract void run(String[] args) throws Exception;

	/**
	 * Ecrit un message dans le fichier de logs d'installation.
	 * 
	 * @param msg le message a logger
	 */
	protected void log(String msg) {
		PrintWriter writer;
		try {
			// The log file is opened and closed on each call, so every message is flushed at once.
			writer = new PrintWriter(new OutputStreamWriter(this.getLogOutputStream()));
			writer.println(msg);
			writer.close();
		} catch (IOException e) {
			// If the log file cannot be opened, the message still goes to stderr.
			System.err.println("ERROR : logger not available (" + e + ")");
			System.err.println("Logger message : " + msg);
		}
	}

	/**
	 * Obtient un flux de sortie ouvert sur le fichier de logs d'installation.
	 * 
	 * @return le flux de sortie
	 * @throws FileNotFoundException probleme d'ouverture du fichier
	 */
	protected OutputStream getLogOutputStream() throws FileNotFoundException {
		// Append mode keeps earlier log content. The caller owns the stream and must close it.
		return new FileOutputStream(this.installPath + "/logs/install.log", true);
	}

	/**
	 * Donne la valeur du repertoire d'installation.
	 * 
	 * @return le nom du repertoire d'installation
	 */
	protected String getInstallPath() {
		return this.installPath;
	}
	
	/**
	 * Definit la valeur du repertoire d'installation.
	 * 
	 * @param installPath la nom du repertoire d'installation
	 */
	protected void setInstallPath(String installPath) {
		this.installPath = installPath;
	}
	
	/**
	 * Retourne la chaine vide par defaut si la chaine passee en parametre
	 * est nulle ou vaut "null".
	 * 
	 * @param value parametre de la chaine
	 * @return la chaine vide si le parametre est nul ou vaut "null", et la chaine du parametre sinon.
	 */
	protected String emptyString(String value) {
		// Both null and the literal text "null" become "". For example, new
		// File(emptyString("null")) is new File("").
		return (value == null || value.equals("null")) ? "" : value;
	}
}
