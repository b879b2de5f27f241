/* Stand-in for OpenXES (org.deckfour.xes.model.impl.XAttributeTimestampImpl): a date attribute. */
package org.deckfour.xes.model.impl;

import java.util.Date;

import org.deckfour.xes.model.XAttributeTimestamp;

/**
 * A date attribute. Its toString() is the date's.
 */
public class XAttributeTimestampImpl implements XAttributeTimestamp {
	private final String key;
	private final Date value;

	public XAttributeTimestampImpl(String key, Date value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Date getValue() {
		return value;
	}

	public String toString() {
		return value.toString();
	}
}
