/* Stand-in for OpenXES (org.deckfour.xes.model.impl.XLogImpl): a list of traces with attributes. */
package org.deckfour.xes.model.impl;

import java.util.ArrayList;

import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/**
 * An event log: its traces in order, and its own attributes.
 */
public class XLogImpl extends ArrayList<XTrace> implements XLog {

	private static final long serialVersionUID = 1L;
	private XAttributeMap attributes;

	public XLogImpl(XAttributeMap attributes) {
		this.attributes = attributes;
	}

	public XAttributeMap getAttributes() {
		return attributes;
	}

	public void setAttributes(XAttributeMap attributes) {
		this.attributes = attributes;
	}

	public Object clone() {
		XLogImpl copy = new XLogImpl((XAttributeMap) attributes.clone());
		for (XTrace trace : this)
			copy.add((XTrace) trace.clone());
		return copy;
	}
}
