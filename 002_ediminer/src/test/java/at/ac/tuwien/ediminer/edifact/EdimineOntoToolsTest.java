/*
 * Tests EdimineOntoTools, which reads EDIFACT interchange files into an OWL ontology. create takes
 * either a prepared template or the bare model plus message structures and qualification
 * heuristics, then reads a folder's messages in and saves the model. read loads the saved file
 * back as a Jena model. The tests check that both routes agree and look up named individuals and
 * their properties. They also keep interchanges of different senders apart, load the file in the
 * OWL API, and parse custom UNA separators with the release character.
 */
package at.ac.tuwien.ediminer.edifact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLOntology;
import org.w3c.dom.Element;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

public class EdimineOntoToolsTest {

	private static final String NS = "http://ontology.example/EdiOnto#";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File interchanges() throws Exception {
		// The interchange files come from a folder on the test classpath.
		return new File(getClass().getResource("/interchanges").toURI());
	}

	/**
	 * The dialog's calls for YES (prepared template) or NO (from scratch).
	 */
	private File create(boolean useTemplate, File folder) throws Exception {
		File outfile = tmp.newFile();
		EdimineOntoTools tools = new EdimineOntoTools();
		if (useTemplate) {
			// Template route: a single initialize call on the owl file that already holds the
			// qualifications.
			tools.initialize("D03A", EdimineOntoTools.class.getResourceAsStream("/resources/EdiOnto_with_qualifications_D03A.owl"));
		} else {
			// Scratch route: the base model, then structures and heuristics, all before any
			// message is read.
			tools.initialize("D03A", EdimineOntoTools.class.getResourceAsStream("/resources/EdiOnto_Model_D03A.owl"));
			tools.populateOntologyWithMessageStructures("D03A");
			tools.applyQualificationHeuristics();
		}
		EdifactMessages messages = tools.getEdifactMessagesFromFolder(folder);
		tools.readMessagesIntoOntology("D03A", messages);
		tools.saveModelToDisk(outfile);
		tools.close();
		return outfile;
	}

	private Model read(File file) throws Exception {
		// as EDIminer reads it
		OntModel model = ModelFactory.createOntologyModel(OntModelSpec.OWL_LITE_MEM);
		model.read(new FileInputStream(file), null, "RDF/XML");
		// Returns the base model, so comparisons see only the statements in the file, without
		// derived ones.
		return model.getBaseModel();
	}

	/**
	 * The one value of the type in the segment instance with the field path, asserting its paths.
	 */
	private Resource value(Model m, String type, String segmentInstance, String segment, String field) {
		// Intersects three lists (resources of the type, in the segment instance, with the field
		// path); exactly one must remain, and it must also carry the segment path.
		List<Resource> found = m.listResourcesWithProperty(RDF.type, m.getResource(NS + type)).toList();
		found.retainAll(m.listResourcesWithProperty(m.getProperty(NS + "containedInSegmentInstance"),
				m.getResource(NS + segmentInstance)).toList());
		found.retainAll(m.listResourcesWithProperty(m.getProperty(NS + "hasFieldPath"), m.getResource(NS + field)).toList());
		assertEquals(type + " " + field, 1, found.size());
		assertTrue(found.get(0).hasProperty(m.getProperty(NS + "hasSegmentPath"), m.getResource(NS + segment)));
		return found.get(0);
	}

	@Test
	public void templateAndScratchGiveTheSameOntologyOfTheMessages() throws Exception {
		Model yes = read(create(true, interchanges()));
		Model no = read(create(false, interchanges()));
		// Isomorphism compares the graphs up to renaming of blank nodes.
		assertTrue(yes.isIsomorphicWith(no));

		// Interchange names join sender and interchange reference, as in the second test, where
		// UNB sender B1 and reference 1 give Interchange-B1-1.
		String ic = "Interchange-5412345000013-ORD0001";
		// The UNB date and time become one typed xsd:dateTime literal.
		assertTrue(no.contains(no.getResource(NS + ic), no.getProperty(NS + "hasTimestamp"),
				no.createTypedLiteral("2003-09-15T10:30:00", XSDDatatype.XSDdateTime)));
		assertTrue(no.contains(no.getResource(NS + "Interchange-4012345000009-DES0001"), no.getProperty(NS + "hasTimestamp"),
				no.createTypedLiteral("2003-09-17T08:15:00", XSDDatatype.XSDdateTime)));
		// Message names add the message type before the sender and the UNH reference after the
		// interchange reference.
		Resource message = no.getResource(NS + "Message-ORDERS-5412345000013-ORD0001-1");
		assertTrue(message.hasProperty(no.getProperty(NS + "containedIn"), no.getResource(NS + ic)));
		assertTrue(message.hasProperty(no.getProperty(NS + "isOfMessageType"), no.getResource(NS + "ORDERS")));
		assertTrue(message.hasProperty(no.getProperty(NS + "hasDocumentNumber"), "PO1001"));

		// NAD+BY+5412345000013::9' is segment 5 of the first order
		String nad = "SegmentInstance-ORDERS-5412345000013-ORD0001-1-5";
		assertTrue(message.hasProperty(no.getProperty(NS + "containsSegmentInstance"), no.getResource(NS + nad)));
		// The qualified value holds the party id, with the meaning taken from its 3035 qualifier.
		Resource buyer = value(no, "Interpretation", nad, "NAD", "NAD-C082-3039");
		assertTrue(buyer.hasProperty(no.getProperty(NS + "hasMeaning"), "BY_Buyer"));
		assertTrue(buyer.hasProperty(no.getProperty(NS + "hasValue"), "5412345000013"));
		// The coded 3035 itself is resolved, with the code as prefix and the meaning as value.
		Resource code = value(no, "ResolvedValue", nad, "NAD", "NAD-3035");
		assertTrue(code.hasProperty(no.getProperty(NS + "asPrefix"), "BY"));
		assertTrue(code.hasProperty(no.getProperty(NS + "hasValue"), "Buyer"));
		assertTrue(message.hasProperty(no.getProperty(NS + "containsValue"), code));
		assertTrue(value(no, "RawValue", nad, "NAD", "NAD-3035").hasProperty(no.getProperty(NS + "containedIn"), message));
	}

	@Test
	public void interchangesOfTwoSendersWithTheSameReferencesStayApart() throws Exception {
		File folder = tmp.newFolder();
		// The two interchanges differ only in sender and document number, and both use interchange
		// reference 1.
		for (String buyer : new String[] { "B1", "B2" })
			Files.write(new File(folder, buyer + ".edi").toPath(), ("UNB+UNOC:3+" + buyer + ":14+S:14+030915:1030+1'UNH+1+ORDERS:D:03A:UN'"
					+ "BGM+220+PO-" + buyer + "+9'UNT+3+1'UNZ+1+1'").getBytes("ISO-8859-1"));
		Model m = read(create(false, folder));
		for (String buyer : new String[] { "B1", "B2" }) {
			Resource interchange = m.getResource(NS + "Interchange-" + buyer + "-1");
			// One sender each shows that the two interchanges were not merged into one individual.
			assertEquals(1, m.listObjectsOfProperty(interchange, m.getProperty(NS + "hasSender")).toList().size());
			Resource message = m.getResource(NS + "Message-ORDERS-" + buyer + "-1-1");
			assertTrue(message.hasProperty(m.getProperty(NS + "containedIn"), interchange));
			assertEquals(Arrays.asList(m.createLiteral("PO-" + buyer)), m.listObjectsOfProperty(message, m.getProperty(NS + "hasDocumentNumber")).toList());
		}
		assertEquals(2, m.listResourcesWithProperty(RDF.type, m.getResource(NS + "Message")).toList().size());
	}

	@Test
	public void savedOntologyLoadsInTheOwlApiWithItsRelease() throws Exception {
		OWLOntology ontology = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(
				create(false, interchanges()));
		assertEquals("http://ontology.example/EdiOnto", ontology.getOntologyID().getOntologyIRI().toString());
		OWLAnnotation version = ontology.getAnnotations().iterator().next();
		// as BIpdlvGenerator reads it
		assertEquals("owl:versionInfo", version.getProperty().toString());
		assertEquals("\"D03A\"", version.getValue().toString());
		// The lower bound on logical axioms fails on a file that is close to empty.
		assertTrue(ontology.getLogicalAxiomCount() > 1000);
	}

	@Test
	public void separatorsOfUnaAndReleaseCharacterSplitEachMessage() throws Exception {
		File folder = tmp.newFolder();
		// UNA sets ^ as component separator, | as element separator, comma as decimal mark, # as
		// release character, space as reserved and ~ as segment terminator; CRLF follows some
		// terminators.
		Files.write(new File(folder, "a.edi").toPath(), ("UNA^|,# ~UNB|UNOC^3|S1|R1|20030917^0815|IC#|9~\r\n"
				+ "UNH|1|ORDERS^D^03A^UN~NAD|BY|X#^1^#~#|Y~UNT|3|1~\r\n"
				+ "UNH|2|DESADV^D^03A^UN~BGM|351|DN5~UNT|3|2~UNZ|2|IC#|9~").getBytes("ISO-8859-1"));
		// Without UNA the default separators apply, and the date is kept as written.
		Files.write(new File(folder, "b.edi").toPath(), "UNB+UNOC:3+S2+R2+030918:0900+IC2'UNH+7+INVOIC:D:03A:UN'UNT+2+7'UNZ+1+IC2'"
				.getBytes("ISO-8859-1"));
		EdifactMessages messages = new EdimineOntoTools().getEdifactMessagesFromFolder(folder);
		// One message per UNH across the two files.
		assertEquals(3, messages.size());

		Element first = messages.get(0).getDocumentElement();
		// The released bar stays in the reference as IC|9, and date and time come from separate
		// UNB components.
		assertEquals("ORDERS 1 IC|9 S1 R1 20030917 0815", first.getAttribute("type") + " " + first.getAttribute("ref") + " "
				+ first.getAttribute("interchange") + " " + first.getAttribute("sender") + " " + first.getAttribute("receiver") + " "
				+ first.getAttribute("date") + " " + first.getAttribute("time"));
		// UNH, NAD and UNT count, while UNB and UNZ are not segments of the message.
		assertEquals(3, first.getElementsByTagName("segment").getLength());
		Element nad = (Element) first.getElementsByTagName("segment").item(1);
		assertEquals("NAD", nad.getAttribute("tag"));
		assertEquals(2, nad.getElementsByTagName("element").getLength());
		assertEquals(3, nad.getElementsByTagName("component").getLength());
		// X#^1 keeps its released ^ as text, and #~#|Y yields ~|Y.
		assertEquals("X^1", nad.getElementsByTagName("component").item(1).getTextContent());
		assertEquals("~|Y", nad.getElementsByTagName("component").item(2).getTextContent());

		Element second = messages.get(1).getDocumentElement();
		assertEquals("DESADV 2 IC|9", second.getAttribute("type") + " " + second.getAttribute("ref") + " "
				+ second.getAttribute("interchange"));
		// The second message of the same interchange carries that interchange's attributes as
		// well.
		assertEquals("UNH BGM UNT", tags(second));
		Element third = messages.get(2).getDocumentElement();
		assertEquals("INVOIC 7 IC2 S2 030918", third.getAttribute("type") + " " + third.getAttribute("ref") + " "
				+ third.getAttribute("interchange") + " " + third.getAttribute("sender") + " " + third.getAttribute("date"));
		assertEquals("UNH UNT", tags(third));
	}

	private String tags(Element message) {
		String tags = "";
		for (int i = 0; i < message.getElementsByTagName("segment").getLength(); i++)
			tags += " " + ((Element) message.getElementsByTagName("segment").item(i)).getAttribute("tag");
		return tags.trim();
	}
}
