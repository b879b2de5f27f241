/* Stand-in for OpenXES (org.deckfour.xes.model.impl.XTraceImpl): a list of events with attributes. */
package org.deckfour.xes.model.impl;

import java.util.ArrayList;
import java.util.Date;

import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XAttributeTimestamp;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XTrace;

/**
 * A trace: its events in order, and its own attributes.
 */
public class XTraceImpl extends ArrayList<XEvent> implements XTrace {

	private static final long serialVersionUID = 1L;
	private XAttributeMap attributes;

	public XTraceImpl(XAttributeMap attributes) {
		this.attributes = attributes;
	}

	public XAttributeMap getAttributes() {
		return attributes;
	}

	/**
	 * The event goes before the trailing events that are later than it. An event without a
	 * timestamp goes to the end, and a later event never moves before one without.
	 */
	public void insertOrdered(XEvent event) {
		Date time = timestamp(event);
		int i = size();
		while (time != null && i > 0 && timestamp(get(i - 1)) != null && timestamp(get(i - 1)).after(time))
			i--;
		add(i, event);
	}

	private static Date timestamp(XEvent event) {
		XAttribute time = event.getAttributes().get("time:timestamp");
		return time instanceof XAttributeTimestamp ? ((XAttributeTimestamp) time).getValue() : null;
	}

	public Object clone() {
		XTraceImpl copy = new XTraceImpl((XAttributeMap) attributes.clone());
		for (XEvent event : this)
			copy.add((XEvent) event.clone());
		return copy;
	}
}
