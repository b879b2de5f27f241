// Stand-in for the DLVWrapper API's DLVWrapper: the entry point that creates invocations of a DLV executable.
package it.unical.mat.wrapper;

/**
 * Creates the invocations of a DLV executable.
 */
public class DLVWrapper {

	private static final DLVWrapper INSTANCE = new DLVWrapper();

	private DLVWrapper() {}

	public static DLVWrapper getInstance() {
		return INSTANCE;
	}

	/**
	 * The invocation keeps the executable's path; nothing runs until run().
	 */
	public DLVInvocation createInvocation(String dlvPath) {
		return new DLVInvocation(dlvPath);
	}
}
