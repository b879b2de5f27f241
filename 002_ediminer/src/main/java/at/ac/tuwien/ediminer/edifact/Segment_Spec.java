package at.ac.tuwien.ediminer.edifact;

/**
 * A segment of a message's segment index: its name and its tag, e.g. "Name and address", "NAD".
 */
public class Segment_Spec {
	public String name;
	public String code;

	public Segment_Spec(String name, String code) {
		this.name = name;
		this.code = code;
	}
}
