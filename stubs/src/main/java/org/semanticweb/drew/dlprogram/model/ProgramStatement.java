// Stand-in for DReW's ProgramStatement: one statement (fact or rule) of a datalog program.
package org.semanticweb.drew.dlprogram.model;

/**
 * One DLV statement, a fact or a rule, e.g. Order("o1"). or Document(X) :- Order(X).
 */
public class ProgramStatement {

	private final String text;

	public ProgramStatement(String text) {
		this.text = text;
	}

	/**
	 * The statement in DLV syntax, ending with a period.
	 */
	@Override
	public String toString() {
		return text;
	}
}
