/*
 * Reads UN/EDIFACT directory texts for one directory version from classpath resources and answers
 * lookups about segments, composites and code lists. The constructor loads the segment, composite
 * and code directories into strings, then parses the message spec's segment index to fill the
 * segment set. Each lookup scans one stored string line by line using fixed column positions and
 * caches its result per key, so every key is parsed only once per instance. getCodes fills both
 * codeSets and codeMeanings, which is why getCodeMeaning calls isCodedDataElement before reading
 * meanings.
 */
package at.ac.tuwien.ediminer.edifact;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;

public class D0xDataSource extends DataSource {

	public final static String VERSION_D03A = "D03A";
	public final static String VERSION_D07A = "D07A";
	public final static String VERSION_D10A = "D10A";
	public final static String VERSION_D01B = "D01B";

	/**
	 * Filled once by initializeSegmentSet; getSegmentSet hands out this same set rather than a
	 * copy.
	 */
	protected Set<Segment_Spec> segments = new HashSet<Segment_Spec>();

	@Override
	public Set<Segment_Spec> getSegmentSet() {
		return segments;
	}

	/**
	 * Resource folder for message specs, combined with the message type in initializeSegmentSet.
	 */
	protected String messageSpecFolder;
	/**
	 * Full text of the segment directory, scanned by getDataElementsFromSegment and isSegment.
	 */
	protected String segmentSpec;
	protected String compositeSpec;
	protected String codeSpec;

	public D0xDataSource(String version, String messageType) {
		super();
		try {
			// Drops the leading letter of the version, so "D03A" gives "03A" and the segment
			// directory path becomes "/resources/D03A/EDSD.03A".
			String shortVersion = version.substring(1);
			messageSpecFolder = "/resources/" + version + "/messagespecs/";
			segmentSpec = readFileAsString("/resources/" + version + "/EDSD." + shortVersion);
			compositeSpec = readFileAsString("/resources/" + version + "/EDCD." + shortVersion);
			codeSpec = readFileAsString("/resources/" + version + "/UNCL." + shortVersion);

			// Must run after messageSpecFolder is set, because it builds the message spec path
			// from that field.
			initializeSegmentSet(version, messageType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initializeSegmentSet(String edifactStandardVersion, String messageType)
			throws SAXException, IOException {

		// For message type "ORDERS" and version "D03A" this reads
		// "/resources/D03A/messagespecs/ORDERS_D.03A".
		String filecontents = readFileAsString(messageSpecFolder + messageType + "_D." + edifactStandardVersion.substring(1));
		BufferedReader br = new BufferedReader(new StringReader(filecontents));
		while (br.ready()) {
			String nextLine = br.readLine();
			if (nextLine == null)
				break;

			// The length check keeps substring(5) within bounds for short lines.
			if (nextLine.length() > 5) {
				// Two heading wordings are accepted, and case is ignored when comparing.
				if (nextLine.substring(5).trim().equalsIgnoreCase("Segment index (alphabetical sequence by tag)")
							||
					nextLine.substring(5).trim().equalsIgnoreCase("Data segment index (Alphabetical sequence by tag)"))
				{
					// skip lines until the segment specification begins:
					nextLine = br.readLine();
					// The heading is followed by one line that is skipped; the line read here is
					// the first index entry.
					nextLine = br.readLine(); // "First Line of Segment spec"

					while (!nextLine.trim().equals("")) { // segment spec terminates w/ an empty line.
						// Index entries hold the three-letter tag in columns 10 to 12 and the
						// segment name from column 14 on.
						String segmentCode = nextLine.substring(10, 13);
						String segmentName = nextLine.substring(14).trim();
						Segment_Spec segspec = new Segment_Spec(segmentName, segmentCode);
						
						
						
						// Ignore interchange sequential control segments:
						if (!(segmentCode.startsWith("UN") || segmentCode.startsWith("BGM") || 
								segmentCode.startsWith("CNT")
								
								))
							segments.add(segspec);
						
						
						nextLine = br.readLine();
					}
				}
				
				
			}
		}
	}

	/**
	 * Maps a data element code to its code list; an empty array is cached when no codes were
	 * found.
	 */
	protected Hashtable<String, String[]> codeSets = new Hashtable<String, String[]>();

	@Override
	public Hashtable<String, String[]> getCodeSets() {
		return codeSets;
	}

	/**
	 * Finds the line whose text from column 5 begins with the element code and skips the line
	 * after it. A code line has a blank at column 4, a blank at column 10 and a letter at column
	 * 11; "Desc" or "Repr" at column 5 and a trailing "]" exclude a line. The code comes from
	 * columns 4 to 9 and its meaning from column 10 on.
	 */
	@Override
	public String[] getCodes(String dataElementCode)
	{
		// save time - load the codes only once.
		if (getCodeSets().containsKey(dataElementCode)) {
			return getCodeSets().get(dataElementCode);
		}

		Vector<String> codes = new Vector<String>();

		BufferedReader br = new BufferedReader(new StringReader(codeSpec));

		try {
			while (br.ready()) {
				String nextLine = br.readLine();
				if (nextLine == null)
					break;

				if (nextLine.length() > 4 && nextLine.substring(5).startsWith(dataElementCode)) {

					nextLine = br.readLine(); // skip first line of descriptor
					boolean firstCodeFound = false;

					nextCode: while (br.ready()) {
						do {
							if (!br.ready() || (nextLine.length() > 10 && nextLine.substring(4).startsWith(" ")
									&& nextLine.substring(10, 11).equals(" ") && Character.isLetter(nextLine.charAt(11))
									&& !nextLine.substring(5).startsWith("Desc") && !nextLine.substring(5).startsWith(
									"Repr") && !nextLine.trim().endsWith("]"))) {

								firstCodeFound = true;

								// Example: a code line with "  1   " in columns 4 to 9 yields code
								// "1" after trimming.
								String testCode = nextLine.substring(4, 10).trim();

								if (!testCode.equals("")) {
									codes.add(testCode);
									// The meaning is stored as well, so each getCodes pass also
									// fills codeMeanings for this element.
									String codeMeaning = getJavaName(nextLine.substring(10).trim());
									if (!codeMeanings.containsKey(dataElementCode))
										codeMeanings.put(dataElementCode, new Hashtable<String,String>());
										
									
									codeMeanings.get(dataElementCode).put(testCode, codeMeaning);

								}
								nextLine = br.readLine();
								// Restarts the outer loop with the freshly read line, which
								// re-enters the do-loop to test that line.
								continue nextCode;

							}

							nextLine = br.readLine();
							// End of the code directory: the codes gathered so far are cached and
							// returned.
							if (nextLine == null) {
								String[] codesArray = codes.toArray(new String[0]);
								codeSets.put(dataElementCode, codesArray);
								return codesArray;
							}

							// Some CDE have separating "-----" lines; one found after the first code ends the code list.
						} while (!firstCodeFound || !nextLine.trim().startsWith("--------------------"));
						// Reached at the first dashed line after a code was found; dashed lines
						// before the first code are passed over.
						String[] codesArray = codes.toArray(new String[0]);
						codeSets.put(dataElementCode, codesArray);
						return codesArray;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the element was not found or an exception occurred, so an empty array can
		// be cached here.
		String[] codesArray = codes.toArray(new String[0]);
		codeSets.put(dataElementCode, codesArray);

		return codesArray;

	}
	
	/**
	 * Maps element code to a table of code to meaning; it is filled only as a side effect of
	 * getCodes.
	 */
	protected Hashtable<String,Hashtable<String,String>> codeMeanings = new Hashtable<String, Hashtable<String,String>>();

	@Override
	public Hashtable<String, String> getCodeMeanings(String dataElementCode) {
		// Returns null if getCodes has not run for this element or found no codes for it.
		return codeMeanings.get(dataElementCode);
	}
	
	@Override
	public String getCodeMeaning(String dataElementCode, String code) {
		// loads the code meanings of the data element, if not done yet
		isCodedDataElement(dataElementCode);
		// The catch covers the case where no meaning table exists for the element, so the lookup
		// is null.
		try {
				if (codeMeanings.get(dataElementCode).containsKey(code))
					return codeMeanings.get(dataElementCode).get(code);
		
		} catch (Exception e) {
			// no code meanings known for this data element
		}
		System.out.println( "Code meaning not found (" + dataElementCode  + "/" + code + ")");
		// Falls back to the raw code, so callers always get a non-null string when code is
		// non-null.
		return code;
	}
	

	@Override
	public boolean isCodedDataElement(String dataElementCode) {
		// Also triggers parsing and caching of codes and meanings on the first call for an
		// element.
		if (getCodes(dataElementCode).length > 0)
			return true;
		return false;
	}

	/**
	 * Maps a segment tag to its data element list, including empty lists for tags not found.
	 */
	protected Hashtable<String, Vector<DataElement_Spec>> segmentCache = new Hashtable<String, Vector<DataElement_Spec>>();

	@Override
	public Vector<DataElement_Spec> getDataElementsFromSegment(String segmentCode) {
		// save time - load the data elements only once.
		if (segmentCache.containsKey(segmentCode)) {
			return segmentCache.get(segmentCode);
		}

		Vector<DataElement_Spec> dataElements = new Vector<DataElement_Spec>();

		BufferedReader br = new BufferedReader(new StringReader(segmentSpec));

		try {
			String nextLine;
			boolean thisIsTheTerminatingLine;
			outer: while (br.ready()) {
				nextLine = br.readLine();
				if (nextLine == null)
					return dataElements;

				// A segment header has blanks at columns 3, 5, 6, 10 and 11, letters at columns 7
				// to 9 and 12, and a tag in columns 7 to 9 equal to segmentCode ignoring case;
				// every other line is skipped.
				if ((nextLine.length() < 12 || nextLine.charAt(3) != ' ' || nextLine.charAt(5) != ' '
						|| nextLine.charAt(6) != ' ' || nextLine.charAt(10) != ' ' || nextLine.charAt(11) != ' '
						|| !Character.isLetter(nextLine.charAt(7)) || !Character.isLetter(nextLine.charAt(8)) || !Character
							.isLetter(nextLine.charAt(9))
						||
						!Character.isLetter(nextLine.charAt(12))
						|| !(nextLine.substring(7, 10).toLowerCase().equals(segmentCode.toLowerCase()))))
				{

					continue;
				} else {
					nextLine = br.readLine(); // move to the line after the segment header

					thisIsTheTerminatingLine = false;

					// The terminating line is still processed before the loop test sees the flag
					// and stops.
					nextDataElement: while (br.ready() && !thisIsTheTerminatingLine) {
						// a line made of one repeated character ends the segment description
						if (nextLine.length() >= 69) {
							thisIsTheTerminatingLine = true;
							char firstChar = nextLine.charAt(0);
							for (int i = 1; i < nextLine.length(); i++) {
								if (nextLine.charAt(i) != firstChar)
									thisIsTheTerminatingLine = false;
							}
						}
						if (nextLine.trim().equals("")) { // skip empty line(s)
							nextLine = br.readLine();
							continue nextDataElement;
						}

						// Data element lines start with a three-digit position and a blank;
						// example "010 " gives index 10, and the code comes from columns 7 to 10.
						if (Character.isDigit(nextLine.charAt(0)) && Character.isDigit(nextLine.charAt(1))
								&& Character.isDigit(nextLine.charAt(2)) && nextLine.charAt(3) == ' ') {
							DataElement_Spec despec = new DataElement_Spec();
							despec.index = Integer.parseInt(nextLine.substring(0, 4).trim());
							despec.code = nextLine.substring(7, 11).trim();
							// When the trimmed line is 54 characters or shorter, the name
							// continues on the next line, and columns 12 to 53 of that line are
							// appended.
							if (nextLine.trim().length() > 54) {
								despec.javaName = getJavaName(nextLine.substring(12, 54));
							} else {
								String textOfTheTwoLines = nextLine.substring(12);
								nextLine = br.readLine();
								textOfTheTwoLines += nextLine.substring(12, 54);
								despec.javaName = getJavaName(textOfTheTwoLines);
							}
							dataElements.add(despec);
						}

						nextLine = br.readLine();
						if (nextLine == null)
							break outer;

					}
					// Caches the list for this tag, so a second call returns the same Vector
					// object.
					segmentCache.put(segmentCode, dataElements);
					return dataElements;

				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		segmentCache.put(segmentCode, dataElements);

		return dataElements;

	}

	/**
	 * Returns true if a header line (uppercase letters at columns 6 to 8 and 12) has a name whose
	 * getJavaName form equals the identifier, ignoring case.
	 */
	@SuppressWarnings("unused")
	private boolean isSegment(String segmentJavaIdentifier) {

		BufferedReader br = new BufferedReader(new StringReader(segmentSpec));

		try {
			while (br.ready()) {
				String nextLine = br.readLine();
				if (nextLine == null)
					break;

				if (nextLine.length() < 12 || nextLine.charAt(5) != ' ' || nextLine.charAt(9) != ' '
						|| nextLine.charAt(10) != ' ' || nextLine.charAt(11) != ' '

						|| !Character.isLetter(nextLine.charAt(6)) || !Character.isUpperCase(nextLine.charAt(6))
						|| !Character.isLetter(nextLine.charAt(7)) || !Character.isUpperCase(nextLine.charAt(7))
						|| !Character.isLetter(nextLine.charAt(8)) || !Character.isUpperCase(nextLine.charAt(8))

						|| !Character.isLetter(nextLine.charAt(12)) || !Character.isUpperCase(nextLine.charAt(12))
						|| !(getJavaName(nextLine.substring(12)).toLowerCase().equals(segmentJavaIdentifier.toLowerCase())))

				{
					continue;
				} else {
					return true;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Maps a composite identifier to its component data elements, filled by getDataElements.
	 */
	Hashtable<String, Vector<DataElement_Spec>> CDEcache = new Hashtable<String, Vector<DataElement_Spec>>();

	@Override
	public Vector<DataElement_Spec> getDataElements(String compositeIdentifier)
	{
		// save time - load the data elements only once.
		if (CDEcache.containsKey(compositeIdentifier)) {
			return CDEcache.get(compositeIdentifier);
		}

		Vector<DataElement_Spec> dataElements = new Vector<DataElement_Spec>();

		BufferedReader br = new BufferedReader(new StringReader(compositeSpec));

		try {
			while (br.ready()) {
				String nextLine = br.readLine();

				// Match is by prefix on the text from column 7, so the first header whose
				// identifier starts with compositeIdentifier is used.
				if (nextLine.length() > 6 && nextLine.substring(7).trim().startsWith(compositeIdentifier)) {

					nextLine = br.readLine(); // move past the composite header
					while (true) {

						// the first data element of the composite has position 010
						if (nextLine.trim().startsWith("010")) {

							DataElement_Spec despec = new DataElement_Spec();
							try {
								// A bad position number is printed and parsing of the code and
								// name still goes on.
								despec.index = Integer.parseInt(nextLine.substring(0, 4).trim());
							} catch (Exception e) {
								e.printStackTrace();
							}
							despec.code = nextLine.substring(7, 11).trim();
							
							if (nextLine.trim().length() > 54) 
								despec.javaName = getJavaName(nextLine.substring(12, 54));
							 else {
								String textOfTheTwoLines = nextLine.substring(12);
								nextLine = br.readLine();
								textOfTheTwoLines += nextLine.substring(12, 54);
								despec.javaName = getJavaName(textOfTheTwoLines);
							}
							dataElements.add(despec);
							nextLine = br.readLine();
							while (true) {
								// Every non-empty line up to this point is taken as a component,
								// using the same columns as the first one.
								if (nextLine.trim().equals("")) { // an empty line ends the composite
									CDEcache.put(compositeIdentifier, dataElements);
									return dataElements;
								}

								despec = new DataElement_Spec();
								despec.index = Integer.parseInt(nextLine.substring(0, 4).trim());
								despec.code = nextLine.substring(7, 11).trim();
								if (nextLine.trim().length() > 54) 
									despec.javaName = getJavaName(nextLine.substring(12, 54));
								
								 else {
									String textOfTheTwoLines = nextLine.substring(12);
									nextLine = br.readLine();
									textOfTheTwoLines += nextLine.substring(12, 54);
									despec.javaName = getJavaName(textOfTheTwoLines);
								}
								dataElements.add(despec);

								nextLine = br.readLine(); // read new line.

							}
						}
						nextLine = br.readLine();
					}
				}
			}

		} catch (Exception e) {
			System.out.println("Exception at " + compositeIdentifier);
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the composite was not found or parsing raised an exception; the list is
		// cached as it stands.
		CDEcache.put(compositeIdentifier, dataElements);
		return dataElements;

	}

}
