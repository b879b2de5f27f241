/*
 * Wraps a mapped value as either a reference to an EdiPath or a fixed string, and fixes its HTML
 * label at construction. An EdiPath reuses its own label; any other value is HTML-escaped and
 * shown in green, marked "(fixed)".
 */
package at.ac.tuwien.ediminer.edimapper;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class SingleMapping implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int EDIPATH = 0;
	public static final int FIXEDSTRING = 1;
	public SingleMapping(Object aValue,boolean resolve) {
		this(aValue);
		this.resolve=resolve;
	}

	public SingleMapping(Object aValue) {
		if (aValue instanceof EdiPath) {
			ediPathObject = (EdiPath) aValue;
			ediPath = ediPathObject.displayName;
			displayName=ediPath;
		} else{
			// aValue must not be null, since non-EdiPath values are turned into text with
			// toString.
			fixedString = aValue.toString();
			displayName= "<html><font size=\"8pt\" color=\"#079507\"><b>"
				+ "\"" + StringEscapeUtils.escapeHtml(fixedString)  + "\"" + "</b></font><br/><font size=\"2\">"
				+ "<i>(fixed)</i>" + "</font></html>";
		}
		
	}

	boolean resolve = false;
	String fixedString = null;
	EdiPath ediPathObject = null;
	String ediPath = null;

	String displayName = null;
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return this.displayName;
	}
}
