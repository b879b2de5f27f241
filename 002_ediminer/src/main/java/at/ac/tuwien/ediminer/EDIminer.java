/*
 * Runs the desktop workflow: it shows a splash window and asks a dialog for message ontology
 * files. It loads each file into its own in-memory OWL Lite model keyed by file name, then loops
 * through mapping, correlation and saving. Each pass takes events from the Edimapper and computes
 * their correlator names. It wraps the events in an EdiLog for the correlation frame and writes
 * the resulting XES log to a file the user picks. The process exits when the data source dialog is
 * not successful or returns no files, or when the mapper returns null; every other outcome of a
 * pass shows a message and starts a new mapping.
 */
package at.ac.tuwien.ediminer;

import at.ac.tuwien.ediminer.correlator.EdiLog;
import at.ac.tuwien.ediminer.correlator.EdimineCorrelationFrame;
import at.ac.tuwien.ediminer.correlator.Progress;
import at.ac.tuwien.ediminer.edimapper.Edimapper;
import at.ac.tuwien.ediminer.gui.DataSourcesDialog;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.impl.XAttributeMapImpl;
import org.deckfour.xes.model.impl.XLogImpl;
import org.deckfour.xes.out.XesXmlSerializer;

public class EDIminer {

	public static void main(String[] args) {
		final JFrame frame = new JFrame();
		
		try {
			// The splash image is decorative, so an IOException while reading it is only printed
			// and the frame stays up without a picture.
			BufferedImage myPicture = ImageIO.read(EDIminer.class.getResourceAsStream("/resources/splash.png"));
		    JLabel picLabel = new JLabel(new ImageIcon(myPicture));
		    frame.getContentPane().add( picLabel );
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(650, 410);
	    frame.setTitle("EDIminer");
	    frame.setResizable(false);
	    frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		
		
		// The checks below read success and getFiles after setVisible returns, so they depend on
		// the dialog blocking until the user closes it.
		DataSourcesDialog dsdialog = new DataSourcesDialog(frame);
		dsdialog.setVisible(true);
		if (!dsdialog.success)
			System.exit(0);
		
		if (dsdialog.getFiles().length == 0)
			System.exit(0);
		
		// Keys are bare file names, so two chosen files with the same name in different folders
		// share one entry.
		Hashtable<String, OntModel> ontologies = new Hashtable<String, OntModel>();
		for (File infile : dsdialog.getFiles()) {
			OntModel onto = ModelFactory.createOntologyModel(OntModelSpec.OWL_LITE_MEM);
			// A file that fails to open or read is still stored below, holding whatever the model
			// had parsed before the failure.
			try (FileInputStream in = new FileInputStream(infile)) {
				System.out.println("Reading message ontology " + infile.getName() + ". This can take a while.");
				onto.read(in, null, "RDF/XML");
				System.out.println("Message ontology successfully read.");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Of files with equal names, the first one stays and later ones are dropped.
			if (!ontologies.containsKey(infile.getName())) {
				ontologies.put(infile.getName(), onto);
			}
		}
		
		Edimapper edimapper = new Edimapper(ontologies, frame);
		
		// Each pass ends with a message dialog and returns here to map again; leaving the loop
		// happens only through System.exit.
		while (true) {
			Events events = edimapper.doMapping();
			
			if (events == null) {
				System.exit(0);
			}
			
			// This must run before the correlation frame is built, because getCorrelators returns
			// null until it has run.
			events.initializeCorrelators();
			
			// An empty event list cannot be correlated, so the user is sent back to change the
			// mapping.
			if (events.size() == 0) {
					JOptionPane.showMessageDialog(frame,
					    "Defined mapping configuration is no good for creating events.",
					    "Error",
					    JOptionPane.ERROR_MESSAGE);
				continue;
			}

			EdiLog log = new EdiLog(new XLogImpl(new XAttributeMapImpl()), events, new Progress(), true);
	        EdimineCorrelationFrame correlationFrame = new EdimineCorrelationFrame(log, new Progress(), frame);
	        XLog correlatedLog = correlationFrame.doCorrelation();
	        
	        // A null log means there is nothing to save, and the pass ends without opening the
	        // save dialog.
	        if (correlatedLog == null) {
	    		JOptionPane.showMessageDialog(frame,
	    		    "No XES log has been written. Returning to EDIminer Mapper.",
	    		    "NOT SAVED",
	    		    JOptionPane.ERROR_MESSAGE);
	    		continue;
	        }

	        XesXmlSerializer xmlout = new XesXmlSerializer();
	        JFileChooser fch = new JFileChooser();
	        FileNameExtensionFilter filter = new FileNameExtensionFilter("XES logs", "xes","xml");
	        fch.setFileFilter(filter);
			// The null parent centres the save dialog on the screen rather than on the frame.
			int returnVal = fch.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// The chosen path is used as is; the filter does not append an .xes or .xml
				// extension.
				File outfile = fch.getSelectedFile();
				try {
					// Try-with-resources closes the stream before the success message, so a
					// failure while opening, serializing or closing the file reaches the catch
					// below.
					try (FileOutputStream fout = new FileOutputStream(outfile)) {
						xmlout.serialize(correlatedLog, fout);
					}
					JOptionPane.showMessageDialog(frame,
						    "XES log has been written to " + outfile + ". Returning to EDIminer Mapper.",
						    "XES log has been created",
						    JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(frame,
						    "No XES log has been written: " + e + ". Returning to EDIminer Mapper.",
						    "NOT SAVED",
						    JOptionPane.ERROR_MESSAGE);
				}
				
			}
			else {
				JOptionPane.showMessageDialog(frame,
					    "You have chosen not to save this log. No XES log has been written. Returning to EDIminer Mapper.",
					    "NOT SAVED",
					    JOptionPane.ERROR_MESSAGE);
			}
			
		}
		
	}
		
}
