/*
 * Converts an OWL ontology file into a DLV program. The constructor loads the file and at once
 * compiles it into a list of program statements, which are written as text to a .dlv file in the
 * given folder.
 */
package alvivan;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import org.semanticweb.drew.dlprogram.format.DLProgramStorer;
import org.semanticweb.drew.dlprogram.format.RLProgramStorerImpl;
import org.semanticweb.drew.dlprogram.model.ProgramStatement;
import org.semanticweb.drew.ldlp.reasoner.LDLPOntologyCompiler;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.expression.ParserException;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

public class OWL2DLVConverter {
	private OWLOntologyManager manager;
	private OWLOntology ontology;
	
	/**
	 * Construction does the whole job. The input is read from filename in the folder path and converted
	 * immediately.
	 */
	public OWL2DLVConverter (String path, String filename, String outputfilename) throws OWLOntologyCreationException {
		manager = OWLManager.createOWLOntologyManager();
		ontology = manager.loadOntologyFromOntologyDocument(new File(path+File.separator+filename));
		convertOWL2DLV(path, outputfilename, ontology);
	}
	
	@SneakyThrows
	public void convertOWL2DLV(String path, String outputfilename, OWLOntology ontology) {
		LDLPOntologyCompiler rewriter = new LDLPOntologyCompiler();
		List<ProgramStatement> datalog = rewriter.compile(ontology);
		DLProgramStorer storer = new RLProgramStorerImpl();
		String datalogFile = path+"/"+outputfilename+".dlv";
		
		// try-with-resources closes the writer, flushing the statements, even if storing fails.
		try (FileWriter writer = new FileWriter(datalogFile)) {
			storer.store(datalog, writer);
		}
		System.out.println("Writing Data Done");
	}
	
	/**
	 * Runs one conversion with fixed folder and file names.
	 */
	public static void main(String[] args) throws IOException, OWLOntologyCreationException, OWLOntologyStorageException, ParserException {	
		new OWL2DLVConverter("C:\\Users\\user\\Desktop\\CSF_RevisedVersion(22052013)", "CSFs_individuals.owl", "CSFs_ind");
	}
}
