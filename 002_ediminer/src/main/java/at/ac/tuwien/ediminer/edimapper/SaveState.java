/*
 * Bundles column names, event mappings and ontology strings into one serializable object, so they
 * are written and read together.
 */
package at.ac.tuwien.ediminer.edimapper;

import java.io.Serializable;
import java.util.Vector;

class SaveState implements Serializable {
	private static final long serialVersionUID = 1L;
	Vector<String> columns;
	Vector<EventMapping> mappings;
	public SaveState(Vector<String> columns, Vector<EventMapping> mappings, String[] ontologies) {
		super();
		this.columns = columns;
		this.mappings = mappings;
		this.ontologies = ontologies;
	}
	String[] ontologies;
}
