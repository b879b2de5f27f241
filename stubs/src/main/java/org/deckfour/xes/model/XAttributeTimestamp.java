/* Stand-in for OpenXES (org.deckfour.xes.model.XAttributeTimestamp): a date attribute. */
package org.deckfour.xes.model;

import java.util.Date;

/**
 * A date attribute.
 */
public interface XAttributeTimestamp extends XAttribute {

	public Date getValue();
}
