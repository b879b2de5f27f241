/*
 * Holds one event's mappings: trigger, timestamp, activity label, resource and case id, each
 * starting as an empty fixed string, plus extra attributes keyed by column name.
 */
package at.ac.tuwien.ediminer.edimapper;

import java.io.Serializable;
import java.util.Hashtable;

class EventMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	public SingleMapping trigger = new SingleMapping("");
	public SingleMapping timestamp = new SingleMapping("");
	public SingleMapping conceptname = new SingleMapping("");
	public SingleMapping orgresource = new SingleMapping("");
	public SingleMapping caseid = new SingleMapping("");
	public Hashtable<String, SingleMapping> data = new Hashtable<String, SingleMapping>();
}
