// Stand-in for the DLVWrapper API's ModelHandler: receives the answer sets of an invocation.
package it.unical.mat.wrapper;

/**
 * Called once for every answer set DLV prints.
 */
public interface ModelHandler {

	void handleResult(DLVInvocation invocation, ModelResult modelResult);
}
