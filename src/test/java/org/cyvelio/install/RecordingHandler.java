/*
 * Records what a job reports to the installer, for tests to check. Error calls are stored as
 * "title|message" in errors and logged lines in output. Every other call does nothing, except that
 * warnings are accepted and questions answered yes.
 */
package org.cyvelio.install;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler de test : retient ce que le processus dit a l'installateur.
 */
public class RecordingHandler implements AbstractUIProcessHandler {

	public final List<String> errors = new ArrayList<String>();
	public final List<String> output = new ArrayList<String>();

	public void emitErrorAndBlockNext(String title, String message) {
		errors.add(title + "|" + message);
	}

	public void logOutput(String message, boolean stderr) {
		output.add(message);
	}

	public void emitError(String title, String message) {
		errors.add(title + "|" + message);
	}

	public void emitNotification(String message) {}
	public boolean emitWarning(String title, String message) { return true; }
	public int askQuestion(String title, String question, int choices) { return ANSWER_YES; }
	public int askQuestion(String title, String question, int choices, int defaultChoice) { return ANSWER_YES; }
	public void startProcessing(int jobs) {}
	public void startProcess(String name) {}
	public void finishProcess() {}
	public void finishProcessing(boolean unlockPrev, boolean unlockNext) {}
}
