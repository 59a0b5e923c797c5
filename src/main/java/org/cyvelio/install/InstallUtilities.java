package org.cyvelio.install;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class InstallUtilities {

	private InstallUtilities() {
		// Use static methods
	}
	
	/**
	 * Cherche et remplace des chaines identifiees par des
	 * cles dans un fichier. Une cle est composee du terme
	 * <b>${</b>, d'une identifiant, et du termine <b>}</b>.
	 * 
	 * Le fichier est ecrase par sa version mise a jour.
	 * 
	 * @param fileToParse chemin du fichier a analyser
	 * @param tokens ensemble des substitutions
	 * @throws IOException probleme de lecture/ecriture du fichier
	 */
	public static void filterFile(String fileToParse, Properties tokens) 
		throws IOException 
	{
		// The whole file is held in memory before it is overwritten, because the same path is both
		// read and written.
		List<String> allLines = new ArrayList<String>();
		BufferedReader in = new BufferedReader(
			new InputStreamReader(new FileInputStream(fileToParse))
		);
		try {
			String line;
			while ((line = in.readLine()) != null) {
				for (Object tokenObj : tokens.keySet()) {
					String token = (String)tokenObj;
					// Keys are used as regex text and values as replacement text, so they must not
					// contain regex metacharacters, '$' or '\'. Every token is applied to every
					// line.
					line = line.replaceAll("\\$\\{" + token + "\\}", tokens.getProperty(token));
				}
				allLines.add(line);
			}
		} finally {
			in.close();
		}
		PrintWriter writer = new PrintWriter(
			new OutputStreamWriter(new FileOutputStream(fileToParse))
		);
		for (String lineOutput : allLines) {
			// println writes the platform line separator, whatever the original line endings were.
			writer.println(lineOutput);
		}
		writer.close();
	}
	
	/**
	 * Retourne la chaine decrivant une exception, contenant l'ensemble des
	 * niveaux de callstacks.
	 * 
	 * @param e l'exception dont on veut extraire la callstack.
	 * @return la chaine.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace includes the "Caused by" chain.
		e.printStackTrace(pw);
		return sw.toString();
	}
}
