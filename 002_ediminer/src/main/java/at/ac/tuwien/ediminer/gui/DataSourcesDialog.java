/*
 * Modal Swing dialog that builds a list of OWL ontology files to use as EDI data sources. The user
 * can add existing .owl files, remove the selected entry, or have EdimineOntoTools build a new
 * ontology from each chosen folder of EDI interchanges and add the saved file. The list model is
 * the state shared by the button handlers and getFiles. "Done" sets success and hides the dialog,
 * so a caller whose setVisible(true) blocked on this modal dialog can then check success and read
 * getFiles.
 */
package at.ac.tuwien.ediminer.gui;

import at.ac.tuwien.ediminer.edifact.EdifactMessages;
import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.ParserConfigurationException;

public class DataSourcesDialog extends JDialog {
	private JList list;
	private DefaultListModel listModel;
	private static final String createString = "Create/add ontology...";
	private static final String doneString = "Done";
	private static final String addString = "Add ontology...";
	private static final String removeString = "Remove";
	private JButton createButton;
	private JButton addButton;
	private JButton removeButton;
	private JButton doneButton;
	/**
	 * Only the Done button sets this to true, so closing the window any other way leaves it false.
	 */
	public boolean success = false;

	/**
	 * Copies the list model entries into an array in display order; an empty list gives a
	 * zero-length array. The cast to File holds because every handler adds only File objects.
	 */
	public File[] getFiles() {
		Vector<File> files = new Vector<File>();
		Enumeration e = listModel.elements();
		while (e.hasMoreElements()) {
			files.add((File) e.nextElement());
		}
		return files.toArray(new File[0]);
	}

	public DataSourcesDialog(Frame owner) {
		super(owner, "Select/create EDI data sources");
		setLayout(new BorderLayout());
		setModal(true);
		// Anonymous listeners need this reference to hide the dialog, because inside them "this"
		// is the listener.
		final JDialog parent = this;
		listModel = new DefaultListModel();
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedIndex(0);
		list.setVisibleRowCount(5);
		JScrollPane listScrollPane = new JScrollPane(list);

		doneButton = new JButton(doneString);
		doneButton.setActionCommand(doneString);
		doneButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				success = true;
				parent.setVisible(false);
			}
		});
		
		createButton = new JButton(createString);
		createButton.setActionCommand(createString);
		createButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {

				String[] possibleValues = EdimineOntoTools.SUPPORTED_EDIFACT_RELEASES;
				// Returns null when the user cancels, which aborts the whole creation.
				String edifactRelease = (String) JOptionPane.showInputDialog(
						null, "Choose EDIFACT release for ontology", "Input",
						JOptionPane.INFORMATION_MESSAGE, null, possibleValues,
						possibleValues[0]);

				if (edifactRelease == null) {
					return;
				}
				// The default option set is Yes/No/Cancel: YES loads a prepared template that
				// already has qualification relationships, and NO builds them from the bare model
				// below.
				int useExisting = JOptionPane
						.showConfirmDialog(
								owner,
								"<html>Use existing ontology template for EDIFACT release "
										+ edifactRelease
										+ "? <br/>Selecting YES will use a prepared ontology (including heuristic qualification relationships) for EDIFACT release "
										+ edifactRelease
										+ "<br/>Selecting NO will build an ontology from scratch (including heuristic qualification relationships)");
				if (useExisting == JOptionPane.CANCEL_OPTION || useExisting == JOptionPane.CLOSED_OPTION) {
					return;
				}

				JFileChooser fch = new JFileChooser();
				fch.setMultiSelectionEnabled(true);
				fch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fch
						.showDialog(owner, "Open folder with EDI interchanges");
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					// Each selected folder gets its own save dialog and its own ontology.
					// Cancelling one save skips only that folder.
					for (File infile : fch.getSelectedFiles()) {

						try {
							// Reassigning fch here does not disturb the loop, because the for-each
							// already holds the array from the folder chooser.
							fch = new JFileChooser();
							fch.setMultiSelectionEnabled(false);
							FileNameExtensionFilter filter = new FileNameExtensionFilter(
									"EDIonto ontology", "owl");
							fch.setFileFilter(filter);
							returnVal = fch.showDialog(owner,
									"Save ontology");
							if (returnVal == JFileChooser.APPROVE_OPTION) {
								File outfile = fch.getSelectedFile();
								EdimineOntoTools edimineOntoTools = new EdimineOntoTools();
								if (useExisting == JOptionPane.YES_OPTION) {
									// For a release R the resource path is
									// /resources/EdiOnto_with_qualifications_R.owl, so every
									// release listed in SUPPORTED_EDIFACT_RELEASES needs a
									// matching bundled file.
									edimineOntoTools
											.initialize(
													edifactRelease,
													EdimineOntoTools.class.getResourceAsStream("/resources/EdiOnto_with_qualifications_"
															+ edifactRelease
															+ ".owl"));
								} else {
									// Starts from /resources/EdiOnto_Model_R.owl, then adds
									// message structures before applying the heuristics to them.
									edimineOntoTools
											.initialize(
													edifactRelease,
													EdimineOntoTools.class.getResourceAsStream("/resources/EdiOnto_Model_"
															+ edifactRelease + ".owl"));
									edimineOntoTools
											.populateOntologyWithMessageStructures(edifactRelease);
									edimineOntoTools.applyQualificationHeuristics();
								}
									// Both paths then read the folder's messages into the
									// ontology, write it to outfile and close the tools.
									EdifactMessages messages = edimineOntoTools
											.getEdifactMessagesFromFolder(infile);
									edimineOntoTools.readMessagesIntoOntology(
											edifactRelease, messages);
									edimineOntoTools.saveModelToDisk(outfile);
									edimineOntoTools.close();

								// The file is listed only after the save completed, since any
								// exception above jumps past this line.
								listModel.addElement(outfile);
							}
						} catch (IOException e) {
							e.printStackTrace();
							JOptionPane.showMessageDialog(owner, "No ontology has been created from " + infile + ": " + e, "Error", JOptionPane.ERROR_MESSAGE);
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
							JOptionPane.showMessageDialog(owner, "No ontology has been created from " + infile + ": " + e, "Error", JOptionPane.ERROR_MESSAGE);
						} catch (Exception e) {
							e.printStackTrace();
							JOptionPane.showMessageDialog(owner, "No ontology has been created from " + infile + ": " + e, "Error", JOptionPane.ERROR_MESSAGE);
						}

					}
				}
			}
		});

		addButton = new JButton(addString);
		addButton.setActionCommand(addString);
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {

				// Existing ontologies are listed as chosen, without opening or checking their
				// contents.
				JFileChooser fch = new JFileChooser();
				fch.setMultiSelectionEnabled(true);
				FileNameExtensionFilter filter = new FileNameExtensionFilter(
						"EDIonto ontologies with EDIFACT messages (OWL)", "owl");
				fch.setFileFilter(filter);
				int returnVal = fch.showOpenDialog(owner);
				if (returnVal == JFileChooser.APPROVE_OPTION) {

					for (File infile : fch.getSelectedFiles()) {
						// No duplicate check is made, so the same file can be listed twice.
						listModel.addElement(infile);
					}
				}

			}
		});

		removeButton = new JButton(removeString);
		removeButton.setActionCommand(removeString);
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int index = list.getSelectedIndex();
				if (index < 0) { // nothing selected
					return;
				}
				// Removal keeps a selection at the same position. With three entries and index 2
				// removed, the size becomes 2, which equals index, so index 1 is selected instead.
				listModel.remove(index);
				int size = listModel.getSize();
				if (size != 0) { // Select an index.
					if (index == listModel.getSize()) {
						// removed item in last position
						index--;
					}
					list.setSelectedIndex(index);
					list.ensureIndexIsVisible(index);
				}

			}
		});

		// Create, add and remove sit together, with a strut, separator and strut setting Done
		// apart.
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.add(createButton);
		buttonPane.add(addButton);
		buttonPane.add(removeButton);
		buttonPane.add(Box.createHorizontalStrut(5));
		buttonPane.add(new JSeparator(SwingConstants.VERTICAL));
		buttonPane.add(Box.createHorizontalStrut(5));
		buttonPane.add(doneButton);
		buttonPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		add(listScrollPane, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.PAGE_END);

		pack();
		// Passing null centres the dialog on the screen rather than over the owner.
		setLocationRelativeTo(null);

	}
}
