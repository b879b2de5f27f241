/*
 * Opens the data sources dialog under a fresh frame, creates a D03A ontology from the sample
 * interchanges, and saves it into a folder that does not exist. It then checks that a notice
 * reports the failure and that the dialog lists no file. The windows are disposed after each test.
 */
package at.ac.tuwien.ediminer.gui;

import static at.ac.tuwien.ediminer.correlator.EdimineCorrelationFrameTest.answer;
import static at.ac.tuwien.ediminer.correlator.EdimineCorrelationFrameTest.pane;
import static at.ac.tuwien.ediminer.correlator.EdimineCorrelationFrameTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the data sources dialog as EDIminer opens it; its dialogs are answered through their panes.
 */
public class DataSourcesDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test(timeout = 60000)
	public void anOntologyThatIsNotSavedIsReported() throws Exception {
		DataSourcesDialog dialog = new DataSourcesDialog(new JFrame());
		// setVisible on a modal dialog blocks until it closes, so it is called through invokeLater
		// and this thread goes on to drive the dialog.
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		JButton create = (JButton) shown(k -> k instanceof JButton && "Create/add ontology...".equals(((JButton) k).getText()));
		SwingUtilities.invokeLater(create::doClick);
		answer("D03A", JOptionPane.OK_OPTION);
		answer(null, JOptionPane.YES_OPTION);
		JFileChooser folders = (JFileChooser) shown(k -> k instanceof JFileChooser);
		File interchanges = new File(getClass().getResource("/interchanges").toURI());
		SwingUtilities.invokeAndWait(() -> { folders.setSelectedFiles(new File[] { interchanges }); folders.approveSelection(); });
		// saved into a folder that does not exist
		JFileChooser save = (JFileChooser) shown(k -> k instanceof JFileChooser && k != folders);
		// The folder missing does not exist, so saving the ontology fails.
		SwingUtilities.invokeAndWait(() -> { save.setSelectedFile(new File(tmp.getRoot(), "missing/edi.owl")); save.approveSelection(); });
		JOptionPane notice = pane();
		assertTrue(String.valueOf(notice.getMessage()), String.valueOf(notice.getMessage()).startsWith("No ontology has been created from " + interchanges));
		// A failed save adds no file to the dialog.
		assertEquals(0, dialog.getFiles().length);
	}
}
