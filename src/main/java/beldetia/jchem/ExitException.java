/*
 * Checked exception carrying an integer exit code, read back through getExitCode.
 */
package beldetia.jchem;

class ExitException extends Exception {

	private static final long serialVersionUID = 1L;
	private int exitCode;

	public ExitException(int exitCode) {
		this.exitCode = exitCode;
	}
	public int getExitCode() {
		return exitCode;
	}

}
