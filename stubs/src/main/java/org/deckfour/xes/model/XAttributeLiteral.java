/* Stand-in for OpenXES (org.deckfour.xes.model.XAttributeLiteral): a string attribute. */
package org.deckfour.xes.model;

/**
 * A string attribute.
 */
public interface XAttributeLiteral extends XAttribute {

	public String getValue();
}
