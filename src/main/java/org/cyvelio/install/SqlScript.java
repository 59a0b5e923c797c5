package org.cyvelio.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Splits a script file into statements and queues them as a single batch on one Statement.
 */
public class SqlScript {

	public static final char QUERY_ENDS = ';';
	public static final String COMMENTS = "--";

	private File script;
	private Statement stat;
	private String encoding;

	/**
	 * Cree l'objet qui permet d'executer un script.
	 *
	 * @param scriptFileName
	 *            le script a importer
	 * @param encoding
	 *            le jeu de caracteres a appliquer
	 * @param conn
	 *            la connexion sur la base de donnees
	 * @throws SQLException
	 *             si le statement ne peut pas etre cree
	 */
	public SqlScript(String scriptFileName, String encoding, Connection conn)
			throws SQLException {
		this.script = new File(scriptFileName);
		this.stat = conn.createStatement();
		this.encoding = encoding;
	}

	/**
	 * Charge le script en memoire pour etre execute plus tard (methode
	 * execute).
	 *
	 * @throws IOException
	 *             une erreur de lecture est survenue a partir du fichier script
	 * @throws SQLException
	 *             une erreur SQL est survenue lors de l'ajout du script en
	 *             memoire
	 */
	protected void loadScript() throws IOException, SQLException {
		// Lines are joined with a space, and a statement ends with the line holding the ';',
		// including that ';'. For example, "CREATE TABLE t (" then "id INT);" queues "CREATE TABLE
		// t ( id INT);". Text after the last such line is never queued.
		StringBuffer query = new StringBuffer();
		String line;
		boolean queryEnds = false;

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(script), encoding));
		try {
			while ((line = reader.readLine()) != null) {
				// Whole comment lines are dropped and add no space.
				if (isComment(line)) {
					continue;
				}
				// The trailing comment is cut before the ';' check, so a ';' inside a comment does
				// not end a statement.
				line = removeEndComment(line);
				queryEnds = checkStatementEnds(line);
				query.append(line);
				if (queryEnds == true) {
					stat.addBatch(query.toString());
					query.setLength(0);
				} else {
					query.append(' ');
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Indique si une ligne est un commentaire (commence par
	 * <code>"--"</code>).
	 *
	 * @param line
	 *            la ligne a tester
	 * @return false si la ligne est nulle, vide ou ne commence pas par <code>"--"</code>
	 */
	private boolean isComment(String line) {
		// Empty lines are not comments. They add a single space to the current statement.
		if (line == null || line.length() <= 0) {
			return false;
		}

		return line.startsWith(COMMENTS);
	}

	/**
	 * Detecte si un "--" apparait en fin de ligne derriere une requete SQL.
	 * Corrige directement la ligne en enlevant cette fin de chaine de
	 * caracteres
	 *
	 * @param line
	 *            la ligne a tester
	 * @return une ligne sans commentaires en fin de ligne
	 */
	private String removeEndComment(String line) {
		int idx = line.indexOf(COMMENTS);
		if (idx != -1) {
			line = line.substring(0, idx);
		}
		return line;
	}

	/**
	 * Execute les requetes chargees sur la base de donnees cible.
	 *
	 * @throws SQLException
	 *             si une erreur survient lors de l'execution du batch de
	 *             requetes
	 */
	public void execute() throws SQLException {
		// Runs only what loadScript queued, so it must be called after loadScript. The statement
		// is closed afterwards, even when the batch fails.
		try {
			stat.executeBatch();
		} finally {
			stat.close();
		}
	}

	/**
	 * Indique si le texte courant contient un ';' qui termine une query en
	 * statement.
	 *
	 * @param text
	 *            le bout de ligne a analyser
	 * @return false s'il n'y a pas de ';' dans ce bout de ligne
	 */
	private boolean checkStatementEnds(String text) {
		return text.indexOf(QUERY_ENDS) != -1;
	}
}
