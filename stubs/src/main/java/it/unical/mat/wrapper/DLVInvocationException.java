// Stand-in for the DLVWrapper API's DLVInvocationException: an invocation used the wrong way or interrupted.
package it.unical.mat.wrapper;

/**
 * Thrown when an invocation cannot be run or waited for.
 */
public class DLVInvocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DLVInvocationException(String message) {
		super(message);
	}
}
