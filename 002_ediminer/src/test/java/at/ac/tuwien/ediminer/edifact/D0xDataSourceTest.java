/*
 * Tests D0xDataSource on the D03A directory with message type ORDERS. It checks the message's
 * segment set, the data elements of a segment and of a composite, and code lists with their
 * meanings. Element lists are compared as index, code and javaName strings.
 */
package at.ac.tuwien.ediminer.edifact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * Reads the D03A directory files through D0xDataSource as the ontology builder does.
 */
public class D0xDataSourceTest {

	/**
	 * JUnit makes a new test instance per method, so each test gets a fresh source.
	 */
	private final D0xDataSource ds = new D0xDataSource(D0xDataSource.VERSION_D03A, "ORDERS");

	/**
	 * Joins each element as index code javaName; so that a whole list compares as one string.
	 */
	private static String describe(Vector<DataElement_Spec> elements) {
		StringBuilder s = new StringBuilder();
		for (DataElement_Spec e : elements)
			s.append(e.index).append(' ').append(e.code).append(' ').append(e.javaName).append(';');
		return s.toString();
	}

	@Test
	public void segmentSetOfOrdersLeavesOutServiceBgmAndCnt() {
		Set<String> tags = new HashSet<String>();
		for (Segment_Spec s : ds.getSegmentSet())
			tags.add(s.code + "=" + s.name);
		assertTrue(tags.contains("NAD=Name and address"));
		assertTrue(tags.contains("TOD=Terms of delivery or transport"));
		// Names go into a set, so a segment listed more than once is counted once among the 44.
		assertEquals(44, tags.size());
		for (String t : tags)
			assertFalse(t, t.startsWith("UN") || t.startsWith("BGM") || t.startsWith("CNT"));
	}

	@Test
	public void dataElementsFromSegment() {
		// Indexes step by 10 in positional order.
		assertEquals("10 3035 PartyFunctionCodeQualifier;20 C082 PartyIdentificationDetails;"
				+ "30 C058 NameAndAddress;40 C080 PartyName;50 C059 Street;60 3164 CityName;"
				+ "70 C819 CountrySubEntityDetails;80 3251 PostalIdentificationCode;90 3207 CountryNameCode;",
				describe(ds.getDataElementsFromSegment("NAD")));
		// a name continued on the next line, and the segment after it is not read on
		assertEquals("10 1082 LineItemIdentifier;20 1229 ActionRequestNotificationDescriptionCode;"
				+ "30 C212 ItemNumberIdentification;40 C829 SubLineInformation;"
				+ "50 1222 ConfigurationLevelNumber;60 7083 ConfigurationOperationCode;",
				describe(ds.getDataElementsFromSegment("LIN")));
		// An unknown segment yields an empty vector, not null.
		assertEquals(0, ds.getDataElementsFromSegment("XYZ").size());
	}

	@Test
	public void componentsOfComposite() {
		assertEquals("10 3039 PartyIdentifier;20 1131 CodeListIdentificationCode;"
				+ "30 3055 CodeListResponsibleAgencyCode;", describe(ds.getDataElements("C082")));
		assertEquals("10 2005 DateOrTimeOrPeriodFunctionCodeQualifier;20 2380 DateOrTimeOrPeriodText;"
				+ "30 2379 DateOrTimeOrPeriodFormatCode;", describe(ds.getDataElements("C507")));
	}

	@Test
	public void codesAndMeanings() {
		String[] codes = ds.getCodes("3035");
		// Codes come in list order, with BY first and 17 in all.
		assertEquals("BY", codes[0]);
		assertEquals(17, codes.length);
		assertEquals("Buyer", ds.getCodeMeanings("3035").get("BY"));
		assertEquals("DeliveryParty", ds.getCodeMeaning("3035", "DP"));
		// A code that is not in the list comes back unchanged as its own meaning.
		assertEquals("ZZ9", ds.getCodeMeaning("3035", "ZZ9"));
		// a list ends at its separator and does not take in the next list's codes
		assertArrayEquals(new String[] { "AB", "AC", "AI", "NA" }, ds.getCodes("4343"));
	}

	@Test
	public void uncodedElement() {
		assertFalse(ds.isCodedDataElement("3039"));
		// An element without a code list gives back the value itself as its meaning.
		assertEquals("4012345000009", ds.getCodeMeaning("3039", "4012345000009"));
		assertTrue(ds.isCodedDataElement("1153"));
	}
}
