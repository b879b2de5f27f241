/*
 * Checks BIDLVReasoner.dlvreason on a folder laid out as Data, Rules and Inferences. It writes one
 * data file and two rule files, runs the reasoner with a dlv folder under the working directory,
 * and checks the inference file and the empty and non-empty concept lists.
 */
package brivevo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BIDLVReasonerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the parent folders first, because names such as Data/x.pdlv point into subfolders of
	 * the temporary root.
	 */
	private void write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Each data file is reasoned with the BI ontology rules, then the empty-rule check sorts the
	 * concepts into empty and not empty.
	 */
	@Test
	public void dlvreasonWritesInferencesAndFindsEmptyConcepts() throws Exception {
		write("Data/x.pdlv", "Interpretation(\"i1\").\nhasSegmentPath(\"i1\",\"NAD\").\nhasMeaning(\"i1\",\"'BY_Buyer'\").\n");
		write("Rules/BIOntology.pdlv", "Party(X) :- Interpretation(X), hasSegmentPath(X,\"NAD\").\n"
				+ "Party_BY(X) :- Party(X), hasMeaning(X,\"'BY_Buyer'\").\n");
		write("Rules/EmptyRules.pdlv", "notempty_Party_BY :- Party_BY(X).\nempty_Party_BY :- not notempty_Party_BY.\n"
				+ "notempty_Currency :- Currency(X).\nempty_Currency :- not notempty_Currency.\n");
		BIDLVReasoner reasoner = new BIDLVReasoner();
		// Both paths end in a separator; the dlv path is resolved against the working folder.
		reasoner.dlvreason(tmp.getRoot().getPath() + "/", new File("dlv").getAbsolutePath() + "/");
		assertEquals(new HashSet<String>(Arrays.asList("Interpretation(\"i1\").", "hasSegmentPath(\"i1\",\"NAD\").",
				"hasMeaning(\"i1\",\"'BY_Buyer'\").", "Party(\"i1\").", "Party_BY(\"i1\").")),
				new HashSet<String>(Files.readAllLines(new File(tmp.getRoot(), "Inferences/Inferences_x.pdlv").toPath())));
		// Party_BY is inferred, so only its notempty atom is reported; Currency has no facts, so
		// its empty atom is.
		assertEquals(Arrays.asList("notempty_Party_BY"), reasoner.getNotEmptyConcepts());
		assertEquals(Arrays.asList("empty_Currency"), reasoner.getEmptyConcepts());
	}
}
