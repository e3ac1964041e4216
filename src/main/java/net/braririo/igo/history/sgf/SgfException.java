package net.braririo.igo.history.sgf;

/**
 * Exception throw in case an SGF cannot be
 * parsed. This exception indicates that the
 * file should NOT be treated as a valid 
 * SGF file by the user, regardless of if
 * the file was truly written in SGF format.
 */
public class SgfException extends Exception {

	/**
	 * Fixed so serialized instances of this exception stay compatible between builds.
	 */
	private static final long serialVersionUID = 3276958197680992320L;

}
