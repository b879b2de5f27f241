// Stand-in for the DLVWrapper API's Predicate: the literals of one predicate in an answer set.
package it.unical.mat.wrapper;

import it.unical.mat.dlv.program.Literal;

import java.util.ArrayList;
import java.util.List;

/**
 * The literals of one predicate in a model, read one after the other.
 */
public class Predicate {

	final String name;
	final List<Literal> literals = new ArrayList<Literal>();
	int next;

	Predicate(String name) {
		this.name = name;
	}

	public boolean hasMoreLiterals() {
		return next < literals.size();
	}

	public Literal nextLiteral() {
		return literals.get(next++);
	}
}
