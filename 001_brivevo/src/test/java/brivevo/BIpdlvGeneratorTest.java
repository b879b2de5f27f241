/*
 * Runs BIpdlvGenerator end to end on copies of the orders.owl test resource and checks what it
 * writes into an output folder. The outputs are data and inference files named after each input
 * with a _D03A suffix, the BI rule files, a serialized BIStorage tree and the BI facts. A second
 * test feeds a version info with a language tag. A third drives the GeneratorCaller window through
 * its private fields and clicks Create inside runToExit, because that path ends the program.
 */
package brivevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

import alvivan.MessageRemoverTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two EDI ontologies and the default meta models give the rule, data and inference files, the BI
 * tree and the BI facts, as "Create a BI ontology" does.
 */
public class BIpdlvGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a file given by a path relative to the output folder, such as Rules/BIOntology.pdlv.
	 */
	private List<String> lines(File out, String name) throws Exception {
		return Files.readAllLines(new File(out, name).toPath());
	}

	@Test
	public void createsTheBIOntologyFromTwoDataOntologies() throws Exception {
		String edi = edi();
		File first = tmp.newFile("buyer.owl");
		File second = tmp.newFile("supplier.owl");
		Files.write(first.toPath(), edi.getBytes("UTF-8"));
		// The second copy differs only in the party meaning, so the two inference files can be
		// told apart by Party_BY and Party_SU.
		Files.write(second.toPath(), edi.replace("BY_Buyer", "SU_Supplier").getBytes("UTF-8"));
		ArrayList<String> files = new ArrayList<String>();
		files.add(first.getPath());
		files.add(second.getPath());
		File out = tmp.newFolder("out");

		// Meta models come from the metaBIModels classpath folder; the output and dlv paths are
		// given with a trailing separator.
		new BIpdlvGenerator(files, GeneratorCaller.class.getResource("/metaBIModels/").getPath(), out.getPath() + "/",
				new File("dlv").getAbsolutePath() + "/");

		assertTrue(new File(out, "Data/buyer_D03A.pdlv").length() > 0);
		assertTrue(new File(out, "Data/supplier_D03A.pdlv").length() > 0);
		List<String> rules = lines(out, "Rules/BIOntology.pdlv");
		assertTrue(rules.contains("OrderInformation(X) :- Parties(X)."));
		// A coded value gives a rule that tests the sent code through asPrefix, the code in single
		// quotes inside double quotes.
		assertTrue(rules.contains("ItemIdentification_SRV(X) :- ItemIdentification(X), asPrefix(X,\"'SRV'\")."));
		assertTrue(rules.contains("Party_SU(X) :- Party(X), hasMeaning(X,\"'SU_Supplier'\")."));
		assertTrue(lines(out, "Rules/EmptyRules.pdlv").contains("empty_OrderReference :- not notempty_OrderReference."));

		List<String> buyer = lines(out, "Inferences/Inferences_buyer_D03A.pdlv");
		for (String fact : new String[] { "Party_BY(\"IV-ORDERS-1-1-1\").", "Parties(\"IV-ORDERS-1-1-1\").",
				"OrderInformation(\"RV-ORDERS-1-1-4\").", "ItemIdentification_SRV(\"RS-ORDERS-1-1-5\").",
				"hasQuantityUnit(\"RV-ORDERS-1-1-2\",\"RV-ORDERS-1-1-3\").",
				"hasCurrency(\"RV-ORDERS-1-1-4\",\"RV-ORDERS-1-1-5\")." }) {
			assertTrue(fact, buyer.contains(fact));
		}
		// Each data file is reasoned on its own, so the supplier meaning must not appear among the
		// buyer's inferences.
		assertFalse(buyer.contains("Party_SU(\"IV-ORDERS-1-1-1\")."));
		assertTrue(lines(out, "Inferences/Inferences_supplier_D03A.pdlv").contains("Party_SU(\"IV-ORDERS-1-1-1\")."));

		// The tree holds the concepts with facts; OrderReference has none.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(out, "BIData.edimine")));
		// BIData.edimine holds a Java-serialized BIStorage; its tree model's root is the Business
		// Information node.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((BIStorage) in.readObject()).getTree().getModel().getRoot();
		in.close();
		TreeSet<String> tree = new TreeSet<String>();
		for (Enumeration<?> e = root.breadthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			// Each node is recorded as child<parent, the root with parent null; the TreeSet sorts
			// the entries so the comparison below does not depend on traversal order.
			tree.add(node + "<" + node.getParent());
		}
		assertEquals("[Business Information<null, ItemIdentification<OrderInformation, "
				+ "ItemIdentification_SRV<ItemIdentification, ItemPrice<OrderInformation, OrderInformation<Business Information, OrderedQuantity<OrderInformation, "
				+ "Parties<OrderInformation, Party<Parties, Party_BY<Party, Party_SU<Party]", tree.toString());

		List<String> bifacts = lines(out, "Inferences/BIFact.pdlv");
		assertTrue(bifacts.contains("BusinessInformation(\"'Party_SU'\")."));
		// A concept with no facts is also left out of the BI facts.
		assertFalse(bifacts.contains("BusinessInformation(\"'OrderReference'\")."));
		assertTrue(bifacts.contains("hasSegmentGroupPath(\"'Parties'\",\"'SG2'\")."));
		assertTrue(bifacts.contains("isInInformationGroup(\"'Party_BY'\",\"'Parties'\")."));
	}

	private String edi() throws Exception {
		return new String(Files.readAllBytes(new File(getClass().getResource("/orders.owl").toURI()).toPath()), "UTF-8");
	}

	@Test
	public void readsAVersionWithALanguageTag() throws Exception {
		File data = tmp.newFile("tagged.owl");
		// Adds xml:lang to versionInfo so the release literal carries a language tag; the output
		// must still be named with the _D03A release.
		Files.write(data.toPath(), edi().replace("<owl:versionInfo>", "<owl:versionInfo xml:lang=\"en\">").getBytes("UTF-8"));
		ArrayList<String> files = new ArrayList<String>();
		files.add(data.getPath());
		File out = tmp.newFolder("out");

		new BIpdlvGenerator(files, GeneratorCaller.class.getResource("/metaBIModels/").getPath(), out.getPath() + "/",
				new File("dlv").getAbsolutePath() + "/");

		assertTrue(lines(out, "Inferences/Inferences_tagged_D03A.pdlv").contains("ItemIdentification_SRV(\"RS-ORDERS-1-1-5\")."));
	}

	/**
	 * Reads a private field of the window by reflection, so the test can reach its controls
	 * directly.
	 */
	private Object field(GeneratorCaller caller, String name) throws Exception {
		Field field = GeneratorCaller.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(caller);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void createReadsATypedMetaModelsFolder() throws Exception {
		File data = tmp.newFile("typed.owl");
		Files.write(data.toPath(), edi().getBytes("UTF-8"));
		File out = tmp.newFolder("out");
		GeneratorCaller caller = new GeneratorCaller();
		((DefaultListModel<String>) field(caller, "listModel")).addElement(data.getPath());
		((AbstractButton) field(caller, "rbutton2")).doClick();
		// A typed folder with no meta models: ORDERS then gives no BI rules.
		((JTextField) field(caller, "metafield")).setText(tmp.newFolder("meta").getPath());
		((JTextField) field(caller, "outputfield")).setText(out.getPath());
		((JTextField) field(caller, "dlvfield")).setText(new File("dlv").getAbsolutePath());
		// createBIont ends with System.exit.
		MessageRemoverTest.runToExit(((AbstractButton) field(caller, "createButton"))::doClick);
		// The data file is still converted with the empty typed folder, and the rule file exists
		// but has no lines.
		assertTrue(new File(out, "Data/typed_D03A.pdlv").length() > 0);
		assertTrue(lines(out, "Rules/BIOntology.pdlv").isEmpty());
	}
}
