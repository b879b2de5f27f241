// Stand-in for the DLVWrapper API's DLVError: what the DLV executable reported on its error stream.
package it.unical.mat.wrapper;

/**
 * An error reported by DLV.
 */
public class DLVError {

	private final String text;

	DLVError(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
