package alvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DLVReasoner runs dlv/dlv.exe relative to the working folder, stubs/ in these tests.
 */
public class DLVReasonerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ArrayList<String> program(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return new ArrayList<String>(Arrays.asList(f.getPath()));
	}

	/**
	 * The answer set of facts, rules and default negation is written one fact a line; capital
	 * predicates and quoted strings come back as written.
	 */
	@Test
	public void reasonWritesTheAnswerSet() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		new DLVReasoner().reason(program("Order(\"o1\"). hasValue(\"o1\",\"'2013-05-01T10:00:00 #1'\").\n"
				+ "% Order(\"o2\").\nDocument(X) :- Order(X).\nnotempty_Order :- Order(X).\n"
				+ "empty_Order :- not notempty_Order.\nempty_Invoice :- not notempty_Invoice.\n"), dir, "out.dlv");
		assertEquals(new HashSet<String>(Arrays.asList("Order(\"o1\").", "hasValue(\"o1\",\"'2013-05-01T10:00:00 #1'\").",
				"Document(\"o1\").", "notempty_Order.", "empty_Invoice.")),
				new HashSet<String>(Files.readAllLines(new File(dir, "out.dlv").toPath())));
	}

	/**
	 * A broken program's errors are printed and an empty result is written.
	 */
	@Test
	public void brokenProgramReportsErrors() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		ArrayList<String> files = program("Order(\"o1\".\n");
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			new DLVReasoner().reason(files, dir, "out.dlv");
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString(), out.toString().contains(files.get(0) + ":1:"));
		assertEquals(0, new File(dir, "out.dlv").length());
	}
}
