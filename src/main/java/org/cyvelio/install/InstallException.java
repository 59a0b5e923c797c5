package org.cyvelio.install;

/**
 * Erreur d'un processus d'installation, portant un code qui permet
 * a l'appelant de choisir le message a afficher.
 */
public class InstallException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	/**
	 * Cree l'exception.
	 * 
	 * @param code le code de l'erreur
	 * @param message le message de l'erreur
	 */
	public InstallException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * Donne le code de l'erreur.
	 * 
	 * @return le code de l'erreur
	 */
	public int getCode() {
		return this.code;
	}
}
