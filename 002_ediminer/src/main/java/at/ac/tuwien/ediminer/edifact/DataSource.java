package at.ac.tuwien.ediminer.edifact;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * An EDIFACT directory: its segments, their data elements, composites and code lists.
 */
public abstract class DataSource {

	public abstract Set<Segment_Spec> getSegmentSet();

	public abstract Hashtable<String, String[]> getCodeSets();

	public abstract String[] getCodes(String dataElementCode);

	public abstract Hashtable<String, String> getCodeMeanings(String dataElementCode);

	public abstract String getCodeMeaning(String dataElementCode, String code);

	public abstract boolean isCodedDataElement(String dataElementCode);

	public abstract Vector<DataElement_Spec> getDataElementsFromSegment(String segmentCode);

	public abstract Vector<DataElement_Spec> getDataElements(String compositeIdentifier);

	/**
	 * Reads a classpath resource, e.g. "/resources/D03A/EDSD.03A", as text.
	 */
	protected String readFileAsString(String resource) throws IOException {
		InputStream in = DataSource.class.getResourceAsStream(resource);
		if (in == null)
			throw new FileNotFoundException(resource);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer))
				out.write(buffer, 0, n);
			return out.toString("ISO-8859-1");
		} finally {
			in.close();
		}
	}

	/**
	 * Turns a directory name into one Java-style name: "Party function code qualifier" (or
	 * "PARTY FUNCTION CODE QUALIFIER") gives "PartyFunctionCodeQualifier", "Document/message
	 * date/time" gives "DocumentMessageDateTime".
	 */
	protected String getJavaName(String text) {
		StringBuilder javaName = new StringBuilder();
		for (String word : text.trim().split("[^A-Za-z0-9]+")) {
			if (word.length() > 0)
				javaName.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
		}
		return javaName.toString();
	}
}
