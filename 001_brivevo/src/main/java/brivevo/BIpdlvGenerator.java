/*
 * Turns a set of OWL data ontologies into DLV datalog programs and a concept tree, all inside the
 * constructor. For each input file it reads the owl:versionInfo value, compiles the ontology into
 * datalog under Data/, and then queries the file with SPARQL for its message types. For each
 * message type it loads that type's meta ontology and runs the create methods and findbifact.
 * These methods add rules to bicontent, concept names to allconcepts, hasSubConcept facts to
 * bifact, and nodes to map. All four collections keep growing across files, while ontology,
 * version and prefixDataOnt are reset for each file and must be set before the create methods run.
 * After the last file it writes BIOntology.pdlv and EmptyRules.pdlv, runs BIDLVReasoner, and hands
 * map and the reasoner's results to BITreeGenerator and BIFactGenerator.
 */
package brivevo;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.util.FileManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import org.semanticweb.drew.dlprogram.format.DLProgramStorer;
import org.semanticweb.drew.dlprogram.format.RLProgramStorerImpl;
import org.semanticweb.drew.dlprogram.model.ProgramStatement;
import org.semanticweb.drew.ldlp.reasoner.LDLPOntologyCompiler;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.expression.ParserException;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom;
import org.semanticweb.owlapi.model.OWLAnnotationProperty;
import org.semanticweb.owlapi.model.OWLAnnotationValue;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.vocab.Namespaces;

/**
 * The public methods rely on fields that the constructor fills (the prefixes, ontology, bifact,
 * allconcepts and map), so they only work as steps inside the constructor's loop.
 */
public class BIpdlvGenerator {

	/**
	 * Message types already handled in earlier files; the constructor uses it so that
	 * blank-concept rules, which do not depend on the version, are generated once per message
	 * type.
	 */
	private ArrayList<String> messagetypes; // to store all message types of a version
	/**
	 * Names that get a notempty_/empty_ rule pair in writeBIemptyCheckingRules; every add is
	 * guarded by contains, so each name appears once.
	 */
	private ArrayList<String> allconcepts; // to store all concepts of the final BI ontology
	private OWLOntologyManager manager;
	private OWLOntology ontology; // ontology imported from OWL files
	private OWLDataFactory factory; // for manager

	private String ontIRI; // ontology IRI

	/**
	 * Receives every rule the create methods build; only the subconcept rules are checked with
	 * contains, so the other rules can repeat when a message type appears in several files.
	 */
	private ArrayList<String> bicontent; // to save BI rules, inferred facts not included
	/**
	 * Written to BIOntology.pdlv ahead of bicontent.
	 */
	private ArrayList<String> dlprefixcontent; // partial datalog rules generated from the data ontology
	/**
	 * Filled by writeBIemptyCheckingRules and then written out as EmptyRules.pdlv.
	 */
	private ArrayList<String> emptycheckingrulecontent;
	// partial datalog rules for checking the empty concepts
	private ArrayList<String> bifact; // BI facts, including children concept and segment group etc.

	/**
	 * Jena model of the current input file, reloaded for each file, which the coded and qualified
	 * concept queries search for actual codes and meanings.
	 */
	private Model dataontology; // data ontology model
	/**
	 * Meta ontology of the current message type; the blank, valued, coded, qualified and subgroup
	 * queries all run against it.
	 */
	private Model metaontology; // EDImine BI ontology
	/**
	 * Reset to null for each file and then taken from owl:versionInfo; it becomes part of the
	 * Data/ file name and of the meta:Mapping<version> class in every mapping query.
	 */
	private String version;
	private String prefixOWL; // prefix for the OWL vocabularies
	private String prefixDataOnt; // prefix for data ontology
	private String prefixMetaOnt; // prefix for BI ontology
	private String prefixRDF;
	private String dlv;
	/**
	 * Local name of the current message type, used to build the path of the meta ontology file.
	 */
	private String messagetype;

	private static final String PREFIX_SEP = "____";

	/**
	 * One tree node per concept name, shared by all files and message types, so repeated names
	 * reuse the same node and keep collecting children; this map is what BITreeGenerator and
	 * BIFactGenerator receive.
	 */
	private Map<String, DefaultMutableTreeNode> map = new HashMap<>();

	// class constructor
	public BIpdlvGenerator(ArrayList<String> filelocations, String metapath, String outputpath,
			String dlvpath) throws OWLOntologyCreationException {
		// SPARQL prefixes
		this.prefixOWL = "PREFIX owl: <http://www.w3.org/2002/07/owl#> ";
		// The four prefix strings are concatenated in front of each SPARQL query, so each one ends
		// with a space to keep it apart from the next part.
		this.prefixRDF = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ";
		this.prefixMetaOnt = "PREFIX meta: <http://edimine.ec.tuwien.ac.at/EdiBIOnto#> ";
		this.allconcepts = new ArrayList<String>();
		this.bicontent = new ArrayList<String>();
		this.dlprefixcontent = new ArrayList<String>();
		this.emptycheckingrulecontent = new ArrayList<String>();
		this.bifact = new ArrayList<String>();
		// Kept in the field, but the constructor passes dlvpath itself on to the reasoner and to
		// BIFactGenerator.
		this.dlv = dlvpath;
		this.messagetypes = new ArrayList<String>();

		this.manager = OWLManager.createOWLOntologyManager(); // Create an ontology manager
		this.factory = manager.getOWLDataFactory(); // Create an OWLDataFactory, a generic factory for creating OWLAPI objects

		// Each file is handled fully, from ontology load through fact generation, before the next
		// one starts; the shared lists only grow.
		for (String filelocation : filelocations) {
			// Clearing the version means a file with no versionInfo does not inherit the previous
			// file's value; it stays null instead, which string concatenation prints as "null" in
			// the file name and the mapping class.
			this.version = null;
			/*
			* load data ontology files
			* */
			File ontfile = new File(filelocation); // Create a file object for ontfile path
			// A load failure is not caught here, so it leaves the constructor as
			// OWLOntologyCreationException and stops all remaining files.
			this.ontology = this.manager.loadOntologyFromOntologyDocument(ontfile); // Load an ontology from a document
			this.ontIRI = this.ontology.getOntologyID().getOntologyIRI().toString();
			// Used only by the fallback loop below, which compares properties as objects rather
			// than by their printed form.
			OWLAnnotationProperty versionInfoProperty = factory.getOWLAnnotationProperty(IRI.create(Namespaces.OWL + "versionInfo"));
			Set<OWLAnnotation> annotations = this.ontology.getAnnotations();
			// Collects the annotation assertions whose subject is the ontology IRI, as opposed to
			// the ontology-level annotations read above.
			Set<OWLAnnotationAssertionAxiom> annotationAssertionAxioms = this.ontology.getAnnotationAssertionAxioms(this.ontology.getOntologyID().getOntologyIRI());
			// The property is matched by its printed form, ignoring case; if several versionInfo
			// annotations exist, the last one read wins.
			for (OWLAnnotation annotation : annotations) {
				if (annotation.getProperty().toString().equalsIgnoreCase("owl:versionInfo")) {
					String annotationvalue = annotation.getValue().toString();
					// A literal gives its text alone, without a language tag or datatype; for other
					// values the first and last character of the printed form are dropped.
					this.version = annotation.getValue() instanceof OWLLiteral ? ((OWLLiteral) annotation.getValue()).getLiteral()
							: annotationvalue.substring(1, annotationvalue.length() - 1);
					System.out.println(this.version);
				}
			}
			System.err.println("Version" + this.version);
			// fall back to the annotation assertion axioms of the ontology IRI
			if (this.version == null) {
				// Runs only when no ontology annotation gave a version; values that are not
				// literals are skipped but still trigger the print, and the last literal found
				// wins.
				for (OWLAnnotationAssertionAxiom ax : annotationAssertionAxioms) {
					if (ax.getProperty().equals(versionInfoProperty)) {
						OWLAnnotationValue value = ax.getValue();
						if (value instanceof OWLLiteral) {
							version = ((OWLLiteral) value).getLiteral();
						}
						System.out.println(this.version);
					}
				}
			}
			System.err.println("Version" + this.version);

			this.prefixDataOnt = "PREFIX data: <" + ontIRI + "#> ";

			// write ontology rules
			String[] temp = ontfile.getName().split("\\."); // file name without extension
			// temp[0] is the text before the first dot, so "orders.v1.owl" with version "2.1"
			// gives "orders_2.1", written as Data/orders_2.1.pdlv.
			String datafilename = temp[0] + "_" + this.version; // file name plus version
			// Must come after the ontology has been loaded, because writedataontology compiles
			// this.ontology and not a file path.
			writedataontology(datafilename, outputpath);

			// The same file is loaded a second time as a Jena model, because the rule-building
			// methods query it with SPARQL rather than through OWL API.
			this.dataontology = FileManager.get().loadModel("file:" + filelocation); // load the data ontology as a model

			// Each distinct object of data:isOfMessageType in the data file is treated as one
			// message type.
			String messageTypesQuery = prefixRDF + prefixMetaOnt + prefixDataOnt + prefixOWL + "SELECT DISTINCT ?X " + "WHERE {"
					+ "?Y data:isOfMessageType ?X " + "}";

			Query messagetypeq = QueryFactory.create(messageTypesQuery);
			QueryExecution messagetypeqe = QueryExecutionFactory.create(messagetypeq, dataontology);
			ResultSet messagetypers = messagetypeqe.execSelect();

			while (messagetypers.hasNext()) {
				QuerySolution solution = messagetypers.next();
				this.messagetype = solution.getResource("X").getLocalName();
				System.out.println("Creating BI concepts of " + this.messagetype + " version:" + this.version);

				// Any failure for one message type, such as a missing meta file, is printed and
				// skipped; rules and facts added before the failure stay in the lists, and the
				// loop goes on with the next message type. The meta file is found at metapath +
				// type + "meta.owl", so metapath "/m/" and type "INV" give "/m/INVmeta.owl", which
				// means metapath must end with a separator.
				try {
					// load the EDImine BI ontology file of this message type
					this.metaontology = FileManager.get().loadModel("file:" + metapath + messagetype + "meta" + ".owl");

					// The first and last branches do the same work: a message type not yet seen
					// gets blank-concept rules and is recorded, while a type seen in an earlier
					// file only gets the version-dependent valued, coded and qualified rules
					// again.
					if (messagetypes.isEmpty()) {
						createblankconcept(this.dataontology, this.metaontology, this.bicontent);
						createvaluedconcept(this.dataontology, this.metaontology, this.bicontent, this.version);
						createcodedconcept(this.dataontology, this.metaontology, this.bicontent, this.version);
						createqualifiedconcept(this.dataontology, this.metaontology, this.bicontent, this.version);
						messagetypes.add(messagetype);
					} else if (messagetypes.contains(messagetype)) {
						createvaluedconcept(this.dataontology, this.metaontology, this.bicontent, this.version);
						createcodedconcept(this.dataontology, this.metaontology, this.bicontent, this.version);
						createqualifiedconcept(this.dataontology, this.metaontology, this.bicontent, this.version);
					} else {
						createblankconcept(this.dataontology, this.metaontology, this.bicontent);
						createvaluedconcept(this.dataontology, this.metaontology, this.bicontent, this.version);
						createcodedconcept(this.dataontology, this.metaontology, this.bicontent, this.version);
						createqualifiedconcept(this.dataontology, this.metaontology, this.bicontent, this.version);
						messagetypes.add(messagetype);
					}


					// generate facts
					findbifact(this.metaontology, this.version);
					System.out.println("this is: " + this.messagetype + " of version: " + this.version);
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
				}
			}
			// Removing the ontology leaves the manager holding only the current file's ontology
			// when the next file is loaded.
			manager.removeOntology(this.ontology); // remove ontology; then manager becomes empty; for the next one
		}

		// Runs once, after every file, so the single BIOntology.pdlv holds the rules of all files
		// and versions.
		writebiontology(this.dlprefixcontent, this.bicontent, outputpath);
		writeBIemptyCheckingRules(this.allconcepts, outputpath);

		// The reasoner is started only after both rule files have been written to outputpath.
		BIDLVReasoner bireasoner = new BIDLVReasoner();
		bireasoner.dlvreason(outputpath, dlvpath);

		// Both generators are built only for their constructors' effects; the instances are not
		// kept.
		new BITreeGenerator(map, outputpath, bireasoner.getEmptyConcepts());

		new BIFactGenerator(map, outputpath, bireasoner.getNotEmptyConcepts(), this.bifact, dlvpath);
	}

	// create B-rules
	public void createblankconcept(Model data, Model meta, ArrayList<String> output) {

		// Selects every pair of a meta:BlankConcept and one of its meta:hasSubConcept values, so a
		// blank concept with three subconcepts yields three rows.
		String blankconceptQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?Y " + "WHERE {" + "?X rdf:type meta:BlankConcept ."
				+ "?X meta:hasSubConcept ?Y " + "}";
		Query blankconceptq = QueryFactory.create(blankconceptQuery);
		QueryExecution blankconceptqe = QueryExecutionFactory.create(blankconceptq, meta);
		ResultSet blankconcepts = blankconceptqe.execSelect();
		while (blankconcepts.hasNext()) {
			QuerySolution solution = blankconcepts.next();
			String superconcept = solution.getResource("X").getLocalName();
			String subconcept = solution.getResource("Y").getLocalName();

			// For super A and sub B this gives "A(X) :- B(X).", meaning every B is an A.
			String statement = superconcept + "(X) :- " + subconcept + "(X).";
			// The rule already being in output decides whether the hasSubConcept fact is added, so
			// each edge gives one fact even across files; the fact looks like hasSubConcept("'A'",
			// "'B'").
			if (!output.contains(statement)) {
				output.add(statement);
				// add it to fact list
				bifact.add("hasSubConcept(\"'" + superconcept + "'\", \"'" + subconcept + "'\").");
			}

			// construct tree
			DefaultMutableTreeNode node1, node2;
			// Looking the names up in map reuses the nodes, so the same concept from different
			// rows or files grows one node.
			if (map.containsKey(superconcept)) {
				node1 = map.get(superconcept);
			} else {
				node1 = new DefaultMutableTreeNode(superconcept);
				map.put(superconcept, node1);
			}
			if (map.containsKey(subconcept)) {
				node2 = map.get(subconcept);
			} else {
				node2 = new DefaultMutableTreeNode(subconcept);
				map.put(subconcept, node2);
			}
			// DefaultMutableTreeNode.add first detaches the child from any earlier parent, so a
			// subconcept listed under two blank concepts ends up only under the one added last.
			node1.add(node2);

			// Only the superconcept is recorded here; a subconcept gets an empty-check rule only
			// if some other method adds its name.
			if (!allconcepts.contains(superconcept)) {
				allconcepts.add(superconcept);
			}
		}
	}

	/**
	 * The data parameter is not read here; the meta ontology alone decides the rules.
	 */
	public void createvaluedconcept(Model data, Model meta, ArrayList<String> output, String version) {

		// Joins each meta:ValuedConcept with its mappings typed meta:Mapping<version>, for example
		// meta:MappingV1 for version "V1"; one rule is built for each pair of segment path and
		// field path.
		String valuedconceptQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?Y ?S ?F " + "WHERE {"
				+ "?X rdf:type meta:ValuedConcept ." + "?Y meta:mappingOf ?X ." + "?Y rdf:type meta:Mapping" + version + " ."
				+ "?Y meta:segmentPath ?S ." + "?Y meta:fieldPath ?F " + "}";
		Query valuedconceptq = QueryFactory.create(valuedconceptQuery);
		QueryExecution valuedconceptqe = QueryExecutionFactory.create(valuedconceptq, meta);
		ResultSet valuedconcepts = valuedconceptqe.execSelect();
		while (valuedconcepts.hasNext()) {
			QuerySolution solution = valuedconcepts.next();
			String concept = solution.getResource("X").getLocalName();
			String segmentPath = solution.getLiteral("S").toString();
			String fieldPath = solution.getLiteral("F").toString();

			// For concept C, segment path s and field path f this gives: C(X) :- RawValue(X),
			// hasSegmentPath(X,"s"), hasFieldPath(X,"f").
			String statement = concept + "(X) :- " + "RawValue" + "(X), " + "hasSegmentPath(X,\"" + segmentPath + "\"), "
					+ "hasFieldPath(X,\"" + fieldPath + "\").";
			output.add(statement);

			if (!allconcepts.contains(concept)) {
				allconcepts.add(concept);
			}

			// The follow-up queries address the mapping as meta:<local name>, so they only find
			// mappings whose IRI lies in the meta namespace.
			String mapping = solution.getResource("Y").getLocalName();
			String mappingunitQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?F ?Z " + "WHERE {" + "meta:" + mapping
					+ " meta:hasQuantityUnit ?X ." + "?X meta:fieldPath ?F ." + "?X meta:controlLevel ?Z " + "}";

			Query unitq = QueryFactory.create(mappingunitQuery);
			QueryExecution unitqe = QueryExecutionFactory.create(unitq, meta);
			ResultSet units = unitqe.execSelect();
			while (units.hasNext()) {
				QuerySolution unitsolution = units.next();
				String unitfieldPath = unitsolution.getLiteral("F").toString();
				String unitcontrolLevel = unitsolution.getLiteral("Z").toString();

				// The unit value is identified by its field path alone, with no segment path.
				String statement1 = "QuantityUnit(X) :- RawValue(X), hasFieldPath(X,\"" + unitfieldPath + "\").";

				// Only the Segment control level produces rules; for any other level neither the
				// QuantityUnit rule nor the link rule is added.
				if (unitcontrolLevel.equals("Segment")) {
					// Links a value X at the concept's own field path, not the unit's, to a unit Y
					// that sits in the same segment instance.
					String statement2 = "hasQuantityUnit(X, Y) :- containedInSegmentInstance(X, Z), containedInSegmentInstance(Y, Z), hasFieldPath(X,\""
							+ fieldPath + "\"), QuantityUnit(Y).";
					output.add(statement1);
					output.add(statement2);
				}
			}

			// mapping currency
			String mappingcurrencyQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?F ?S ?Z " + "WHERE {" + "meta:"
					+ mapping + " meta:hasCurrency ?X ." + "?X meta:fieldPath ?F ." + "?X meta:segmentPath ?S ."
					+ "?X meta:controlLevel ?Z " + "}";

			Query currencyq = QueryFactory.create(mappingcurrencyQuery);
			QueryExecution currencyqe = QueryExecutionFactory.create(currencyq, meta);
			ResultSet currencies = currencyqe.execSelect();
			while (currencies.hasNext()) {
				QuerySolution currencysolution = currencies.next();
				String currencyfieldPath = currencysolution.getLiteral("F").toString();
				String currencysegmentPath = currencysolution.getLiteral("S").toString();
				String currencycontrolLevel = currencysolution.getLiteral("Z").toString();

				// The currency value is identified by both its segment path and its field path,
				// unlike the unit rule above.
				String statement1 = "Currency(X) :- RawValue(X), hasSegmentPath(X,\"" + currencysegmentPath + "\"), "
						+ "hasFieldPath(X,\"" + currencyfieldPath + "\").";

				// The three control levels widen the scope in which X and its currency Y must
				// meet: the same segment instance, the segment group holding X's segment, or the
				// same Message; any other level adds nothing.
				if (currencycontrolLevel.equals("Segment")) {
					String statement2 = "hasCurrency(X, Y) :- containedInSegmentInstance(X, Z), containedInSegmentInstance(Y, Z), hasFieldPath(X,\""
							+ fieldPath + "\"), Currency(Y).";
					output.add(statement1);
					output.add(statement2);
				} else if (currencycontrolLevel.equals("SegmentGroup")) {
					String statement2 = "hasCurrency(X, Y) :- containedInSegmentGroupInstance(SX, SG), containedInSegmentInstance(X, SX), hasFieldPath(X,\""
							+ fieldPath + "\"), containedIn(Y, SG), Currency(Y).";
					output.add(statement1);
					output.add(statement2);
				} else if (currencycontrolLevel.equals("Message")) {
					String statement2 = "hasCurrency(X, Y) :- containedIn(X, M), containedIn(Y, M), Message(M), hasFieldPath(X,\""
							+ fieldPath + "\"), Currency(Y).";
					output.add(statement1);
					output.add(statement2);
				}
			}
		}
	}

	/**
	 * Works like createvaluedconcept but on meta:CodedConcept over ResolvedValue, and also derives
	 * one subconcept for each code found in the data model.
	 */
	public void createcodedconcept(Model data, Model meta, ArrayList<String> output, String version) {

		String codedconceptQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?Y ?S ?F " + "WHERE {"
				+ "?X rdf:type meta:CodedConcept ." + "?Y meta:mappingOf ?X ." + "?Y rdf:type meta:Mapping" + version + " ."
				+ "?Y meta:segmentPath ?S ." + "?Y meta:fieldPath ?F " + "}";

		Query codedconceptq = QueryFactory.create(codedconceptQuery);
		QueryExecution codedconceptqe = QueryExecutionFactory.create(codedconceptq, meta);
		ResultSet codedconcepts = codedconceptqe.execSelect();
		while (codedconcepts.hasNext()) {
			QuerySolution solution = codedconcepts.next();
			String concept = solution.getResource("X").getLocalName();
			String segmentPath = solution.getLiteral("S").toString();
			String fieldPath = solution.getLiteral("F").toString();

			// Rule shape: C(X) :- ResolvedValue(X), hasSegmentPath(X,"s"), hasFieldPath(X,"f").
			String statement = concept + "(X) :- " + "ResolvedValue" + "(X), " + "hasSegmentPath(X,\"" + segmentPath + "\"), "
					+ "hasFieldPath(X,\"" + fieldPath + "\").";
			output.add(statement);

			DefaultMutableTreeNode node1;
			// The node is created even when the data holds no codes, so every coded concept
			// appears in map.
			if (map.containsKey(concept)) {
				node1 = map.get(concept);
			} else {
				node1 = new DefaultMutableTreeNode(concept);
				map.put(concept, node1);
			}

			if (!allconcepts.contains(concept)) {
				allconcepts.add(concept);
			}

			/*
			  join existing available values in the dataontology
			 */
			String availableResolvedValues = prefixRDF + prefixMetaOnt + prefixDataOnt + prefixOWL + "SELECT DISTINCT ?X "
					+ "WHERE {" + "?Y rdf:type data:ResolvedValue ." + "?Y data:hasSegmentPath data:" + segmentPath + " ."
					+ "?Y data:hasFieldPath data:" + fieldPath + " ." + "?Y data:asPrefix ?X " + "}";
			// The path literals from the meta ontology are reused as local names in the data
			// namespace (data:<segmentPath>, data:<fieldPath>), so the data model must name its
			// path resources the same way.
			Query codeq = QueryFactory.create(availableResolvedValues);
			QueryExecution codeqe = QueryExecutionFactory.create(codeq, data);
			ResultSet codes = codeqe.execSelect();

			while (codes.hasNext()) {
				QuerySolution codesolution = codes.next();
				String code = codesolution.getLiteral("X").toString();

				// Concept C with code "7" gives the subconcept C_7.
				String newconcept = concept + "_" + code;

				if (!allconcepts.contains(newconcept)) {
					allconcepts.add(newconcept);
				}

				// For C and "7" this gives: C_7(X) :- C(X), asPrefix(X,"'7'"). The code is matched
				// inside single quotes.
				String newconceptstatement = newconcept + "(X) :- " + concept + "(X), " + "asPrefix(X,\"'" + code + "'\").";
				output.add(newconceptstatement);

				// Only the first time this subconcept rule is seen does it add the fact and the
				// tree edge, so a code found again in a later file adds nothing new here.
				String subconceptstatement = concept + "(X) :- " + newconcept + "(X).";
				if (!output.contains(subconceptstatement)) {
					output.add(subconceptstatement);
					// add this fact to list
					bifact.add("hasSubConcept(\"'" + concept + "'\", \"'" + newconcept + "'\").");
					// construct tree
					DefaultMutableTreeNode node2;
					if (map.containsKey(concept + "_" + code)) {
						node2 = map.get(concept + "_" + code);
					} else {
						node2 = new DefaultMutableTreeNode(concept + "_" + code);
						map.put(concept + "_" + code, node2);
					}
					node1.add(node2);
				}
			}

			// mapping quantity unit
			String mapping = solution.getResource("Y").getLocalName();
			// The unit and currency rules below follow the same control-level cases as in
			// createvaluedconcept.
			String mappingunitQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?F ?Z " + "WHERE {" + "meta:" + mapping
					+ " meta:hasQuantityUnit ?X ." + "?X meta:fieldPath ?F ." + "?X meta:controlLevel ?Z " + "}";

			Query unitq = QueryFactory.create(mappingunitQuery);
			QueryExecution unitqe = QueryExecutionFactory.create(unitq, meta);
			ResultSet units = unitqe.execSelect();
			while (units.hasNext()) {
				QuerySolution unitsolution = units.next();
				String unitfieldPath = unitsolution.getLiteral("F").toString();
				String unitcontrolLevel = unitsolution.getLiteral("Z").toString();

				String statement1 = "QuantityUnit(X) :- RawValue(X), hasFieldPath(X,\"" + unitfieldPath + "\").";

				if (unitcontrolLevel.equals("Segment")) {
					String statement2 = "hasQuantityUnit(X, Y) :- containedInSegmentInstance(X, Z), containedInSegmentInstance(Y, Z), hasFieldPath(X,\""
							+ fieldPath + "\"), QuantityUnit(Y).";
					output.add(statement1);
					output.add(statement2);
				}
			}

			String mappingcurrencyQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?F ?S ?Z " + "WHERE {" + "meta:"
					+ mapping + " meta:hasCurrency ?X ." + "?X meta:fieldPath ?F ." + "?X meta:segmentPath ?S ."
					+ "?X meta:controlLevel ?Z " + "}";

			Query currencyq = QueryFactory.create(mappingcurrencyQuery);
			QueryExecution currencyqe = QueryExecutionFactory.create(currencyq, meta);
			ResultSet currencies = currencyqe.execSelect();
			while (currencies.hasNext()) {
				QuerySolution currencysolution = currencies.next();
				String currencyfieldPath = currencysolution.getLiteral("F").toString();
				String currencysegmentPath = currencysolution.getLiteral("S").toString();
				String currencycontrolLevel = currencysolution.getLiteral("Z").toString();

				String statement1 = "Currency(X) :- RawValue(X), hasSegmentPath(X,\"" + currencysegmentPath + "\"), "
						+ "hasFieldPath(X,\"" + currencyfieldPath + "\").";

				if (currencycontrolLevel.equals("Segment")) {
					String statement2 = "hasCurrency(X, Y) :- containedInSegmentInstance(X, Z), containedInSegmentInstance(Y, Z), hasFieldPath(X,\""
							+ fieldPath + "\"), Currency(Y).";
					output.add(statement1);
					output.add(statement2);
				} else if (currencycontrolLevel.equals("SegmentGroup")) {
					String statement2 = "hasCurrency(X, Y) :- containedInSegmentGroupInstance(SX, SG), containedInSegmentInstance(X, SX), hasFieldPath(X,\""
							+ fieldPath + "\"), containedIn(Y, SG), Currency(Y).";
					output.add(statement1);
					output.add(statement2);
				} else if (currencycontrolLevel.equals("Message")) {
					String statement2 = "hasCurrency(X, Y) :- containedIn(X, M), containedIn(Y, M), Message(M), hasFieldPath(X,\""
							+ fieldPath + "\"), Currency(Y).";
					output.add(statement1);
					output.add(statement2);
				}
			}
		}
	}

	/**
	 * Works like createcodedconcept but on meta:QualifiedConcept over Interpretation, with
	 * subconcepts taken from data:hasMeaning values.
	 */
	public void createqualifiedconcept(Model data, Model meta, ArrayList<String> output, String version) {

		// select a list of concepts in the metaontology with type
		// QualifiedConcept
		String qualifiedconceptQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?Y ?S ?F " + "WHERE {"
				+ "?X rdf:type meta:QualifiedConcept ." + "?Y meta:mappingOf ?X ." + "?Y rdf:type meta:Mapping" + version + " ."
				+ "?Y meta:segmentPath ?S ." + "?Y meta:fieldPath ?F " + "}";

		Query qualifiedconceptq = QueryFactory.create(qualifiedconceptQuery);
		QueryExecution qualifiedconceptqe = QueryExecutionFactory.create(qualifiedconceptq, meta);
		ResultSet qualifiedconcepts = qualifiedconceptqe.execSelect();
		while (qualifiedconcepts.hasNext()) {
			QuerySolution solution = qualifiedconcepts.next();
			String concept = solution.getResource("X").getLocalName();
			String segmentPath = solution.getLiteral("S").toString();
			String fieldPath = solution.getLiteral("F").toString();

			// Rule shape: C(X) :- Interpretation(X), hasSegmentPath(X,"s"), hasFieldPath(X,"f").
			String statement = concept + "(X) :- " + "Interpretation" + "(X), " + "hasSegmentPath(X,\"" + segmentPath + "\"), "
					+ "hasFieldPath(X,\"" + fieldPath + "\").";
			output.add(statement);
			DefaultMutableTreeNode node1;
			if (map.containsKey(concept)) {
				node1 = map.get(concept);
			} else {
				node1 = new DefaultMutableTreeNode(concept);
				map.put(concept, node1);
			}

			if (!allconcepts.contains(concept)) {
				allconcepts.add(concept);
			}

			/*
			 * join existing available interpretation values in the dataontology
			 */
			String availableInterpretaionValues = prefixRDF + prefixMetaOnt + prefixDataOnt + prefixOWL
					+ "SELECT DISTINCT ?X " + "WHERE {" + "?Y rdf:type data:Interpretation ." + "?Y data:hasSegmentPath data:"
					+ segmentPath + " ." + "?Y data:hasFieldPath data:" + fieldPath + " ." + "?Y data:hasMeaning ?X " + "}";

			// Asks the data model for the distinct meanings recorded on Interpretation individuals
			// at this segment path and field path.
			Query qualifierq = QueryFactory.create(availableInterpretaionValues);
			QueryExecution qualifierqe = QueryExecutionFactory.create(qualifierq, data);
			ResultSet qualifiers = qualifierqe.execSelect();

			while (qualifiers.hasNext()) {
				QuerySolution qualifiersolution = qualifiers.next();
				String qualifier = qualifiersolution.getLiteral("X").toString();

				// The subconcept name uses only the text before the first underscore: "AB_x_y"
				// gives C_AB, while the rule below still matches the whole meaning "AB_x_y".
				String qname[] = qualifier.split("_");

				String newconcept = concept + "_" + qname[0];

				if (!allconcepts.contains(newconcept)) {
					allconcepts.add(newconcept);
				}

				// Meanings that share a prefix, such as AB_1 and AB_2, each add their own C_AB
				// rule, so C_AB covers all of them.
				String newconceptstatement = newconcept + "(X) :- " + concept + "(X), " + "hasMeaning(X,\"'" + qualifier + "'\").";
				output.add(newconceptstatement);

				String subconceptstatement = concept + "(X) :- " + newconcept + "(X).";

				// The check makes C_AB produce one fact and one tree edge however many meanings
				// share its prefix.
				if (!output.contains(subconceptstatement)) {
					output.add(subconceptstatement);
					// add this fact to list
					bifact.add("hasSubConcept(\"'" + concept + "'\", \"'" + newconcept + "'\").");
					// construct tree
					DefaultMutableTreeNode node2;
					if (map.containsKey(concept + "_" + qname[0])) {
						node2 = map.get(concept + "_" + qname[0]);
					} else {
						node2 = new DefaultMutableTreeNode(concept + "_" + qname[0]);
						map.put(concept + "_" + qname[0], node2);
					}
					node1.add(node2);
				}
			}

			String mapping = solution.getResource("Y").getLocalName();
			String mappingunitQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?F ?Z " + "WHERE {" + "meta:" + mapping
					+ " meta:hasQuantityUnit ?X ." + "?X meta:fieldPath ?F ." + "?X meta:controlLevel ?Z " + "}";

			Query unitq = QueryFactory.create(mappingunitQuery);
			QueryExecution unitqe = QueryExecutionFactory.create(unitq, meta);
			ResultSet units = unitqe.execSelect();
			while (units.hasNext()) {
				QuerySolution unitsolution = units.next();
				String unitfieldPath = unitsolution.getLiteral("F").toString();
				String unitcontrolLevel = unitsolution.getLiteral("Z").toString();

				String statement1 = "QuantityUnit(X) :- RawValue(X), hasFieldPath(X,\"" + unitfieldPath + "\").";

				if (unitcontrolLevel.equals("Segment")) {
					String statement2 = "hasQuantityUnit(X, Y) :- containedInSegmentInstance(X, Z), containedInSegmentInstance(Y, Z), hasFieldPath(X,\""
							+ fieldPath + "\"), QuantityUnit(Y).";
					output.add(statement1);
					output.add(statement2);
				}
			}

			// Same three currency control levels as in createvaluedconcept, again keyed on the
			// concept's own field path.
			String mappingcurrencyQuery = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?F ?S ?Z " + "WHERE {" + "meta:"
					+ mapping + " meta:hasCurrency ?X ." + "?X meta:fieldPath ?F ." + "?X meta:segmentPath ?S ."
					+ "?X meta:controlLevel ?Z " + "}";

			Query currencyq = QueryFactory.create(mappingcurrencyQuery);
			QueryExecution currencyqe = QueryExecutionFactory.create(currencyq, meta);
			ResultSet currencies = currencyqe.execSelect();
			while (currencies.hasNext()) {
				QuerySolution currencysolution = currencies.next();
				String currencyfieldPath = currencysolution.getLiteral("F").toString();
				String currencysegmentPath = currencysolution.getLiteral("S").toString();
				String currencycontrolLevel = currencysolution.getLiteral("Z").toString();

				String statement1 = "Currency(X) :- RawValue(X), hasSegmentPath(X,\"" + currencysegmentPath + "\"), "
						+ "hasFieldPath(X,\"" + currencyfieldPath + "\").";

				if (currencycontrolLevel.equals("Segment")) {
					String statement2 = "hasCurrency(X, Y) :- containedInSegmentInstance(X, Z), containedInSegmentInstance(Y, Z), hasFieldPath(X,\""
							+ fieldPath + "\"), Currency(Y).";
					output.add(statement1);
					output.add(statement2);
				} else if (currencycontrolLevel.equals("SegmentGroup")) {
					String statement2 = "hasCurrency(X, Y) :- containedInSegmentGroupInstance(SX, SG), containedInSegmentInstance(X, SX), hasFieldPath(X,\""
							+ fieldPath + "\"), containedIn(Y, SG), Currency(Y).";
					output.add(statement1);
					output.add(statement2);
				} else if (currencycontrolLevel.equals("Message")) {
					String statement2 = "hasCurrency(X, Y) :- containedIn(X, M), containedIn(Y, M), Message(M), hasFieldPath(X,\""
							+ fieldPath + "\"), Currency(Y).";
					output.add(statement1);
					output.add(statement2);
				}
			}
		}
	}

	/**
	 * Adds InformationSubGroup facts for the current version's mappings to bifact, which
	 * BIFactGenerator receives at the end.
	 */
	public void findbifact(Model meta, String version) {
		String subGroupInfo = prefixRDF + prefixMetaOnt + prefixOWL + "SELECT ?X ?Y ?S " + "WHERE {"
				+ "?X rdf:type meta:InformationSubGroup ." + "?Y meta:mappingOf ?X ." + "?Y rdf:type meta:Mapping" + version + " ."
				+ "?Y meta:segmentGroupPath ?S " + "}";

		Query subgroupq = QueryFactory.create(subGroupInfo);
		QueryExecution subgrupqe = QueryExecutionFactory.create(subgroupq, meta);
		ResultSet subgroups = subgrupqe.execSelect();
		while (subgroups.hasNext()) {
			QuerySolution subgroupSolution = subgroups.next();
			// Keeps the text after the first '#'; an IRI with no '#' throws
			// ArrayIndexOutOfBoundsException, which the constructor's catch reports for that
			// message type.
			String subgroup = subgroupSolution.getResource("X").toString();
			String subgrouparray[] = subgroup.split("#");
			String subgroupBI = subgrouparray[1];
			String sg = subgroupSolution.getLiteral("S").toString();

			// Facts quote names as "'name'", for example InformationSubGroup("'G'"). and
			// hasSegmentGroupPath("'G'", "'p'").
			String statement1 = "InformationSubGroup(\"'" + subgroupBI + "'\").";
			String statement2 = "hasSegmentGroupPath(\"'" + subgroupBI + "'\", \"'" + sg + "'\").";
			System.err.println(statement1);
			System.err.println(statement2);
			// The contains checks keep one copy of each fact when the same subgroup appears for
			// several files or message types.
			if (!bifact.contains(statement1)) {
				bifact.add(statement1);
			}
			if (!bifact.contains(statement2)) {
				bifact.add(statement2);
			}
		}
	}

	/**
	 * path is joined directly with "Rules/", so it must end with a separator.
	 */
	public void writebiontology(ArrayList<String> prefixLines, ArrayList<String> ruleLines, String path) {
		try {

			File file = new File(path + "Rules/" + "BIOntology" + ".pdlv");

			// if directory doesn't exists, then create it
			File parent = file.getParentFile();
			// mkdir creates only the last folder, so path itself must already exist.
			if (!parent.exists()) {
				parent.mkdir();
			}

			// if file doesn't exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}

			// A plain FileWriter replaces any earlier content, so each run rewrites the whole
			// file.
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);

			for (String content : prefixLines) {
				bw.write(content);
				bw.newLine();
			}

			for (String content : ruleLines) {
				bw.write(content);
				bw.newLine();
			}

			bw.close();
			System.out.println("Writing BI Ontology Done");

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Compiles this.ontology, so it may only be called while the constructor has the current
	 * file's ontology loaded.
	 */
	public void writedataontology(String filename, String path) {

		File parent = new File(path + "Data/");
		if (!parent.exists()) {
			parent.mkdir();
		}

		// compile the current ontology into datalog rules
		LDLPOntologyCompiler rewriter = new LDLPOntologyCompiler();
		// The compiler turns the ontology's axioms into datalog statements, which the storer then
		// writes in the RL program format.
		List<ProgramStatement> datalog = rewriter.compile(this.ontology);
		DLProgramStorer storer = new RLProgramStorerImpl();
		String datalogFile = path + "Data/" + filename + ".pdlv";
		// The try-with-resources closes the writer even when store fails; an existing file of the
		// same name is overwritten.
		try (FileWriter writer = new FileWriter(datalogFile)) {
			storer.store(datalog, writer);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.out.println("Writing Data Done");
	}

	/**
	 * Rule pairs are added to the field list, so a second call would write both the earlier and
	 * the new pairs.
	 */
	public void writeBIemptyCheckingRules(ArrayList<String> concepts, String path) {
		for (String concept : concepts) {
			// Concept C gives "notempty_C :- C(X)." and "empty_C :- not notempty_C."; by negation
			// as failure, empty_C holds only when no C atom can be derived.
			String notemptyrule = "notempty_" + concept + " :- " + concept + "(X).";
			emptycheckingrulecontent.add(notemptyrule);
			String emptyrule = "empty_" + concept + " :- not notempty_" + concept + ".";
			emptycheckingrulecontent.add(emptyrule);
		}

		try {
			File file = new File(path + "Rules/" + "EmptyRules" + ".pdlv");

			// if directory doesn't exists, then create it
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdir();
			}

			// if file doesn't exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}

			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			for (String content : emptycheckingrulecontent) {
				bw.write(content);
				bw.newLine();
			}
			bw.close();
			System.out.println("Writing Checking Rules Done");

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws IOException, OWLOntologyCreationException, OWLOntologyStorageException, ParserException {
	}

}
