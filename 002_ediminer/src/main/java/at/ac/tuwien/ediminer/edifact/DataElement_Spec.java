package at.ac.tuwien.ediminer.edifact;

/**
 * A data element or composite of a segment, or a component of a composite: its position, its
 * code (e.g. "3035" or "C082") and its name as a Java name.
 */
public class DataElement_Spec {
	public int index;
	public String code;
	public String javaName;
}
