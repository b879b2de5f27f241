/* Stand-in for OpenXES (org.deckfour.xes.model.XLog): a list of traces with attributes. */
package org.deckfour.xes.model;

import java.util.List;

/**
 * An event log: its traces in order, and its own attributes.
 */
public interface XLog extends List<XTrace>, Cloneable {

	public XAttributeMap getAttributes();

	public void setAttributes(XAttributeMap attributes);

	/**
	 * A deep copy: new attribute maps, traces and events; changing the copy leaves this log as it is.
	 */
	public Object clone();
}
