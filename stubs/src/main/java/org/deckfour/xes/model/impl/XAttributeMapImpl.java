/* Stand-in for OpenXES (org.deckfour.xes.model.impl.XAttributeMapImpl): attributes by key. */
package org.deckfour.xes.model.impl;

import java.util.LinkedHashMap;

import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeMap;

/**
 * Attributes by key, in the order they were put. Attributes cannot change, so a clone shares them.
 */
public class XAttributeMapImpl extends LinkedHashMap<String, XAttribute> implements XAttributeMap {

	private static final long serialVersionUID = 1L;

	public Object clone() {
		return super.clone();
	}
}
