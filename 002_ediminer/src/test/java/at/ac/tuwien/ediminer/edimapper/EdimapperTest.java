/*
 * Builds one ontology from the sample interchanges for the whole class, then builds mappings in an
 * Edimapper by dropping tree entries onto its table, and checks the events the mapping gives, the
 * XES log correlated from them, saving and loading a mapping, and a full run from EDIminer.main.
 * The entry and drop helpers stand in for a drag and drop, and orderMapping builds the three-row
 * mapping that several tests share. All tests read the static ontologies table, which
 * createOntology fills before any of them runs. The GUI test also opens edi.owl by its path in the
 * class folder.
 */
package at.ac.tuwien.ediminer.edimapper;

import static at.ac.tuwien.ediminer.correlator.EdimineCorrelationFrameTest.answer;
import static at.ac.tuwien.ediminer.correlator.EdimineCorrelationFrameTest.pane;
import static at.ac.tuwien.ediminer.correlator.EdimineCorrelationFrameTest.shown;
import static at.ac.tuwien.ediminer.correlator.EdimineCorrelationFrameTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.tuwien.ediminer.EDIminer;
import at.ac.tuwien.ediminer.Event;
import at.ac.tuwien.ediminer.Events;
import at.ac.tuwien.ediminer.correlator.EdiLog;
import at.ac.tuwien.ediminer.correlator.Progress;
import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Permission;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeMapImpl;
import org.deckfour.xes.model.impl.XLogImpl;
import org.deckfour.xes.out.XesXmlSerializer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;

public class EdimapperTest {

	/**
	 * A class rule keeps the folder for every test, so edi.owl written in createOntology is still
	 * there when the GUI test selects it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keyed by file name; "edi.owl" is the name that heads the tree entries and that loadMapping
	 * reports when no ontology of that name is loaded.
	 */
	static Hashtable<String, OntModel> ontologies = new Hashtable<String, OntModel>();

	/**
	 * The sample interchanges' ontology, made as the data sources dialog makes it and read as
	 * EDIminer reads it.
	 */
	@BeforeClass
	public static void createOntology() throws Exception {
		File file = tmp.newFile("edi.owl");
		EdimineOntoTools tools = new EdimineOntoTools();
		tools.initialize("D03A", EdimineOntoTools.class.getResourceAsStream("/resources/EdiOnto_Model_D03A.owl"));
		tools.populateOntologyWithMessageStructures("D03A");
		tools.applyQualificationHeuristics();
		// Every interchange in the test resource folder is read, so the expected events below come
		// from those files.
		tools.readMessagesIntoOntology("D03A", tools.getEdifactMessagesFromFolder(new File(EdimapperTest.class.getResource("/interchanges").toURI())));
		tools.saveModelToDisk(file);
		tools.close();
		// The ontology is read back from the saved file into a new model, after the tools are
		// closed, so the tests use what was written to disk.
		OntModel onto = ModelFactory.createOntologyModel(OntModelSpec.OWL_LITE_MEM);
		onto.read(new FileInputStream(file), null, "RDF/XML");
		ontologies.put("edi.owl", onto);
	}

	/**
	 * What dragging the tree entry at the names gives.
	 */
	private Object entry(Edimapper ed, String... names) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) ed.treeModel.getRoot();
		for (String name : names) {
			// If no child matches, node stays at the parent; a later match may then start from the
			// wrong level, which the assertion below reports.
			for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
				// Children are not left at the first match, so of several children with the same
				// name the last one is taken.
				if (((EdimapperTreeModel.TreeEntry) child.getUserObject()).name.equals(name))
					node = child;
			}
		}
		// Checks that the walk reached an entry named like the last name, not a parent that
		// matched nothing below it.
		assertEquals(names[names.length - 1], ((EdimapperTreeModel.TreeEntry) node.getUserObject()).name);
		return ((EdimapperTreeModel.TreeEntry) node.getUserObject()).userObject;
	}

	/**
	 * Drops on the cell, or below the rows for row -1.
	 */
	private void drop(Edimapper ed, Object entry, int row, int column) {
		Rectangle cell = ed.table.getCellRect(row, column, true);
		// Row -1 aims one pixel below the last row: two rows of height 16 give (1, 33). Otherwise
		// the point is one pixel inside the cell's corner, not on its border.
		ed.drop(entry, row < 0 ? new Point(1, ed.table.getRowCount() * ed.table.getRowHeight() + 1) : new Point(cell.x + 1, cell.y + 1));
	}

	/**
	 * ORDERS, DESADV and INVOIC rows: DTM 137 as timestamp, a fixed label, the interchange sender,
	 * and the order number (BGM of ORDERS, RFF ON of the others).
	 */
	private Edimapper orderMapping() {
		Edimapper ed = new Edimapper(ontologies, null);
		ed.tableModel.addColumn("orderNumber");
		String[] types = { "ORDERS", "DESADV", "INVOIC" };
		for (int r = 0; r < 3; r++) {
			// Dropping a message type below the rows adds row r, which the following drops fill
			// column by column.
			drop(ed, entry(ed, "edi.owl", types[r]), -1, 0);
			drop(ed, entry(ed, "edi.owl", types[r], "DTM", "137_DocumentMessageDateTime", "C507", "2380"), r, 1);
			ed.tableModel.setValueAt(types[r].toLowerCase(), r, 2);
			drop(ed, entry(ed, "Interchange", "sender"), r, 3);
			// ORDERS holds the number in its document number, while DESADV and INVOIC refer to it
			// through RFF ON, so all three rows fill the same orderNumber column.
			drop(ed, r == 0 ? entry(ed, "edi.owl", "ORDERS", "hasDocumentNumber") : entry(ed, "edi.owl", types[r], "RFF", "ON_OrderNumberBuyer", "C506", "1154"), r, 4);
		}
		return ed;
	}

	/**
	 * Event ids in order, so two event lists can be compared as a whole.
	 */
	private Vector<String> ids(Events events) {
		Vector<String> ids = new Vector<String>();
		for (Event e : events)
			ids.add(e.id);
		return ids;
	}

	@Test
	public void mappingGivesEventsCorrelatedPerOrder() throws Exception {
		Events events = orderMapping().createEvents();
		String buyer = "5412345000013", supplier = "4012345000009";
		// Ids are the row number, counted from 1, then the message and an event suffix. ORDERS and
		// INVOIC each give two events from one message, while DESADV gives two messages with one
		// event each. Receiver is checked although no column maps it.
		String[][] expected = {
				{ "row1@Message-ORDERS-5412345000013-ORD0001-1", "20030915", "orders", buyer, supplier, "PO1001" },
				{ "row1@Message-ORDERS-5412345000013-ORD0001-2", "20030916", "orders", buyer, supplier, "PO1002" },
				{ "row2@Message-DESADV-4012345000009-DES0001-1", "20030917", "desadv", supplier, buyer, "PO1001" },
				{ "row2@Message-DESADV-4012345000009-DES0002-1", "20030918", "desadv", supplier, buyer, "PO1002" },
				{ "row3@Message-INVOIC-4012345000009-INV0001-1", "20030920", "invoic", supplier, buyer, "PO1001" },
				{ "row3@Message-INVOIC-4012345000009-INV0001-2", "20030921", "invoic", supplier, buyer, "PO1002" } };
		assertEquals(expected.length, events.size());
		for (int i = 0; i < expected.length; i++) {
			Event e = events.get(i);
			// Timestamps are compared only to the day.
			assertEquals(Arrays.asList(expected[i]), Arrays.asList(e.id, new SimpleDateFormat("yyyyMMdd").format(e.getTimestamp()),
					e.getMessageType(), e.getSender(), e.getReceiver(), e.getConcept("orderNumber")[0]));
		}

		// The correlators are initialized before process, which builds traces from the column
		// named by the correlators property.
		events.initializeCorrelators();
		Properties props = new Properties();
		props.setProperty("correlators", "orderNumber");
		EdiLog log = new EdiLog(new XLogImpl(new XAttributeMapImpl()), events, new Progress(), true);
		log.process(props, null);
		// Two order numbers, PO1001 and PO1002, give two traces, each with the ORDERS, DESADV and
		// INVOIC event of that order.
		assertEquals(2, log.xlog.size());
		for (XTrace trace : log.xlog) {
			// The trace name is "orderNumber " followed by the value; the prefix is cut off to
			// compare the value with each event's attribute.
			String order = ((XAttributeLiteral) trace.getAttributes().get("concept:name")).getValue().substring("orderNumber ".length());
			assertEquals(3, trace.size());
			for (XEvent e : trace)
				assertEquals(order, ((XAttributeLiteral) e.getAttributes().get("orderNumber")).getValue());
		}
		File xes = tmp.newFile("log.xes");
		FileOutputStream out = new FileOutputStream(xes);
		new XesXmlSerializer().serialize(log.xlog, out);
		out.close();
		String text = new String(Files.readAllBytes(xes.toPath()), "UTF-8");
		// The serialized log must contain every event id, so ids survive into the XES file.
		for (String[] e : expected)
			assertTrue(e[0], text.contains(e[0]));
	}

	private static void click(String text) throws Exception {
		JButton button = (JButton) shown(k -> k instanceof JButton && ((JButton) k).getText().contains(text));
		// doClick runs on the event thread through invokeLater. If it opens a modal dialog, the
		// test thread is not blocked and can go on to answer it.
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * EDIminer from its start: the ontology added, the order mapping loaded, and the log saved
	 * where it cannot be written.
	 */
	@Test(timeout = 60000)
	public void aLogThatIsNotSavedIsReported() throws Exception {
		File mapping = tmp.newFile("start.edimap");
		orderMapping().saveMapping(mapping);
		// main runs on its own thread, so this thread stays free to find and drive its windows.
		Thread start = new Thread(() -> EDIminer.main(new String[0]));
		start.start();
		shown(k -> k instanceof JButton && ((JButton) k).getText().equals("Add ontology..."));
		// EDIminer ends with System.exit once the mapper is closed; the exit is turned into an
		// exception here, once the splash frame is made.
		SecurityManager old = System.getSecurityManager();
		// Every other permission passes unchecked; only exit is turned into an exception.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			click("Add ontology...");
			JFileChooser open = (JFileChooser) shown(k -> k instanceof JFileChooser);
			SwingUtilities.invokeAndWait(() -> { open.setSelectedFiles(new File[] { new File(tmp.getRoot(), "edi.owl") }); open.approveSelection(); });
			click("Done");
			click("Load mapping...");
			// The earlier chooser may still exist, so it is excluded to get the new one.
			JFileChooser load = (JFileChooser) shown(k -> k instanceof JFileChooser && k != open);
			SwingUtilities.invokeAndWait(() -> { load.setSelectedFile(mapping); load.approveSelection(); });
			click("Create events");
			click("Create XES log");
			answer("Orders", JOptionPane.OK_OPTION);
			answer(null, JOptionPane.YES_OPTION);
			answer(null, JOptionPane.OK_OPTION);
			JFileChooser save = (JFileChooser) shown(k -> k instanceof JFileChooser && k != open && k != load);
			// The folder missing does not exist, so writing the log there fails.
			SwingUtilities.invokeAndWait(() -> { save.setSelectedFile(new File(tmp.getRoot(), "missing/log.xes")); save.approveSelection(); });
			JOptionPane notice = pane();
			// The notice must begin with this text; the full message is shown if the assertion
			// fails.
			assertTrue(String.valueOf(notice.getMessage()), String.valueOf(notice.getMessage()).startsWith("No XES log has been written: "));
			answer(null, JOptionPane.OK_OPTION);
			// back in the mapper
			shown(k -> k instanceof JButton && ((JButton) k).getText().equals("Create events"));
		} finally {
			// Disposing every window closes the mapper, which ends in System.exit. The security
			// manager is restored only after the join, so that exit still becomes an exception.
			// The join waits at most five seconds.
			SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
			start.join(5000);
			System.setSecurityManager(old);
		}
	}

	@Test
	public void savedMappingLoadsBack() throws Exception {
		File file = tmp.newFile("mapping.edimap");
		Edimapper ed = orderMapping();
		ed.saveMapping(file);
		Edimapper loaded = new Edimapper(ontologies, null);
		// An empty list means every ontology the mapping names was found.
		assertEquals(Collections.emptyList(), loaded.loadMapping(file));
		assertEquals(ed.tableModel.getColumnNames(), loaded.tableModel.getColumnNames());
		assertEquals(ids(ed.createEvents()), ids(loaded.createEvents()));

		// Loaded beside other ontologies, its own are named and its paths give no events.
		Hashtable<String, OntModel> others = new Hashtable<String, OntModel>();
		// The same model under another key, so the empty result below comes from the name alone.
		others.put("other.owl", ontologies.get("edi.owl"));
		Edimapper elsewhere = new Edimapper(others, null);
		assertEquals(Arrays.asList("edi.owl"), elsewhere.loadMapping(file));
		assertEquals(0, elsewhere.createEvents().size());
	}

	@Test
	public void dragBelowTheLastRowDragsNothing() {
		EdimapperTreeModel.DragSourceJTree tree = (EdimapperTreeModel.DragSourceJTree) new Edimapper(ontologies, null).tree;
		// Far below any row of the tree; the test passes if recognizing the gesture throws
		// nothing.
		Point below = new Point(1, 100000);
		tree.dragGestureRecognized(new DragGestureEvent(DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_COPY, tree),
				DnDConstants.ACTION_COPY, below, Arrays.asList(new MouseEvent(tree, MouseEvent.MOUSE_DRAGGED, 0, 0, below.x, below.y, 1, false))));
	}

	@Test
	public void mappingWithoutEventsGivesNone() {
		Edimapper ed = new Edimapper(ontologies, null);
		// A mapping without rows gives no events.
		assertEquals(0, ed.createEvents().size());
		// a fixed string trigger is held by no message
		ed.tableModel.createEntry("ORDERS");
		assertEquals(0, ed.createEvents().size());
	}

	@Test
	public void cellValues() {
		Edimapper ed = new Edimapper(ontologies, null);
		for (String column : new String[] { "fixed", "code", "resolved", "empty", "otherType" })
			ed.tableModel.addColumn(column);
		for (int r = 0; r < 2; r++) {
			drop(ed, entry(ed, "edi.owl", "INVOIC"), -1, 0);
			// Columns 0 to 3 are the default ones, so the added fixed, code, resolved, empty and
			// otherType columns are 4 to 8. Column 7 is left empty.
			ed.tableModel.setValueAt("X", r, 4);
			drop(ed, entry(ed, "edi.owl", "INVOIC", "RFF", "C506", "1153"), r, 5);
			drop(ed, entry(ed, "edi.owl", "INVOIC", "RFF", "C506", "1153 (resolved)"), r, 6);
			// An entry of DESADV in an INVOIC row, whose value comes out unknown below.
			drop(ed, entry(ed, "edi.owl", "DESADV", "RFF", "C506", "1154"), r, 8);
		}
		// Row 1 gets a literal timestamp, 12:30, and row 2 takes the interchange timestamp.
		ed.tableModel.setValueAt("200309201230", 0, 1);
		drop(ed, entry(ed, "Interchange", "timestamp"), 1, 1);

		Events events = ed.createEvents();
		SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm");
		assertEquals(Arrays.asList("row2@Message-INVOIC-4012345000009-INV0001-1", "row2@Message-INVOIC-4012345000009-INV0001-2",
				"row1@Message-INVOIC-4012345000009-INV0001-1", "row1@Message-INVOIC-4012345000009-INV0001-2"), ids(events));
		// Row 2 comes first; its interchange time, 12:00, is earlier than row 1's 12:30.
		assertEquals("200309201200", minute.format(events.get(0).getTimestamp()));
		assertEquals("200309201230", minute.format(events.get(2).getTimestamp()));
		for (Event e : events) {
			assertEquals("X", e.getConcept("fixed")[0]);
			assertEquals("ON", e.getConcept("code")[0]);
			// The plain entry gives the code ON, and the resolved entry gives its name.
			assertEquals("OrderNumberBuyer", e.getConcept("resolved")[0]);
			assertEquals("(unknown)", e.getConcept("empty")[0]);
			assertEquals("(unknown)", e.getConcept("otherType")[0]);
			// Empty cells, entries of another message type, and the unmapped message type column
			// all give "(unknown)".
			assertEquals("(unknown)", e.getMessageType());
		}
	}
}
