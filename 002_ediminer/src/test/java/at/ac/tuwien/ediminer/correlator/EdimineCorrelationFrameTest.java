/*
 * Tests EdimineCorrelationFrame through its Swing components, the way a user would drive it. open
 * builds the frame on the event thread and runs doCorrelation on a thread of its own; the test
 * joins that thread before it reads the result. The helpers poll the open windows for a component,
 * click list entries with synthetic mouse events, and answer option panes by setting their input
 * and value on the event thread. Every test waits for what it needs to be showing, and close
 * disposes all windows afterwards.
 */
package at.ac.tuwien.ediminer.correlator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.impl.XAttributeMapImpl;
import org.deckfour.xes.model.impl.XLogImpl;
import org.deckfour.xes.out.XesXmlSerializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Drives the correlator window as EDIminer opens it; its dialogs are answered through their panes.
 */
public class EdimineCorrelationFrameTest {
	EdiLog log;
	EdimineCorrelationFrame frame;
	/**
	 * Written by doCorrelation on the correlation thread, so it is read only after that thread is
	 * joined.
	 */
	XLog result;
	Thread correlation;

	@Before
	public void open() throws Exception {
		log = new EdiLog(new XLogImpl(new XAttributeMapImpl()), EdiLogTest.events(), new Progress(), true);
		// The frame is created on the event dispatch thread, and invokeAndWait makes sure frame is
		// set before the next line uses it.
		SwingUtilities.invokeAndWait(() -> frame = new EdimineCorrelationFrame(log, new Progress(), new JFrame()));
		// doCorrelation runs off the event thread, so the test can keep driving the window while
		// the call is pending.
		correlation = new Thread(() -> result = frame.doCorrelation());
		correlation.start();
		// Setup returns only once the frame is showing.
		waitFor(() -> frame.isShowing() ? frame : null);
	}

	@After
	public void close() {
		// Disposes every window, including dialogs left open, so none turns up in the next test's
		// Window.getWindows searches.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * Polls up to 1000 times at 50 ms, about 50 seconds, and returns the first non-null value; if
	 * none comes, it fails with an AssertionError.
	 */
	public static <T> T waitFor(java.util.function.Supplier<T> s) throws Exception {
		for (int i = 0; i < 1000; i++) {
			T t = s.get();
			if (t != null) return t;
			Thread.sleep(50);
		}
		throw new AssertionError("nothing appeared");
	}

	/**
	 * Depth-first search that returns the first matching component in child order, or null.
	 */
	static Component find(Container c, Predicate<Component> p) {
		for (Component k : c.getComponents()) {
			if (p.test(k)) return k;
			Component r = k instanceof Container ? find((Container) k, p) : null;
			if (r != null) return r;
		}
		return null;
	}

	/** The first showing window's component that passes p. */
	public static Component shown(Predicate<Component> p) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, p) != null) return find(w, p);
			return null;
		});
	}

	/** The open option pane, not yet answered. */
	public static JOptionPane pane() throws Exception {
		// UNINITIALIZED_VALUE marks a pane that has not been answered, so a pane that was just
		// answered but is still closing is skipped in favour of the next dialog's pane.
		return (JOptionPane) shown(k -> k instanceof JOptionPane && ((JOptionPane) k).getValue() == JOptionPane.UNINITIALIZED_VALUE);
	}

	/** Answers the open option pane. */
	public static void answer(Object input, Object value) throws Exception {
		JOptionPane pane = pane();
		// The input is set before the value, because setting the value ends the dialog, after
		// which its input is read.
		SwingUtilities.invokeAndWait(() -> { pane.setInputValue(input); pane.setValue(value); });
	}

	JButton button(String text) {
		// Matches on text that contains the given part, so the first such button found in the tree
		// is returned.
		return (JButton) find(frame, k -> k instanceof JButton && ((JButton) k).getText().contains(text));
	}

	static void click(JComponent c, Rectangle r, int count) throws Exception {
		// A MOUSE_CLICKED with the given click count, 4 px inside the cell's corner; a count of 2
		// acts as a double click.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 4, r.y + 4, count, false, MouseEvent.BUTTON1)));
	}

	/** Clicks the entry tagged (or, untagged, valued) so. */
	static void clickEntry(CheckBoxList l, String name) throws Exception {
		// The tag is compared when it is set, otherwise the value; each matching entry is clicked
		// once, which toggles it.
		for (int i = 0; i < l.getModel().getSize(); i++)
			if (name.equals(String.valueOf(l.getModel().getElementAt(i).getTag() != null ? l.getModel().getElementAt(i).getTag() : l.getModel().getElementAt(i).getValue())))
				click(l, l.getCellBounds(i, i), 1);
	}

	/**
	 * Skips column 0 and gives the other column names, each followed by a comma, then the row
	 * count, e.g. org:resource SUPPLIER1,org:resource BUYER1,7.
	 */
	String columns() {
		String s = "";
		for (int i = 1; i < frame.table.getColumnCount(); i++)
			s += frame.table.getColumnName(i) + ",";
		return s + frame.table.getRowCount();
	}

	void update() throws Exception {
		// Clicks on the event thread and waits until the table has been rebuilt.
		SwingUtilities.invokeAndWait(() -> frame.updateButton.doClick());
	}

	@Test(timeout = 60000)
	public void correlatorListShowsLengthAndCoverage() throws Exception {
		List<String> entries = new ArrayList<String>();
		// Entry values carry average messages per value and coverage: org:resource has 7 messages
		// in 2 values (3.5) and appears in all 7 (100.0%), while orderNumber has 6 of 7 (85.7%) in
		// 3 values (2.0).
		for (int i = 0; i < 7; i++)
			entries.add(frame.conceptList.getModel().getElementAt(i).getValue() + " " + frame.conceptList.getModel().getElementAt(i).getTag() + " " + frame.conceptList.getModel().getElementAt(i).isChecked());
		// Only org:resource starts out checked.
		assertEquals("[org:resource (3.5, 100.0%) org:resource true, edimine:receiver (3.5, 100.0%) edimine:receiver false]", entries.subList(0, 2).toString());
		assertTrue(entries.contains("orderNumber (2.0, 85.7%) orderNumber false"));
		assertEquals("DESADV (1)/DESADV", frame.messageTypesList.getModel().getElementAt(0).getValue() + "/" + frame.messageTypesList.getModel().getElementAt(0).getTag());
		// The initial table has one column for each org:resource value and 7 rows.
		assertEquals("org:resource SUPPLIER1,org:resource BUYER1,7", columns());
	}

	@Test(timeout = 60000)
	public void controlsChangeTheTable() throws Exception {
		// Unchecks org:resource, checks orderNumber and toggles DESADV off, so only ORDERS and
		// ORDRSP remain.
		clickEntry(frame.conceptList, "org:resource");
		clickEntry(frame.conceptList, "orderNumber");
		clickEntry(frame.messageTypesList, "DESADV");
		SwingUtilities.invokeAndWait(() -> frame.minMessagesSlider.setValue(2));
		update();
		// With a minimum of 2, the single-message 4713 trace drops out of the table.
		assertEquals("orderNumber 4712,orderNumber 4711,4", columns());

		// a compound correlator of the two checked in the & dialog
		SwingUtilities.invokeLater(() -> button("&amp;").doClick());
		// The compound dialog's list is the CheckBoxList whose window is not the frame.
		CheckBoxList compound = (CheckBoxList) shown(k -> k instanceof CheckBoxList && SwingUtilities.getWindowAncestor(k) != frame);
		clickEntry(compound, "orderNumber");
		clickEntry(compound, "currency");
		answer(null, JOptionPane.OK_OPTION);
		// The new correlator arrives asynchronously: wait for the eighth entry, then let an empty
		// invokeAndWait flush the events queued behind it.
		waitFor(() -> frame.conceptList.getModel().getSize() == 8 ? 8 : null);
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(frame.traceConnectionTable.isShowing());
		// Toggles orderNumber off, the compound on and DESADV back on; with a minimum of 1, all
		// seven messages stay.
		clickEntry(frame.conceptList, "orderNumber");
		clickEntry(frame.conceptList, "orderNumber&currency");
		clickEntry(frame.messageTypesList, "DESADV");
		SwingUtilities.invokeAndWait(() -> frame.minMessagesSlider.setValue(1));
		update();
		assertTrue(columns(), columns().contains("orderNumber&currency 4711&EUR,") && columns().endsWith(",7"));

		// connected correlators: orderNumber and despatchNumber share DESADV-3
		clickEntry(frame.conceptList, "orderNumber&currency");
		// Together with the line above, leaves orderNumber and despatchNumber as the checked
		// correlators.
		clickEntry(frame.conceptList, "despatchNumber");
		List<String> c = java.util.Arrays.asList(log.getSortedCorrelators());
		int i = c.indexOf("orderNumber"), j = c.indexOf("despatchNumber");
		// Sets the cell at the larger sorted index's row and the smaller index's column, shifted
		// by one past the first column.
		SwingUtilities.invokeAndWait(() -> frame.traceConnectionTable.setValueAt(true, Math.max(i, j), Math.min(i, j) + 1));
		update();
		// The merged trace may take either order of the two names.
		assertTrue(columns(), columns().matches(".*(despatchNumber/orderNumber D1 4711|orderNumber/despatchNumber 4711 D1),.*"));
	}

	@Test(timeout = 60000)
	public void doubleClickShowsTheEventsAttributes() throws Exception {
		// A double click on row 0's first cell opens its events' attributes.
		click(frame.table, frame.table.getCellRect(0, 0, true), 2);
		JTextArea area = (JTextArea) shown(k -> k instanceof JTextArea);
		// With APPLICATION_EXCLUDE, the detail window stays usable while any modal dialog is open.
		assertEquals(Dialog.ModalExclusionType.APPLICATION_EXCLUDE, SwingUtilities.getWindowAncestor(area).getModalExclusionType());
		String text = area.getText();
		// Attributes appear as key: value lines; this one holds the id of the first processed
		// message.
		assertTrue(text, text.contains("edimine:eventUID: " + log.getProcessedMessages().get(0).id + "\n"));
	}

	@Test(timeout = 60000)
	public void bhattacharyyaCoefficientsOpenTheirTable() throws Exception {
		// The click is queued without waiting, and the window it opens is then polled for.
		SwingUtilities.invokeLater(() -> button("Bhattacharyya").doClick());
		JTable t = (JTable) shown(k -> k instanceof JTable && SwingUtilities.getWindowAncestor(k) instanceof JFrame);
		// One row for each of the seven correlators.
		assertEquals(7, t.getRowCount());
		// org:resource and edimine:receiver share their values
		assertEquals("0.99", t.getValueAt(0, 2));
		assertEquals(Dialog.ModalExclusionType.APPLICATION_EXCLUDE, SwingUtilities.getWindowAncestor(t).getModalExclusionType());
	}

	@Test(timeout = 60000)
	public void exportRulesWritesThePropertiesFile() throws Exception {
		File file = File.createTempFile("rules", ".properties");
		assertTrue(frame.exportRulesButton.isShowing());
		SwingUtilities.invokeLater(() -> frame.exportRulesButton.doClick());
		JFileChooser chooser = (JFileChooser) shown(k -> k instanceof JFileChooser);
		// Selects the temporary file and approves it; the pane that follows is then answered.
		SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
		answer(null, JOptionPane.OK_OPTION);
		Properties rules = new Properties();
		rules.load(new FileInputStream(file));
		assertEquals(3, rules.size());
		// The untouched frame exports org:resource alone, a minimum of 1 and all four message
		// types in alphabetical order.
		assertEquals("org:resource/1/DESADV,INVOIC,ORDERS,ORDRSP", rules.getProperty("correlators") + "/" + rules.getProperty("minMessagesPerTrace") + "/" + rules.getProperty("messageTypes"));
	}

	@Test(timeout = 60000)
	public void createXesLogHandsBackTheLog() throws Exception {
		clickEntry(frame.conceptList, "org:resource");
		clickEntry(frame.conceptList, "orderNumber");
		update();
		SwingUtilities.invokeLater(() -> frame.exportButton.doClick());
		// The first pane takes the log's name, which comes back as concept:name; the next two
		// panes are answered YES and then OK.
		answer("Orders", JOptionPane.OK_OPTION);
		answer(null, JOptionPane.YES_OPTION);
		answer(null, JOptionPane.OK_OPTION);
		// Joining guarantees that result has been written before it is read.
		correlation.join();
		assertEquals("Orders", result.getAttributes().get("concept:name").toString());
		// post-processing lifted orderNumber onto the traces of the copy only
		assertTrue(result.get(0).getAttributes().containsKey("orderNumber") && !result.get(0).get(0).getAttributes().containsKey("orderNumber"));
		// The frame's own log keeps orderNumber on its events.
		assertTrue(log.xlog.get(0).get(0).getAttributes().containsKey("orderNumber"));

		// Serializes the result to XES, parses the XML and checks that the log, trace and event
		// attributes all come out the same and in the same order.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XesXmlSerializer().serialize(result, out);
		Element xes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(out.toByteArray())).getDocumentElement();
		assertEquals(content(result.getAttributes()), content(xes));
		NodeList traces = xes.getElementsByTagName("trace");
		// One trace each for 4711, 4712 and 4713.
		assertEquals(3, traces.getLength());
		for (int i = 0; i < 3; i++) {
			assertEquals(content(result.get(i).getAttributes()), content((Element) traces.item(i)));
			NodeList events = ((Element) traces.item(i)).getElementsByTagName("event");
			assertEquals(result.get(i).size(), events.getLength());
			for (int j = 0; j < events.getLength(); j++)
				assertEquals(content(result.get(i).get(j).getAttributes()), content((Element) events.item(j)));
		}
	}

	/**
	 * Lists keys and values in map order, with timestamps reduced to milliseconds so they compare
	 * with the parsed XML dates.
	 */
	static String content(XAttributeMap attributes) {
		String s = "";
		for (XAttribute a : attributes.values())
			s += a.getKey() + "=" + (a instanceof org.deckfour.xes.model.XAttributeTimestamp ? ((org.deckfour.xes.model.XAttributeTimestamp) a).getValue().getTime() : a) + ";";
		return s;
	}

	/** The element's own attributes, dates as milliseconds. */
	static String content(Element e) {
		String s = "";
		// Reads only the string and date children, so equality with the map side holds only while
		// every attribute is one of those two kinds.
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().matches("string|date"))
				s += ((Element) n).getAttribute("key") + "=" + (n.getNodeName().equals("date") ? "" + OffsetDateTime.parse(((Element) n).getAttribute("value")).toInstant().toEpochMilli() : ((Element) n).getAttribute("value")) + ";";
		return s;
	}
}
