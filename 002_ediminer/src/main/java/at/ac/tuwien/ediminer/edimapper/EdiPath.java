/*
 * Describes one selectable data item, identified by a segment path and a field path, and builds
 * its HTML label once at construction. The item can be a raw value, an interpretation, an
 * interchange attribute or message metadata. The mode decides which label layout is built, and
 * toString gives the dash-joined key used to tell items apart.
 */
package at.ac.tuwien.ediminer.edimapper;

import java.io.Serializable;

public class EdiPath implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Values for mode. Any value other than RAW_VALUE, INTERCHANGE and MESSAGE_METADATA,
	 * INTERPRETATION included, takes the meaning-based label in the last branch.
	 */
	public static final int RAW_VALUE = 0;
	public static final int INTERPRETATION = 1;
	public static final int INTERCHANGE = 2;
	public static final int MESSAGE_METADATA = 3;
	
	/**
	 * Shared interchange-level items; segmentPath names the attribute, so INTERCHANGE_SENDER's
	 * label reads "Interchange sender".
	 */
	public static final EdiPath INTERCHANGE_TIMESTAMP = new EdiPath(INTERCHANGE, "timestamp","interchangeTimestamp","",false,null);
	public static final EdiPath INTERCHANGE_SENDER = new EdiPath(INTERCHANGE, "sender","sender","",false,null);
	public static final EdiPath INTERCHANGE_RECEIVER = new EdiPath(INTERCHANGE, "receiver","receiver","",false,null);
	
	public EdiPath(int mode, String segmentPath, String fieldPath,
			String meaning, boolean coded,String ontoKey) {
		super();
		this.mode = mode;
		this.segmentPath = segmentPath;
		this.fieldPath = fieldPath;
		this.meaning = meaning;
		this.coded = coded;
		this.ontoKey = ontoKey;
		
		// Raw values get their label from setCoded, so the coded flag picks the label colour and
		// the "(resolved)" suffix.
		if (mode == RAW_VALUE) {
			setCoded(coded);
		} else if (mode == INTERCHANGE) {
			displayName= "<html><font size=\"8pt\" color=\"#226699\"><b>" + "Interchange " + segmentPath
			+ "</b></font><br/><font size=\"2\">"
			+ "<br/>" + "</font></html>";
		} else if (mode == MESSAGE_METADATA){
			displayName= "<html><font size=\"8pt\" color=\"#226699\"><b>" + fieldPath
			+ "</b></font><br/><font size=\"2\">"
			+ segmentPath + "<br/></font></html>";
		} else {
			displayName= "<html><font size=\"8pt\" color=\"#BB3333\"><b>" + meaning
			+ "</b></font><br/><font size=\"2\">"
			+ segmentPath + "<br/>" + fieldPath + "</font></html>";
		}
	}
	
	/**
	 * Rebuilds displayName to match the flag. The bold title is the text after fieldPath's last
	 * '-', so "A-B-C" gives "C", and a path with no '-' is shown whole because lastIndexOf returns
	 * -1. fieldPath must not be null.
	 */
	public void setCoded(boolean coded) {
		this.coded = coded;
		if (!coded) {
			displayName= "<html><font size=\"8pt\"><b>" + fieldPath.substring(fieldPath.lastIndexOf('-')+1)
				+ "</b></font><br/><font size=\"2\">"
				+ segmentPath + "<br/>" + fieldPath + "</font></html>";
		} else {
			displayName= "<html><font size=\"8pt\" color=\"#2222AA\"><b>" + fieldPath.substring(fieldPath.lastIndexOf('-')+1)
				+ "</b> (resolved)</font><br/><font size=\"2\">"
				+ segmentPath + "<br/>" + fieldPath + "</font></html>";
		}
	}
	
	public int mode;
	boolean coded;
	String segmentPath;
	String fieldPath;
	String meaning;
	String displayName;
	public String ontoKey;
	
	
	@Override
	public String toString() {
		// INTERPRETATION is keyed by meaning instead of fieldPath.
		if(mode == INTERPRETATION) {
			return segmentPath + "-" + meaning;
		} else {
			return segmentPath + "-" + fieldPath;
		}
	}
}
