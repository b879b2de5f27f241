// Stand-in for the DLVWrapper API's Literal: one literal of an answer set, as DLV printed it.
package it.unical.mat.dlv.program;

/**
 * One literal of an answer set, e.g. hasSubConcept("'A'","'B'") or empty_Order.
 */
public class Literal {

	private final String text;

	public Literal(String text) {
		this.text = text;
	}

	/**
	 * The literal exactly as the solver printed it.
	 */
	@Override
	public String toString() {
		return text;
	}
}
