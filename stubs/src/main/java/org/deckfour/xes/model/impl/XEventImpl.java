/* Stand-in for OpenXES (org.deckfour.xes.model.impl.XEventImpl): an event and its attributes. */
package org.deckfour.xes.model.impl;

import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;

/**
 * An event, given by its attributes.
 */
public class XEventImpl implements XEvent {
	private XAttributeMap attributes;

	public XEventImpl(XAttributeMap attributes) {
		this.attributes = attributes;
	}

	public XAttributeMap getAttributes() {
		return attributes;
	}

	public Object clone() {
		return new XEventImpl((XAttributeMap) attributes.clone());
	}
}
