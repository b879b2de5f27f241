// Stand-in for the DLVWrapper API's Model: one answer set, its literals grouped by predicate.
package it.unical.mat.wrapper;

import it.unical.mat.dlv.program.Literal;

import java.util.ArrayList;
import java.util.List;

/**
 * One answer set. Its literals are grouped by predicate name, in the order DLV printed them.
 */
public class Model implements ModelResult {

	private final List<Predicate> predicates = new ArrayList<Predicate>();
	private int next;

	/**
	 * Reads a line as DLV prints an answer set, e.g. {a, b("x"), c("'y, z'")}: the literals are
	 * separated by commas outside strings and brackets. Literals of the excluded predicates are
	 * left out.
	 */
	Model(String line, List<String> excluded) {
		String body = line.substring(1, line.lastIndexOf('}'));
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i <= body.length(); i++) {
			char c = i < body.length() ? body.charAt(i) : ',';
			if (quoted) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				String literal = body.substring(start, i).trim();
				if (!literal.isEmpty() && !excluded.contains(name(literal))) {
					add(literal);
				}
				start = i + 1;
			}
		}
	}

	private static String name(String literal) {
		int paren = literal.indexOf('(');
		return paren < 0 ? literal : literal.substring(0, paren);
	}

	private void add(String literal) {
		String name = name(literal);
		for (Predicate p : predicates) {
			if (p.name.equals(name)) {
				p.literals.add(new Literal(literal));
				return;
			}
		}
		Predicate p = new Predicate(name);
		p.literals.add(new Literal(literal));
		predicates.add(p);
	}

	/**
	 * Starts reading the predicates, and each one's literals, from the first.
	 */
	public void beforeFirst() {
		next = 0;
		for (Predicate p : predicates) {
			p.next = 0;
		}
	}

	public boolean hasMorePredicates() {
		return next < predicates.size();
	}

	public Predicate nextPredicate() {
		return predicates.get(next++);
	}
}
