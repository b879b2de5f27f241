/*
 * Swing panel that deletes the data tied to chosen message types from an OWL ontology file and
 * saves the result as a new file beside it. The user picks a file with Browse and types message
 * type names, and Remove splits the names and calls removeMessage. That method loads the same file
 * twice, through the OWL API for editing and as a Jena model for SPARQL, so queries run against
 * the unedited file while removals build up in the OWL copy. For each type it removes every
 * matching value, segment instance and segment group instance, then the type individual itself.
 */
package alvivan;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.util.FileManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.util.DefaultPrefixManager;
import org.semanticweb.owlapi.util.OWLEntityRemover;

public class MessageRemover extends JPanel implements ActionListener {

	

	/**
	 * Message type local names, separated by a comma and one space.
	 */
	private JTextField messagetypes = new JTextField(50);
	private JButton removebutt = new JButton("Remove");
	private JButton browsebutt = new JButton("Browse...");
	/**
	 * Ontology file path, filled by Browse or typed by hand.
	 */
	private JTextField filefield = new JTextField(50);
	private JFileChooser fc;
	/**
	 * This and the fields below are set afresh by each removeMessage call.
	 */
	private OWLOntologyManager manager;
	private OWLDataFactory factory;
	private OWLOntology ontology;
	private IRI iri;
	private OWLEntityRemover remover;
	private DefaultPrefixManager pm;
	private String prefixRDF;
	private String prefixOWL;
	private String ontIRI;
	private String prefixDataOnt;
	/**
	 * Jena copy of the same file; the removals never touch it, and it is used only for queries.
	 */
	private Model dataontology;
	
	
	/**
	 * The file row goes at the top, the command row at the bottom, and this panel handles clicks
	 * from both buttons.
	 */
	public MessageRemover () {
		
		JPanel datapanel = new JPanel();
		datapanel.add(filefield);
		datapanel.add(browsebutt);
		
		
		JPanel commandpanel = new JPanel();
		commandpanel.add(messagetypes);
		commandpanel.add(removebutt);
		
		fc = new JFileChooser();
		browsebutt.addActionListener(this);
		removebutt.addActionListener(this);
		
		
		setLayout(new BorderLayout());
		add(datapanel,BorderLayout.NORTH);
		add(commandpanel,BorderLayout.SOUTH);
		
	}
	
	
	
	/**
	 * Each name must be a local name in the ontology's own namespace, since it is spliced into
	 * queries as data:name and into removals as :name. The ontology needs an IRI, because its text
	 * plus '#' becomes the namespace for both.
	 */
	public void removeMessage(String[] messagetypes, String filepath) throws OWLOntologyCreationException, OWLOntologyStorageException {
		
		prefixOWL = "PREFIX owl: <http://www.w3.org/2002/07/owl#> ";
        prefixRDF = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ";
        manager = OWLManager.createOWLOntologyManager();

        factory = manager.getOWLDataFactory();

        File ont = new File(filepath);
        String parentdir = ont.getParent();
        
        ontology = manager.loadOntologyFromOntologyDocument(ont);
        ontIRI = ontology.getOntologyID().getOntologyIRI().toString();
        prefixDataOnt = "PREFIX data: <" + ontIRI + "#> ";
        iri = IRI.create(ontIRI + "#");
        System.out.println(iri);
        remover = new OWLEntityRemover(manager,
                Collections.singleton(ontology));
        // Removals resolve ":name" against iri, the same namespace the queries match.
        pm = new DefaultPrefixManager(iri.toString());
        
        // Loaded from the same path, so both views start identical, but later queries still see
        // entities already removed from the OWL copy.
        dataontology = FileManager.get().loadModel("file:"+filepath);
        System.out.println(dataontology);
        
        
        
        for (String msg : messagetypes) {
        
        	System.out.println(msg);
        	
        	// msg goes into the query text as is, so it must be a valid local name.
        	String valuequery = prefixRDF + prefixDataOnt + prefixOWL
                    + "SELECT ?X ?Y " + "WHERE {"
                    + "?X data:isOfMessageType data:" + msg + " ."
                    + "?X data:containsValue ?Y" + "}";
            Query valueq = QueryFactory.create(valuequery);
            QueryExecution valueqe = QueryExecutionFactory.create(valueq,
            		dataontology);
            ResultSet values = valueqe.execSelect();
            System.out.println("------");
            while (values.hasNext()) {
                QuerySolution solution = values.next(); 
                // Only the local name is kept and then resolved again under iri, so the match is
                // by name within the ontology's namespace.
                String toremove = solution.getResource("Y").getLocalName();
                OWLNamedIndividual ind = factory.getOWLNamedIndividual(":"
                       + toremove, pm);
                System.out.println( toremove);
                ind.accept(remover);
                // The message ?X holding the value leaves with it.
                factory.getOWLNamedIndividual(":" + solution.getResource("X").getLocalName(), pm).accept(remover);
                // accept queued the removal changes; applyChanges commits them and reset empties
                // the remover so the next hit starts clean.
                manager.applyChanges(remover.getChanges());
                remover.reset();
            }
            valueqe.close();

            // Segment instances are removed here, but the owning message ?X is removed only in the
            // value loop, so a message with no value is left in place.
            String sginstquery = prefixRDF + prefixDataOnt + prefixOWL
                    + "SELECT ?X ?Y " + "WHERE {"
                    + "?X data:isOfMessageType data:" + msg + " ."
                    + "?X data:containsSegmentInstance ?Y" + "}";

            Query sginstq = QueryFactory.create(sginstquery);
            QueryExecution sginstqe = QueryExecutionFactory.create(sginstq,
            		dataontology);
            ResultSet sginsts = sginstqe.execSelect();


            while (sginsts.hasNext()) {
                QuerySolution solution = sginsts.next();
                String toremove = solution.getResource("Y").getLocalName();
                OWLNamedIndividual ind = factory.getOWLNamedIndividual(":"
                        + toremove, pm);
                System.out.println( toremove);
                ind.accept(remover);
                manager.applyChanges(remover.getChanges());
                remover.reset();
            }
            sginstqe.close();
            // Same pattern for segment group instances.
            String sgginstquery = prefixRDF + prefixDataOnt + prefixOWL
                    + "SELECT ?X ?Y " + "WHERE {"
                    + "?X data:isOfMessageType data:" + msg + " ."
                    + "?X data:containsSegmentGroupInstance ?Y" + "}";

            Query sgginstq = QueryFactory.create(sgginstquery);
            QueryExecution sgginstqe = QueryExecutionFactory.create(sgginstq,
            		dataontology);
            ResultSet sgginsts = sgginstqe.execSelect();


            while (sgginsts.hasNext()) {
                QuerySolution solution = sgginsts.next();
                String toremove = solution.getResource("Y").getLocalName();
                OWLNamedIndividual ind = factory.getOWLNamedIndividual(":"
                        + toremove, pm);
                System.out.println( toremove);
                ind.accept(remover);
                manager.applyChanges(remover.getChanges());
                remover.reset();
            }
            sgginstqe.close();
            
            
           
            // Removes the message type individual, named exactly as typed.
            OWLNamedIndividual ind = factory.getOWLNamedIndividual(":"
                    + msg, pm);
            
            // Runs whether or not any of the three queries matched.
            ind.accept(remover);
            manager.applyChanges(remover.getChanges());
            remover.reset();
        }
        
        System.out.println("remove finish");
        
        // Drops the last four characters as the extension: data.owl becomes data_removeMSG.owl in
        // the same directory, and a name shorter than four characters throws.
        File savefile = new File(parentdir+File.separator+ont.getName().subSequence(0, ont.getName().length()-4)+
        		"_removeMSG.owl");
        System.out.println(savefile);
        manager.saveOntology(ontology, IRI.create(savefile.toURI()));
		
        
        
        // Ends the whole program after saving, which also closes the window; an exception thrown
        // above skips both the save and the exit.
        System.exit(0);
        
	}
	
	
	
	private static void createAndShowGUI() {
		JFrame frame = new JFrame("Message Remover");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        
        //Add contents to the window.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int height = screenSize.height;
		int width = screenSize.width;
		
		
		// Puts the frame's top-left corner a third of the way across and down the screen.
		frame.setLocation(width/3,height/3);
        frame.add(new MessageRemover());
        
        
        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }
	
	public static void main(String[] args) {
		
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                //Turn off metal's use of bold fonts
                UIManager.put("swing.boldMetal", Boolean.FALSE);
                createAndShowGUI();
            }
        });
	}
	
	@Override                                                                                        
	public void actionPerformed(ActionEvent e) {
		// Only fills the path field; nothing is loaded until Remove is clicked.
		if(e.getSource() == browsebutt) {
			int returnVal = fc.showOpenDialog(this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				filefield.setText(file.getPath());
			}
			
		}
		    
		if(e.getSource() == removebutt) {
			// An empty names field does nothing.
			if(messagetypes.getText() != null && messagetypes.getText().length() != 0) {
				String msgs = messagetypes.getText();
				// Splits only on a comma followed by one space: "A, B" gives A and B, while "A,B"
				// stays a single name.
				String[] msgarray = msgs.split(", ");
				// Runs on the event thread, so the window does not respond until loading, removal
				// and saving finish.
				try {
					removeMessage(msgarray,filefield.getText());
				} catch (OWLOntologyCreationException e1) {
					e1.printStackTrace();
				} catch (OWLOntologyStorageException e1) {
					e1.printStackTrace();
				}
				
			}
			
				
		}
		
	}



}
