/*
 * Runs the DLV solver through its Java wrapper over a working folder with Data/, Rules/ and
 * Inferences/ subfolders. dlvreason pairs Rules/BIOntology.pdlv with each .pdlv file in Data/, and
 * execute solves each pair and writes every derived literal as a fact file into Inferences/.
 * findEmptyConcept then solves Rules/EmptyRules.pdlv together with all those inference files and
 * sorts literals prefixed empty_ or notempty_ into two lists that the getters expose. The path
 * fields are set only in dlvreason, so it sets up state the other methods rely on.
 */
package brivevo;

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
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.semanticweb.owlapi.expression.ParserException;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

public class BIDLVReasoner {

	/**
	 * Filled by findEmptyConcept with literal texts beginning empty_ (this list) or notempty_ (the
	 * next); nothing clears them, so runs on one instance add up.
	 */
	private final List<String> emptyConcepts = new ArrayList<String>();
	private final List<String> notemptyConcepts = new ArrayList<String>();
	/**
	 * Set only by dlvreason; execute writes its result under this folder, so dlvreason has to run
	 * first.
	 */
	private String outputpath;
	private String rulepath;
	private String datapath;
	private String biontologypath;
	private String emptyrulepath;

	public BIDLVReasoner(){}
	
	public void dlvreason(String path, String dlvpath){
		
		// The path argument must end with a separator: "work/" gives work/Data/, work/Rules/ and
		// work/Inferences/.
		datapath = path + "Data/";
		rulepath = path + "Rules/";
		outputpath = path + "Inferences/" ;
		
		File parent = new File(outputpath);
		if (parent.exists() != true) {
			parent.mkdir();
		}

		biontologypath = rulepath + "BIOntology.pdlv";
		emptyrulepath = rulepath + "EmptyRules.pdlv"; 
		
		File dir = new File(datapath);
		// Each .pdlv file in Data/ gets its own solver run with a fresh input list led by the
		// ontology rules; files with other extensions are skipped, and listFiles gives no fixed
		// order.
		for	(File child : dir.listFiles()) {			
			List<String> files = new ArrayList<String>();
			files.add(biontologypath);
			
			String filename = child.getName();
			// Text after the last dot, e.g. "Sales.pdlv" gives "pdlv"; the result name drops that
			// extension, so the output is Inferences/Inferences_Sales.pdlv.
			String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
			String pdlv = "pdlv";	
			if(extension.equals(pdlv)){
				files.add(child.toString());
				System.out.println(child.toString());
				System.out.println("Inferences_"+filename.substring(0, filename.lastIndexOf(".")));
				execute(files, "Inferences_"+filename.substring(0, filename.lastIndexOf(".")), dlvpath);
			}		
		}
		
		// Runs after every data file is solved, since it reads all the .pdlv files the loop just
		// wrote to Inferences/.
		findEmptyConcept(emptyrulepath, outputpath, dlvpath);	


	}
	

	
    /**
     * Solves the listed program files together and writes each literal of each returned model as
     * one fact line to outputpath + resultname + ".pdlv". dlvpath is the folder holding dlv.exe
     * and needs a trailing separator. DLV errors are only printed and the file is still written;
     * wrapper and IO exceptions are rethrown unchecked.
     */
    public void execute(List<String> inputs, final String resultname, String dlvpath) {
        
    	// Final so the anonymous handler can append to it; it is written out only after
    	// waitUntilExecutionFinishes.
    	final ArrayList<String> contents;
    	
    	DLVInputProgram inputProgram = new DLVInputProgramImpl();
    	
    	for(String filepath:inputs){
    		filepath = filepath.replace('\\', '/');
        	inputProgram.addFile(filepath);
        	System.out.println(filepath);
    	}
        
        long t1 = System.currentTimeMillis();
        DLVInvocation invocation = DLVWrapper.getInstance().createInvocation(dlvpath+"dlv.exe");
        contents = new ArrayList<>();
        try {
            invocation.setInputProgram(inputProgram);
           
            List<String> filters = new ArrayList<>();
            if (filters != null && filters.size() > 0) {
                invocation.setFilter(filters, true);
            }
            // Called for each model DLV returns; literals of all models go into the one list, each
            // with a trailing dot so the file reads back as DLV facts.
            invocation.subscribe(new ModelHandler() {
    			@Override
    			public void handleResult(DLVInvocation invocation,ModelResult modelResult) {
    				Model m = (Model) modelResult;
    				
        			for (m.beforeFirst(); m.hasMorePredicates(); ) {
        				Predicate p = m.nextPredicate();
        			
        					
        				for (; p.hasMoreLiterals(); ) {
        					Literal l = p.nextLiteral();
        					contents.add(l+".");
        				}
        			}
        				
        			}
    		});
            
            invocation.run();

            // Blocks until the solver ends, so contents is complete before it is written.
            invocation.waitUntilExecutionFinishes();

            long t2 = System.currentTimeMillis();
            System.err.println("t1 = " + t1 + ", t2 = " + t2);
            System.err.println("dt= " + (t2 - t1));

            List<DLVError> errors = invocation.getErrors();
            if (errors.size() > 0) {
                System.err.println(errors);
            }
            System.out.println("write results");           
            writeResult(contents, outputpath, resultname);            
        } catch (DLVInvocationException ex) {
            throw new RuntimeException(ex);
        } catch (IOException e1) {
			throw new UncheckedIOException(e1);
		}
    }
    
 
    

    /**
     * Solves the empty-concept rules with every .pdlv file in inputpath and keeps only literals
     * starting with empty_ or notempty_. notempty_Order lands in the second list only, since it
     * does not begin with empty_. Errors are printed, not thrown.
     */
    private void findEmptyConcept(String emptyrulecheckingpath, String inputpath, String dlvpath){

    	DLVInputProgram inputProgram = new DLVInputProgramImpl();
    	inputProgram.addFile(emptyrulecheckingpath);
    	System.out.println(emptyrulecheckingpath);
    	
		File dir = new File(inputpath);
		for	(File child : dir.listFiles()) {			
						
			String filename = child.getName();
			String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
			String pdlv = "pdlv";	
			if(extension.equals(pdlv)){
				inputProgram.addFile(child.toString().replace('\\', '/'));
				System.out.println(child.toString());

			}		
		}
    	
        long t1 = System.currentTimeMillis();
        DLVInvocation invocation = DLVWrapper.getInstance().createInvocation(dlvpath+"dlv.exe");
        try {
            invocation.setInputProgram(inputProgram);
           
            List<String> filters = new ArrayList<>();
            if (filters != null && filters.size() > 0) {
                invocation.setFilter(filters, true);
            }
            invocation.subscribe(new ModelHandler() {
    			@Override
    			public void handleResult(DLVInvocation invocation,ModelResult modelResult) {
    				Model m = (Model) modelResult;
    				
        			for (m.beforeFirst(); m.hasMorePredicates(); ) {
        				Predicate p = m.nextPredicate();
        			
        					
        				for (; p.hasMoreLiterals(); ) {
        					Literal l = p.nextLiteral();
        					if(l.toString().startsWith("empty_")){
        						emptyConcepts.add(l.toString());
        					}
        					if(l.toString().startsWith("notempty_")){
        						notemptyConcepts.add(l.toString());
        					}
        				}
        			}
        				
        			}
    		});
            
            invocation.run();

            invocation.waitUntilExecutionFinishes();

            long t2 = System.currentTimeMillis();
            System.err.println("t1 = " + t1 + ", t2 = " + t2);
            System.err.println("dt= " + (t2 - t1));

            List<DLVError> errors = invocation.getErrors();
            if (errors.size() > 0) {
                System.err.println(errors);
            }
            
        } catch (DLVInvocationException ex) {
            throw new RuntimeException(ex);
        } catch (IOException e1) {
			throw new UncheckedIOException(e1);
		}
			

		
    }
	
    /**
     * Writes one line per entry to path+filename+".pdlv" and replaces any earlier content. IO
     * errors are passed on unchecked.
     */
    private void writeResult(ArrayList<String> input, String path, String filename){
		try {
			File file = new File(path+filename+".pdlv");
			
 
			// if file doesnt exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}
 
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			
			for(String content:input){
				bw.write(content);
				bw.newLine();		
			}			
			bw.close();
			System.out.println("Inference of "+filename+" Writing Done");
			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}    	
    }
    
    /**
     * Returns the field itself, not a copy, so callers see later additions.
     */
    public List<String> getEmptyConcepts(){
    	return this.emptyConcepts;
    }
    
    public List<String> getNotEmptyConcepts(){
    	return this.notemptyConcepts;
    }
	
    public static void main(String[] args) throws IOException, OWLOntologyCreationException, OWLOntologyStorageException, ParserException {
    }

}
