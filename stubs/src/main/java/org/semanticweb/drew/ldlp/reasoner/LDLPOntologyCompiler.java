// Stand-in for DReW's LDLPOntologyCompiler: compiles an OWL ontology to a datalog program.
package org.semanticweb.drew.ldlp.reasoner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.semanticweb.drew.dlprogram.model.ProgramStatement;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLInverseObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLObject;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLTransitiveObjectPropertyAxiom;

/**
 * Compiles the logical axioms of an ontology to DLV statements, predicates and individuals named
 * by their IRI fragment: class assertions C("a"), object property assertions P("a","b"), data
 * property assertions P("a","'text'"); named-class SubClassOf, EquivalentClasses (two rules for each
 * pair of named classes), SubObjectPropertyOf, InverseObjectProperties and TransitiveObjectProperty
 * become rules. Other axioms, and assertions on class expressions or anonymous individuals, are
 * left out.
 */
public class LDLPOntologyCompiler {

	public List<ProgramStatement> compile(OWLOntology ontology) {
		List<ProgramStatement> program = new ArrayList<ProgramStatement>();
		for (OWLAxiom axiom : ontology.getLogicalAxioms()) {
			if (axiom instanceof OWLClassAssertionAxiom) {
				OWLClassAssertionAxiom a = (OWLClassAssertionAxiom) axiom;
				if (named(a.getClassExpression(), a.getIndividual())) {
					add(program, name(a.getClassExpression()) + "(" + individual(a.getIndividual()) + ").");
				}
			} else if (axiom instanceof OWLObjectPropertyAssertionAxiom) {
				// the simplified axiom turns an inverse property into its named one
				OWLObjectPropertyAssertionAxiom a = ((OWLObjectPropertyAssertionAxiom) axiom).getSimplified();
				if (named(a.getProperty(), a.getSubject(), a.getObject())) {
					add(program, name(a.getProperty()) + "(" + individual(a.getSubject()) + "," + individual(a.getObject()) + ").");
				}
			} else if (axiom instanceof OWLDataPropertyAssertionAxiom) {
				OWLDataPropertyAssertionAxiom a = (OWLDataPropertyAssertionAxiom) axiom;
				if (named(a.getProperty(), a.getSubject())) {
					String text = a.getObject().getLiteral().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
					add(program, name(a.getProperty()) + "(" + individual(a.getSubject()) + ",\"'" + text + "'\").");
				}
			} else if (axiom instanceof OWLSubClassOfAxiom) {
				OWLSubClassOfAxiom a = (OWLSubClassOfAxiom) axiom;
				if (named(a.getSubClass(), a.getSuperClass())) {
					add(program, name(a.getSuperClass()) + "(X) :- " + name(a.getSubClass()) + "(X).");
				}
			} else if (axiom instanceof OWLEquivalentClassesAxiom) {
				Set<OWLClass> classes = ((OWLEquivalentClassesAxiom) axiom).getNamedClasses();
				for (OWLClass a : classes) {
					for (OWLClass b : classes) {
						if (!a.equals(b)) {
							add(program, name(a) + "(X) :- " + name(b) + "(X).");
						}
					}
				}
			} else if (axiom instanceof OWLSubObjectPropertyOfAxiom) {
				OWLSubObjectPropertyOfAxiom a = (OWLSubObjectPropertyOfAxiom) axiom;
				if (named(a.getSubProperty(), a.getSuperProperty())) {
					add(program, name(a.getSuperProperty()) + "(X,Y) :- " + name(a.getSubProperty()) + "(X,Y).");
				}
			} else if (axiom instanceof OWLInverseObjectPropertiesAxiom) {
				OWLInverseObjectPropertiesAxiom a = (OWLInverseObjectPropertiesAxiom) axiom;
				if (named(a.getFirstProperty(), a.getSecondProperty())) {
					add(program, name(a.getFirstProperty()) + "(X,Y) :- " + name(a.getSecondProperty()) + "(Y,X).");
					add(program, name(a.getSecondProperty()) + "(X,Y) :- " + name(a.getFirstProperty()) + "(Y,X).");
				}
			} else if (axiom instanceof OWLTransitiveObjectPropertyAxiom) {
				OWLTransitiveObjectPropertyAxiom a = (OWLTransitiveObjectPropertyAxiom) axiom;
				if (named(a.getProperty())) {
					String p = name(a.getProperty());
					add(program, p + "(X,Z) :- " + p + "(X,Y), " + p + "(Y,Z).");
				}
			}
		}
		return program;
	}

	private static void add(List<ProgramStatement> program, String statement) {
		program.add(new ProgramStatement(statement));
	}

	/**
	 * Whether every class, property or individual given is a named one.
	 */
	private static boolean named(OWLObject... objects) {
		for (OWLObject o : objects) {
			if (o instanceof OWLIndividual ? !((OWLIndividual) o).isNamed() : !(o instanceof OWLEntity)) {
				return false;
			}
		}
		return true;
	}

	private static String individual(OWLIndividual individual) {
		return "\"" + fragment(individual.asOWLNamedIndividual()) + "\"";
	}

	private static String name(OWLObject entity) {
		return fragment((OWLEntity) entity);
	}

	/**
	 * The part of the IRI after '#', or after the last '/'.
	 */
	private static String fragment(OWLEntity entity) {
		String iri = entity.getIRI().toString();
		int hash = iri.indexOf('#');
		return iri.substring(hash >= 0 ? hash + 1 : iri.lastIndexOf('/') + 1);
	}
}
