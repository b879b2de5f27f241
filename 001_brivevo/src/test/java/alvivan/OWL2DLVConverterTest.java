/*
 * Builds a small ontology with the OWL API and saves it as t.owl. It then converts the file with
 * OWL2DLVConverter and checks the exact set of DLV lines written to t.dlv. Finally it runs
 * DLVReasoner on that file and checks that the rules produced new facts. The converter writes its
 * output as soon as it is constructed, so the reasoner call depends on t.dlv already being in the
 * temporary folder.
 */
package alvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

public class OWL2DLVConverterTest {

	private static final String NS = "http://ontology.example/EdiOnto#";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The ontology's assertions become facts and its subclass and equivalence axioms rules, which DLV
	 * applies; an assertion on a class expression is left out.
	 */
	@Test
	public void convertsAssertionsAndRules() throws Exception {
		OWLOntologyManager m = OWLManager.createOWLOntologyManager();
		OWLDataFactory f = m.getOWLDataFactory();
		OWLOntology o = m.createOntology(IRI.create("http://ontology.example/EdiOnto"));
		OWLClass order = f.getOWLClass(IRI.create(NS + "Order"));
		OWLObjectProperty containedIn = f.getOWLObjectProperty(IRI.create(NS + "containedIn"));
		OWLNamedIndividual o1 = f.getOWLNamedIndividual(IRI.create(NS + "Message-ORDERS-1-1"));
		OWLNamedIndividual i1 = f.getOWLNamedIndividual(IRI.create(NS + "Interchange-1"));
		m.addAxiom(o, f.getOWLClassAssertionAxiom(order, o1));
		// Classifies Interchange-1 under an anonymous some-values-from expression; the expected
		// lines hold no fact for it, so the converter must skip class assertions whose class is
		// not named.
		m.addAxiom(o, f.getOWLClassAssertionAxiom(f.getOWLObjectSomeValuesFrom(containedIn, order), i1));
		m.addAxiom(o, f.getOWLSubClassOfAxiom(order, f.getOWLClass(IRI.create(NS + "Document"))));
		m.addAxiom(o, f.getOWLObjectPropertyAssertionAxiom(containedIn, o1, i1));
		// The literal holds double quotes; the expected fact puts the value in single quotes
		// inside the DLV double quotes and escapes each inner quote with a backslash.
		m.addAxiom(o, f.getOWLDataPropertyAssertionAxiom(f.getOWLDataProperty(IRI.create(NS + "hasValue")), o1, "say \"hi\""));
		OWLClass lorry = f.getOWLClass(IRI.create(NS + "Lorry")), truck = f.getOWLClass(IRI.create(NS + "Truck"));
		// One equivalence of two classes is expected as two rules, one for each direction.
		m.addAxiom(o, f.getOWLEquivalentClassesAxiom(lorry, truck));
		m.addAxiom(o, f.getOWLClassAssertionAxiom(lorry, i1));
		m.saveOntology(o, IRI.create(tmp.newFile("t.owl")));

		String dir = tmp.getRoot().getPath();
		new OWL2DLVConverter(dir, "t.owl", "t");
		File dlv = new File(dir, "t.dlv");
		// Compared as sets because the order of the converter's lines is not checked; individuals
		// appear by their IRI fragment and class axioms as rules over the variable X.
		assertEquals(new HashSet<String>(Arrays.asList("Order(\"Message-ORDERS-1-1\").", "Document(X) :- Order(X).",
				"Truck(X) :- Lorry(X).", "Lorry(X) :- Truck(X).",
				"Lorry(\"Interchange-1\").", "containedIn(\"Message-ORDERS-1-1\",\"Interchange-1\").", "hasValue(\"Message-ORDERS-1-1\",\"'say \\\"hi\\\"'\").")),
				new HashSet<String>(Files.readAllLines(dlv.toPath())));

		// The output folder is passed with a trailing separator here, while the converter above
		// got it without one.
		new DLVReasoner().reason(new ArrayList<String>(Arrays.asList(dlv.getPath())), dir + "/", "inf.dlv");
		List<String> inferred = Files.readAllLines(new File(dir, "inf.dlv").toPath());
		// Document follows from the subclass rule, and Truck from the equivalence rule applied to
		// the Lorry fact.
		assertTrue(inferred.contains("Document(\"Message-ORDERS-1-1\").") && inferred.contains("Truck(\"Interchange-1\")."));
	}
}
