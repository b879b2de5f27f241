/* Stand-in for OpenXES (org.deckfour.xes.model.XTrace): a list of events with attributes. */
package org.deckfour.xes.model;

import java.util.List;

/**
 * A trace: its events in order, and its own attributes.
 */
public interface XTrace extends List<XEvent>, Cloneable {

	public XAttributeMap getAttributes();

	/**
	 * Inserts the event after every event whose time:timestamp is not later than its own.
	 */
	public void insertOrdered(XEvent event);

	/**
	 * A new trace holding copies of the attribute map and of every event.
	 */
	public Object clone();
}
