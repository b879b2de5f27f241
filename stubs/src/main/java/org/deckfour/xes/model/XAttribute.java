/* Stand-in for OpenXES (org.deckfour.xes.model.XAttribute): an attribute with its key. */
package org.deckfour.xes.model;

/**
 * An attribute of a log, trace or event. Its toString() is its value.
 */
public interface XAttribute {

	public String getKey();
}
