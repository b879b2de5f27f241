/*
 * Builds an OWL model in Jena's in-memory store. initialize reads a template ontology, and
 * populateOntologyWithMessageStructures adds the release's message types, segments and fields from
 * the EDIFACT directory. applyQualificationHeuristics links fields to their segment's qualifier
 * fields. getEdifactMessagesFromFolder parses raw interchanges into one XML document per message,
 * and readMessagesIntoOntology turns those into interchange, message, segment instance and value
 * individuals. All of these share the one model field, so initialize must come first and close
 * last. readMessagesIntoOntology only records segments and interpretations that the structure and
 * qualification steps have already put into the model.
 */
package at.ac.tuwien.ediminer.edifact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Builds an EDI ontology: the release's message structures (from a template or from the EDIFACT
 * directory), qualification relationships between fields, and the messages of a folder of
 * EDIFACT interchanges as instances; saves it as RDF/XML.
 */
public class EdimineOntoTools {

	/**
	 * The releases that can be handled; a release's index here selects its row of MESSAGE_TYPES.
	 */
	public static final String[] SUPPORTED_EDIFACT_RELEASES = { D0xDataSource.VERSION_D03A };

	/**
	 * The message types whose specifications ship with each supported release, in the same order.
	 */
	private static final String[][] MESSAGE_TYPES = { { "ORDERS", "DESADV", "INVOIC" } };

	/**
	 * Base of every individual and property name; NS adds the fragment separator, giving names of
	 * the form base#local.
	 */
	private static final String baseURI = "http://ontology.example/EdiOnto";
	private static final String NS = baseURI + "#";

	/**
	 * The single Jena model every step works on; it is null until initialize runs.
	 */
	private OntModel model;

	/**
	 * Reads the template ontology from the stream and marks it with the release as owl:versionInfo.
	 */
	public void initialize(String edifactRelease, InputStream template) throws IOException {
		// OWL_MEM is an in-memory OWL model without inference, so the later lookups and contains
		// checks see only asserted statements.
		model = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
		try {
			// Relative IRIs in the template resolve against baseURI, so its classes and properties
			// fall under NS.
			model.read(template, baseURI);
		} finally {
			template.close();
		}
		model.createOntology(baseURI).setVersionInfo(edifactRelease);
	}

	/**
	 * Adds each message type of the release with its segments and their fields, read from the
	 * EDIFACT directory.
	 */
	public void populateOntologyWithMessageStructures(String edifactRelease) {
		// A release missing from SUPPORTED_EDIFACT_RELEASES gives index -1, and the array access
		// throws.
		String[] messageTypes = MESSAGE_TYPES[Arrays.asList(SUPPORTED_EDIFACT_RELEASES).indexOf(edifactRelease)];
		for (String messageType : messageTypes) {
			// A new data source for each type, because D0xDataSource is built for one release and
			// one message type.
			DataSource dataSource = new D0xDataSource(edifactRelease, messageType);
			// createIndividual on a URI already in the model adds to the same resource, and the
			// model holds no duplicate statements, so a repeated run adds nothing new.
			Individual type = model.createIndividual(NS + messageType, model.getOntClass(NS + "MessageType"));
			for (Segment_Spec segmentSpec : dataSource.getSegmentSet()) {
				Individual segment = model.createIndividual(NS + segmentSpec.code, model.getOntClass(NS + "Segment"));
				// Linked before the label check, so a segment shared by several message types is
				// still listed under each of them.
				type.addProperty(property("hasSegment"), segment);
				// a segment shared with an earlier message type has its fields already
				if (segment.hasProperty(RDFS.label))
					continue;
				// This label is what the shared-segment check above tests, so once it is set,
				// later types skip this segment's fields.
				segment.addLabel(segmentSpec.name, null);
				for (DataElement_Spec element : dataSource.getDataElementsFromSegment(segmentSpec.code)) {
					// A composite, whose code starts with a letter, is flattened into one field
					// per component named segment-composite-component; a simple element gives
					// segment-element, e.g. NAD and 3035 give NAD-3035.
					if (isComposite(element.code)) {
						for (DataElement_Spec component : dataSource.getDataElements(element.code))
							addField(dataSource, segment, segmentSpec.code + "-" + element.code + "-" + component.code, component);
					} else {
						addField(dataSource, segment, segmentSpec.code + "-" + element.code, element);
					}
				}
			}
		}
	}

	/**
	 * Creates or reuses the field individual, attaches it to the segment and labels it with the
	 * element's Java name only the first time. Coded elements are flagged with isCoded true, which
	 * applyQualificationHeuristics reads.
	 */
	private void addField(DataSource dataSource, Individual segment, String fieldName, DataElement_Spec spec) {
		Individual field = model.createIndividual(NS + fieldName, model.getOntClass(NS + "Field"));
		segment.addProperty(property("hasField"), field);
		if (!field.hasProperty(RDFS.label))
			field.addLabel(spec.javaName, null);
		if (dataSource.isCodedDataElement(spec.code))
			field.addLiteral(property("isCoded"), true);
	}

	/**
	 * Qualifies every field of a segment by each of its coded fields whose name ends in "Qualifier"
	 * (other than those qualifier fields themselves).
	 */
	public void applyQualificationHeuristics() {
		// Iterates over copied lists (toList), so adding properties inside the loop does not
		// disturb a live Jena iterator.
		for (Resource segment : model.listSubjectsWithProperty(RDF.type, model.getOntClass(NS + "Segment")).toList()) {
			List<Resource> fields = new ArrayList<Resource>();
			List<Resource> qualifiers = new ArrayList<Resource>();
			for (RDFNode node : model.listObjectsOfProperty(segment, property("hasField")).toList()) {
				Resource field = node.asResource();
				if (field.hasLiteral(property("isCoded"), true)
						&& field.getProperty(RDFS.label).getString().endsWith("Qualifier"))
					qualifiers.add(field);
				else
					fields.add(field);
			}
			// Every other field of the segment gets an isQualifiedBy link to every qualifier: 3
			// fields and 2 qualifiers give 6 links. Qualifiers are not linked to one another.
			for (Resource field : fields)
				for (Resource qualifier : qualifiers)
					field.addProperty(property("isQualifiedBy"), qualifier);
		}
	}

	/**
	 * Reads every file of the folder as EDIFACT interchanges, one XML document per message.
	 */
	public EdifactMessages getEdifactMessagesFromFolder(File folder) throws IOException, ParserConfigurationException {
		// One builder serves all files; each message gets its own document from it.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		EdifactMessages messages = new EdifactMessages();
		File[] files = folder.listFiles();
		// The order of listFiles is not fixed, so the files are sorted and messages are added in
		// file name order.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile())
				readInterchanges(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"), builder, messages);
		}
		return messages;
	}

	/**
	 * Splits the text into segments by the separators of its UNA (or the defaults : + ? '), and
	 * adds each message from UNH to UNT with its interchange's UNB data.
	 */
	private void readInterchanges(String text, DocumentBuilder builder, EdifactMessages messages) {
		// The defaults used when the text has no UNA header.
		char componentSeparator = ':', elementSeparator = '+', releaseCharacter = '?', segmentTerminator = '\'';
		text = text.trim();
		// UNA is followed by six service characters at positions 3 to 8; positions 5 and 7 are not
		// used here. The length check guarantees that position 8 exists.
		if (text.startsWith("UNA") && text.length() > 8) {
			componentSeparator = text.charAt(3);
			elementSeparator = text.charAt(4);
			releaseCharacter = text.charAt(6);
			segmentTerminator = text.charAt(8);
			// Drops the UNA header so it is not parsed as a segment.
			text = text.substring(9);
		}

		List<List<List<String>>> segments = new ArrayList<List<List<String>>>();
		List<List<String>> segment = new ArrayList<List<String>>();
		List<String> element = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A release character makes the next character plain text, even when that character is
			// a separator; a release character at the very end is kept as text.
			if (c == releaseCharacter && i + 1 < text.length()) {
				value.append(text.charAt(++i));
			} else if (c == componentSeparator || c == elementSeparator || c == segmentTerminator) {
				element.add(value.toString());
				value.setLength(0);
				if (c != componentSeparator) {
					segment.add(element);
					element = new ArrayList<String>();
				}
				if (c == segmentTerminator) {
					segments.add(segment);
					segment = new ArrayList<List<String>>();
				}
			} else if ((c == '\r' || c == '\n') && segment.isEmpty() && element.isEmpty() && value.length() == 0) {
				// line break between segments
			} else {
				value.append(c);
			}
		}

		// unb holds the latest UNB, so each message takes the data of its own interchange; message
		// is the open UNH..UNT message, or null outside one. Text after the last terminator never
		// reaches segments.
		List<List<String>> unb = null;
		Element message = null;
		for (List<List<String>> s : segments) {
			// A terminator always adds the current element, so every segment has at least one
			// value and this lookup cannot fail.
			String tag = s.get(0).get(0);
			if (tag.equals("UNB")) {
				unb = s;
			} else if (tag.equals("UNH")) {
				Document document = builder.newDocument();
				message = document.createElement("message");
				// UNH element 1 is the message reference; the first component of element 2 is the
				// message type, such as ORDERS.
				message.setAttribute("type", get(s, 2, 0));
				message.setAttribute("ref", get(s, 1, 0));
				// UNB element 2 is the sender, 3 the recipient, 4 the date and time as two
				// components, and 5 the control reference; get returns "" when the UNB is missing
				// or short.
				message.setAttribute("interchange", get(unb, 5, 0));
				message.setAttribute("sender", get(unb, 2, 0));
				message.setAttribute("receiver", get(unb, 3, 0));
				message.setAttribute("date", get(unb, 4, 0));
				message.setAttribute("time", get(unb, 4, 1));
				document.appendChild(message);
				messages.add(document);
			}
			// Segments outside UNH..UNT, such as UNB and UNZ, are not stored.
			if (message == null)
				continue;
			Document document = message.getOwnerDocument();
			Element segmentElement = document.createElement("segment");
			segmentElement.setAttribute("tag", tag);
			// The tag, element 0, is already stored as an attribute, so only the elements after it
			// become children.
			for (List<String> e : s.subList(1, s.size())) {
				Element elementElement = document.createElement("element");
				for (String component : e) {
					Element componentElement = document.createElement("component");
					componentElement.setTextContent(component);
					elementElement.appendChild(componentElement);
				}
				segmentElement.appendChild(elementElement);
			}
			message.appendChild(segmentElement);
			// UNT is appended before the message closes, so it belongs to the message.
			if (tag.equals("UNT"))
				message = null;
		}
	}

	/**
	 * The component of the segment's element (the tag being element 0), or "" when not sent.
	 */
	private String get(List<List<String>> segment, int element, int component) {
		// Both a null segment (no UNB seen yet) and a segment that stops early give "".
		if (segment == null || segment.size() <= element || segment.get(element).size() <= component)
			return "";
		return segment.get(element).get(component);
	}

	/**
	 * Adds the interchange, message, segment instance, raw value, resolved value and interpretation
	 * individuals of the messages.
	 */
	public void readMessagesIntoOntology(String edifactRelease, EdifactMessages messages) {
		// Data sources are cached by message type, so each type's directory is loaded once for all
		// its messages.
		Hashtable<String, DataSource> dataSources = new Hashtable<String, DataSource>();
		for (Document document : messages) {
			Element message = document.getDocumentElement();
			String type = message.getAttribute("type");
			if (!dataSources.containsKey(type))
				dataSources.put(type, new D0xDataSource(edifactRelease, type));
			DataSource dataSource = dataSources.get(type);

			// an interchange control reference is unique per sender only
			String interchangeRef = name(message.getAttribute("sender") + "-" + message.getAttribute("interchange"));
			Individual interchange = model.createIndividual(NS + "Interchange-" + interchangeRef, model.getOntClass(NS + "Interchange"));
			interchange.addProperty(property("hasSender"), message.getAttribute("sender"));
			interchange.addProperty(property("hasReceiver"), message.getAttribute("receiver"));
			// toDateTime needs both date and time; an empty value from a missing UNB makes
			// substring throw.
			interchange.addProperty(property("hasTimestamp"), model.createTypedLiteral(
					toDateTime(message.getAttribute("date"), message.getAttribute("time")), XSDDatatype.XSDdateTime));

			// The type is part of the name, so messages of different types with the same reference
			// in one interchange get separate individuals.
			String messageId = type + "-" + interchangeRef + "-" + name(message.getAttribute("ref"));
			Individual msg = model.createIndividual(NS + "Message-" + messageId, model.getOntClass(NS + "Message"));
			// A plain resource, not a new individual: the type individual comes from
			// populateOntologyWithMessageStructures.
			Resource messageType = model.createResource(NS + type);
			msg.addProperty(property("isOfMessageType"), messageType);
			msg.addProperty(property("containedIn"), interchange);
			msg.addProperty(property("hasMessageReference"), message.getAttribute("ref"));

			// The segments come in document order, so n+1 is the segment's position in the
			// message, with UNH as 1.
			NodeList segments = message.getElementsByTagName("segment");
			for (int n = 0; n < segments.getLength(); n++) {
				Element segment = (Element) segments.item(n);
				String tag = segment.getAttribute("tag");
				NodeList elements = segment.getElementsByTagName("element");
				// The BGM document name code and number are copied onto the message before the
				// structure check below, so they are kept even when BGM is not in the type's
				// structure.
				if (tag.equals("BGM")) {
					msg.addProperty(property("hasDocumentNameCode"), componentText(elements, 0, 0));
					msg.addProperty(property("hasDocumentNumber"), componentText(elements, 1, 0));
				}
				Resource segmentType = model.createResource(NS + tag);
				// Segments not listed for the message type, including UNH and UNT unless they are
				// listed, get no instance or values.
				if (!model.contains(messageType, property("hasSegment"), segmentType))
					continue;

				String segmentId = messageId + "-" + (n + 1);
				Individual segmentInstance = model.createIndividual(NS + "SegmentInstance-" + segmentId, model.getOntClass(NS + "SegmentInstance"));
				segmentInstance.addProperty(property("hasSegmentPath"), segmentType);
				segmentInstance.addProperty(property("containedIn"), msg);
				msg.addProperty(property("containsSegmentInstance"), segmentInstance);

				// each value sent: field name, data element code, element position, text
				List<String[]> values = new ArrayList<String[]>();
				Vector<DataElement_Spec> specs = dataSource.getDataElementsFromSegment(tag);
				// The message's element e is matched by position with the e-th specification,
				// counting from 0 after the tag; elements beyond the specification are ignored.
				for (int e = 0; e < elements.getLength() && e < specs.size(); e++) {
					DataElement_Spec spec = specs.get(e);
					if (isComposite(spec.code)) {
						Vector<DataElement_Spec> componentSpecs = dataSource.getDataElements(spec.code);
						// Every component is listed even when not sent; those have text "" and are
						// skipped below.
						for (int c = 0; c < componentSpecs.size(); c++)
							values.add(new String[] { tag + "-" + spec.code + "-" + componentSpecs.get(c).code,
									componentSpecs.get(c).code, "" + e, componentText(elements, e, c) });
					} else {
						values.add(new String[] { tag + "-" + spec.code, spec.code, "" + e, componentText(elements, e, 0) });
					}
				}

				// Counts repeats of a field name within the segment, so the second value of one
				// field gets the suffix -2 while the first has none.
				Hashtable<String, Integer> occurrences = new Hashtable<String, Integer>();
				for (String[] value : values) {
					if (value[3].equals(""))
						continue;
					Integer occurrence = occurrences.containsKey(value[0]) ? occurrences.get(value[0]) + 1 : 1;
					occurrences.put(value[0], occurrence);
					String valueId = segmentId + "-" + value[0] + (occurrence > 1 ? "-" + occurrence : "");
					Resource field = model.createResource(NS + value[0]);

					addValue("RawValue-" + valueId, "RawValue", value[3], msg, segmentInstance, segmentType, field);
					// For a coded element, the code list meaning is stored as a ResolvedValue, and
					// the code that was sent is kept as asPrefix.
					if (dataSource.isCodedDataElement(value[1]))
						addValue("ResolvedValue-" + valueId, "ResolvedValue", dataSource.getCodeMeaning(value[1], value[3]), msg,
								segmentInstance, segmentType, field).addProperty(property("asPrefix"), value[3]);

					// Interpretations come only from isQualifiedBy links, so
					// applyQualificationHeuristics must have run on the model first.
					for (RDFNode qualifier : model.listObjectsOfProperty(field, property("isQualifiedBy")).toList()) {
						String[] qualifierValue = null;
						// Takes the first sent value of the qualifier field; it is replaced only
						// by a later one in the same element position as this value, when the
						// first one is not in that position.
						for (String[] candidate : values) {
							if (candidate[0].equals(qualifier.asResource().getLocalName()) && !candidate[3].equals("")
									&& (qualifierValue == null || candidate[2].equals(value[2]) && !qualifierValue[2].equals(value[2])))
								qualifierValue = candidate;
						}
						if (qualifierValue == null)
							continue;
						// The meaning joins the qualifier's code and its code list meaning with
						// '_', e.g. code BY with meaning Buyer gives BY_Buyer.
						addValue("Interpretation-" + valueId + "-" + qualifierValue[1], "Interpretation", value[3], msg, segmentInstance,
								segmentType, field).addProperty(property("hasMeaning"),
								qualifierValue[3] + "_" + dataSource.getCodeMeaning(qualifierValue[1], qualifierValue[3]));
					}
				}
			}
		}
	}

	/**
	 * Creates a value individual of the given class with its text, segment and field paths, links
	 * it both ways with the message, and returns it so callers can add asPrefix or hasMeaning.
	 */
	private Individual addValue(String name, String className, String text, Individual message, Individual segmentInstance,
			Resource segmentType, Resource field) {
		Individual value = model.createIndividual(NS + name, model.getOntClass(NS + className));
		value.addProperty(property("hasValue"), text);
		value.addProperty(property("hasSegmentPath"), segmentType);
		value.addProperty(property("hasFieldPath"), field);
		value.addProperty(property("containedInSegmentInstance"), segmentInstance);
		value.addProperty(property("containedIn"), message);
		message.addProperty(property("containsValue"), value);
		return value;
	}

	/**
	 * The text of the component of the element (both counted from 0), or "" when not sent.
	 */
	private String componentText(NodeList elements, int element, int component) {
		if (element >= elements.getLength())
			return "";
		// Only this element's components, in order; asking past the last component gives "".
		NodeList components = ((Element) elements.item(element)).getElementsByTagName("component");
		return component < components.getLength() ? components.item(component).getTextContent() : "";
	}

	/**
	 * UNB date YYMMDD or CCYYMMDD and time HHMM as xsd:dateTime.
	 */
	private String toDateTime(String date, String time) {
		// A two-digit year below 70 gets century 20, and 70 or above gets 19. The eight date
		// digits and the HHMM time are then cut into CCYY-MM-DDTHH:MM:00, with seconds always 00.
		if (date.length() == 6)
			date = (Integer.parseInt(date.substring(0, 2)) < 70 ? "20" : "19") + date;
		return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8) + "T" + time.substring(0, 2) + ":"
				+ time.substring(2, 4) + ":00";
	}

	/**
	 * A reference as part of an individual's name: characters not allowed there become '_'.
	 */
	private String name(String reference) {
		// Keeps letters, digits, '_', '.' and '-'; a space or '/' becomes '_'.
		return reference.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	private boolean isComposite(String code) {
		// Composite codes start with a letter (C082) and simple element codes with a digit (3035);
		// an empty code throws here.
		return Character.isLetter(code.charAt(0));
	}

	/**
	 * getProperty gives a property in NS whether or not the template declares it.
	 */
	private Property property(String localName) {
		return model.getProperty(NS + localName);
	}

	/**
	 * Writes the ontology as RDF/XML, with the namespace as xml:base.
	 */
	public void saveModelToDisk(File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// xmlbase makes the written file declare baseURI, so names under it can be written
			// relative to it.
			RDFWriter writer = model.getWriter("RDF/XML-ABBREV");
			writer.setProperty("xmlbase", baseURI);
			// Only the base model is written, so statements of imported ontologies are left out.
			writer.write(model.getBaseModel(), out, baseURI);
		} finally {
			out.close();
		}
	}

	public void close() {
		// After close, the object needs initialize again before any other step.
		model.close();
	}
}
