/*
 * Builds a DLV program from the concepts found non-empty, the given bifact lines and two rules:
 * one makes hasSubConcept transitive, one puts a concept in a group that is an InformationSubGroup
 * having it as a sub-concept. DLVReasonerFront.instancequery runs it, and each returned string is
 * written with a trailing dot to Inferences/BIFact.pdlv under outputpath, replacing the old file.
 */
package brivevo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BIFactGenerator {

	public BIFactGenerator(Map map, String outputpath, List<String> notemptyconcepts, List<String> bifact, String dlvpath){

		List<String> fact;
		
		fact = new ArrayList<String>();
		
		Set<String> keyset;
		keyset = map.keySet();
		
		// Only keys whose "notempty_"+key literal was found give a fact; key Order yields
		// BusinessInformation("'Order'").
		for(String key:keyset){
			String searchtext = "notempty_"+key;
			if(notemptyconcepts.contains(searchtext)){
				fact.add("BusinessInformation(\"'"+key+"'\").");
			}			
		}
		
		for(String bi:bifact){
			fact.add(bi);
		}
		
		fact.add("hasSubConcept(X, Y) :- hasSubConcept(X, Z), hasSubConcept(Z, Y).");
		fact.add("isInInformationGroup(X, Y) :- InformationSubGroup(Y), hasSubConcept(Y, X).");
			
		System.out.println("Writing BIFact Ontlogy Done");
		DLVReasonerFront queryfront = new DLVReasonerFront();
		List<String> result;
		result = queryfront.instancequery(fact,dlvpath);
		
		
		try {
			File file = new File(outputpath+"Inferences/BIFact.pdlv");
			
			File parent = file.getParentFile();
			if (parent.exists() != true) {
				parent.mkdir();
			}
			// if file doesnt exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}
 
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			
			for(String re:result){
				bw.write(re+".");
				bw.newLine();		
			}			
			bw.close();
			System.out.println("Writing BIFact Ontlogy Done");
			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}  
		
	}
	


}
