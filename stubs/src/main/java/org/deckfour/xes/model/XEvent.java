/* Stand-in for OpenXES (org.deckfour.xes.model.XEvent): an event and its attributes. */
package org.deckfour.xes.model;

/**
 * An event, given by its attributes.
 */
public interface XEvent extends Cloneable {

	public XAttributeMap getAttributes();

	/**
	 * A new event with a copy of the attribute map.
	 */
	public Object clone();
}
