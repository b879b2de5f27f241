package at.ac.tuwien.ediminer.edifact;

import java.util.Vector;

import org.w3c.dom.Document;

/**
 * The EDIFACT messages read from a folder of interchanges, one XML document each:
 * &lt;message type="ORDERS" ref="1" interchange="ORD0001" sender=".." receiver=".." date="030915" time="1030"&gt;
 * holding, from UNH to UNT, &lt;segment tag="NAD"&gt; with one &lt;element&gt; per data element and one
 * &lt;component&gt; per component, its text the value with release characters removed.
 */
public class EdifactMessages extends Vector<Document> {

	private static final long serialVersionUID = 1L;
}
