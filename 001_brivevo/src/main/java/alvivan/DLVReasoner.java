/*
 * Runs the DLV solver over a list of program files and writes every literal of the returned models
 * to a text file, one fact per line. reason builds the input program from the file list,
 * subscribes a handler that fills a shared list as models arrive, runs the invocation and blocks
 * until it finishes, then passes the list to writeResult. main supplies four input files from one
 * directory and an output name that is appended to that directory path.
 */
package alvivan;

import it.unical.mat.dlv.program.Literal;
import it.unical.mat.wrapper.DLVError;
import it.unical.mat.wrapper.DLVInputProgram;
import it.unical.mat.wrapper.DLVInputProgramImpl;
import it.unical.mat.wrapper.DLVInvocation;
import it.unical.mat.wrapper.DLVInvocationException;
import it.unical.mat.wrapper.DLVWrapper;
import it.unical.mat.wrapper.Model;
import it.unical.mat.wrapper.ModelHandler;
import it.unical.mat.wrapper.ModelResult;
import it.unical.mat.wrapper.Predicate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.semanticweb.owlapi.expression.ParserException;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

public class DLVReasoner {
	
	
	/**
	 * Solver errors are printed, not thrown, and whatever the list holds is written afterwards
	 * even when errors were reported; DLVInvocationException and IOException are caught and
	 * printed.
	 */
	public void reason(ArrayList<String> inputfiles, String path, String outputname) {
		DLVInputProgram prog = new DLVInputProgramImpl();
		for (String filepath : inputfiles) {
			prog.addFile(filepath);
		}
		// Taken before the invocation is created, so the printed dt covers setup, solving and
		// waiting.
		long t1 = System.currentTimeMillis();
		final DLVInvocation invocation = DLVWrapper.getInstance()
                  .createInvocation("dlv/dlv.exe");
		// Final so the anonymous handler can append to it; literals from all models collect here
		// in arrival order, so with several answer sets their facts are concatenated with nothing
		// between them.
		final ArrayList<String> contents = new ArrayList<String> ();
		
		
		try {
			invocation.setInputProgram(prog);
			List<String> filters = new ArrayList<String>(); 
			if (filters != null && filters.size() > 0) {
				invocation.setFilter(filters, true);
			}
			
			
			// collect every literal of each returned model as a fact line
			invocation.subscribe(new ModelHandler() {

				@Override
				public void handleResult(DLVInvocation invocation,
						ModelResult mod) {		

					Model model = (Model) mod; 
					// Rewinds the model's predicate cursor before the walk.
					model.beforeFirst();
					while (model.hasMorePredicates()) {
						Predicate pred = model.nextPredicate();
						while (pred.hasMoreLiterals()) {
							Literal lit = pred.nextLiteral();
							contents.add(lit.toString() + ".");
						}
						
					}
					
         		   
				}
				
				
			});
			
			
		    invocation.run();
		    // Blocks until the solver finishes, so contents is complete before writeResult reads
		    // it.
		    invocation.waitUntilExecutionFinishes();		
		    long t2 = System.currentTimeMillis();
		    System.err.println("t1 = " + t1 + ", t2 = " + t2);
		    System.err.println("dt= "	+ (t2 - t1));
		    
		    List<DLVError> errors = invocation.getErrors();
			if (errors.size() > 0) {
				System.err.println(errors);
			}
			
			System.out.println("write results");
			writeResult(contents, path, outputname);
		    
		
		} catch (DLVInvocationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		
	}
	

	/**
	 * Joins path and filename with no separator, so one of them must supply it; FileWriter without
	 * append overwrites an existing file rather than adding to it.
	 */
	public void writeResult(ArrayList<String> input, String path, String filename) {

				FileWriter fw;

				try {
					File file = new File(path + filename);
					// if file doesnt exists, then create it
					if (!file.exists()) {
						file.createNewFile();
					}

					fw = new FileWriter(file.getAbsoluteFile());
					BufferedWriter bw = new BufferedWriter(fw);

					for (String string : input) {
						bw.write(string);
						bw.newLine();
					}
					// Closing flushes the buffered lines to the file.
					bw.close();

					System.out.println("Inference of " + filename +" Writing Done");

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
	

	public static void main(String[] args) throws IOException, OWLOntologyCreationException, OWLOntologyStorageException, ParserException {
		
		ArrayList<String> files = new ArrayList<String> ();
		
		String path = "C:\\Users\\sampleuser\\Desktop\\CSF\\CSF_RevisedVersion(22052013)\\";
		
		files.add(path + "CSFs_owl.dlv");
		files.add(path + "equivalent_facts.dlv");
		files.add(path + "inf_rules.dlv");
		files.add(path + "essentials.dlv");
		// Starts with a separator because writeResult joins it directly to path.
		String outputname = "\\inferfromessentials.dlv";
		
		DLVReasoner test = new DLVReasoner();
		test.reason(files, path, outputname);
		
	}
	

	
}
