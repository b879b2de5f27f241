/* Stand-in for OpenXES (org.deckfour.xes.model.XAttributeMap): attributes by key. */
package org.deckfour.xes.model;

import java.util.Map;

/**
 * Attributes by key.
 */
public interface XAttributeMap extends Map<String, XAttribute>, Cloneable {

	/**
	 * A new map holding the same attributes.
	 */
	public Object clone();
}
