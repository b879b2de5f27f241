/* Stand-in for OpenXES (org.deckfour.xes.model.impl.XAttributeLiteralImpl): a string attribute. */
package org.deckfour.xes.model.impl;

import org.deckfour.xes.model.XAttributeLiteral;

/**
 * A string attribute. The value is kept as the very object given, so callers may compare it with ==.
 */
public class XAttributeLiteralImpl implements XAttributeLiteral {
	private final String key;
	private final String value;

	public XAttributeLiteralImpl(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
