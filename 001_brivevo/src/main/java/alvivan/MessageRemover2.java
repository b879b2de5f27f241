/*
 * Provides a small Swing window that deletes individuals tied to given message types from an OWL
 * ontology file and saves the result as a new file. The user picks a file with Browse and types
 * message types separated by comma and space, and Remove passes both to removeMessage. That method
 * reads the file twice: once with the OWL API, for editing, and once as a Jena model, for SPARQL
 * lookups. For each type it removes matching individuals of six classes, then saves beside the
 * input and ends the process.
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
import javax.swing.SwingUtilities;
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

/**
 * The panel is its own listener for both buttons. The OWL and query fields are filled anew on each
 * removeMessage call, not at construction.
 */
public class MessageRemover2 extends JPanel implements ActionListener {
	
	
	private JTextField messagetypes, filefield; 
	private JButton removebutt, browsebutt; 
	private JFileChooser fc;
	private OWLOntologyManager manager;
	private OWLDataFactory factory;
	private OWLOntology ontology;
	private IRI iri;
	private OWLEntityRemover remover;
	private DefaultPrefixManager pm; 
	/**
	 * Prefix declarations joined in front of each SPARQL text; prefixDataOnt is built from the
	 * loaded ontology's IRI.
	 */
	private String prefixRDF, prefixOWL, ontIRI, prefixDataOnt;
	
	/**
	 * Jena copy of the same file, used only for lookups. Removals go to ontology, so query results
	 * stay those of the file as loaded.
	 */
	private Model dataontology;

	/**
	 * Builds the file row (path field and Browse) at the top and the message-type row (input field
	 * and Remove) at the bottom.
	 */
	public MessageRemover2() {
		
		messagetypes  = new JTextField(50);
		removebutt = new JButton("Remove");
		browsebutt = new JButton("Browse...");
		filefield = new JTextField(50);
		
		JPanel panel1 = new JPanel();
		panel1.add(filefield);
		panel1.add(browsebutt);
		
		JPanel panel2 = new JPanel();
		panel2.add(messagetypes);
		panel2.add(removebutt);
		
		fc = new JFileChooser();
		
		browsebutt.addActionListener(this);
		removebutt.addActionListener(this);
		
		setLayout(new BorderLayout());
		add(panel1, BorderLayout.NORTH);
		add(panel2, BorderLayout.SOUTH);
		
	}
	
	/**
	 * For each entry in messagetypes, runs six queries, one each for Message, SegmentInstance,
	 * SegmentGroupInstance, Interpretation, RawValue and ResolvedValue in the data namespace. It
	 * removes each hit whose local name contains the entry between hyphens: for entry ORDERS,
	 * M1-ORDERS-2 matches but ORDERS-2 does not. filepath must name a readable ontology file, and
	 * load errors surface as OWLOntologyCreationException.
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

		// Queries match classes, and individuals to remove are resolved, in the loaded
		// ontology's own namespace.
		prefixDataOnt = "PREFIX data: <"+ontIRI+"#> ";
		iri = IRI.create(ontIRI+"#");
		System.out.println(iri);

		// Collects removal changes for this ontology only, gathering the axioms that mention each
		// visited individual.
		remover = new OWLEntityRemover(manager, Collections
				.singleton(ontology));
		pm = new DefaultPrefixManager(iri.toString());
		
		// Jena loads by URI, so the plain path gets a file: scheme in front.
		dataontology = FileManager.get().loadModel("file:"+ filepath);
		System.out.println(dataontology);
				
		
		// Each entry reruns the same six queries; only the hyphen-wrapped substring test differs
		// from one entry to the next.
		for (String msg: messagetypes){
			System.out.println(msg);
			
			String messagequery = prefixRDF+prefixDataOnt+prefixOWL+"SELECT ?Y "
					+"WHERE {" +
					  "?Y rdf:type data:Message " +
					"}";
			Query messageq = QueryFactory.create(messagequery);
			QueryExecution messageqe = QueryExecutionFactory.create(messageq, dataontology);
			ResultSet messages = messageqe.execSelect();
			System.out.println("------");
			while (messages.hasNext()) {
				QuerySolution solution = messages.next();
				String toremove = solution.getResource("Y").getLocalName();
				// Hyphens on both sides mean the entry must sit between two hyphens in the name,
				// so ORDERS does not match X-ORDERS2-1.
				if (toremove.contains("-"+msg+"-")) {
					// The leading ":" resolves against the default prefix of pm, giving the
					// ontology's namespace plus the local name.
					OWLNamedIndividual ind = factory.getOWLNamedIndividual(":" + toremove, pm);
					System.out.println(toremove);
					// Visiting fills the remover with changes that delete the individual's axioms.
					// Applying them edits ontology, and reset clears the list so the next match
					// starts empty and applied changes are not sent again.
					ind.accept(remover);
					manager.applyChanges(remover.getChanges());
					remover.reset();
				}
			}	
			// Releases this execution before the next class is queried.
			messageqe.close();
			
			// The next five blocks repeat the Message block with a different class; the filter and
			// removal steps are the same.
			String sginstquery = prefixRDF+prefixDataOnt+prefixOWL+"SELECT ?Y "
					+"WHERE {" +
					  "?Y rdf:type data:SegmentInstance " +
					"}";
			Query sginstq = QueryFactory.create(sginstquery);
			QueryExecution sginstqe = QueryExecutionFactory.create(sginstq, dataontology);
			ResultSet sginsts = sginstqe.execSelect();
			
			while (sginsts.hasNext()) {
				QuerySolution solution = sginsts.next();
				String toremove = solution.getResource("Y").getLocalName();
				if (toremove.contains("-"+msg+"-")) {
					OWLNamedIndividual ind = factory.getOWLNamedIndividual(":" + toremove, pm);
					System.out.println(toremove);
					ind.accept(remover);
					manager.applyChanges(remover.getChanges());
					remover.reset();
				}	
			}
			sginstqe.close();
			
			String sgginstquery = prefixRDF+prefixDataOnt+prefixOWL+"SELECT ?Y "
					+"WHERE {" +
					  "?Y rdf:type data:SegmentGroupInstance " +
					"}";
			Query sgginstq = QueryFactory.create(sgginstquery);
			QueryExecution sgginstqe = QueryExecutionFactory.create(sgginstq, dataontology);
			ResultSet sgginsts = sgginstqe.execSelect();
			
			while (sgginsts.hasNext()) {
				QuerySolution solution = sgginsts.next();
				String toremove = solution.getResource("Y").getLocalName();
				if (toremove.contains("-"+msg+"-")) {
					OWLNamedIndividual ind = factory.getOWLNamedIndividual(":" + toremove, pm);
					System.out.println(toremove);
					ind.accept(remover);
					manager.applyChanges(remover.getChanges());
					remover.reset();
				}
			}
			sgginstqe.close();
			
			String interpquery = prefixRDF+prefixDataOnt+prefixOWL+"SELECT ?Y "
					+"WHERE {" +
					  "?Y rdf:type data:Interpretation " +
					"}";
			Query interpq = QueryFactory.create(interpquery);
			QueryExecution interpqe = QueryExecutionFactory.create(interpq, dataontology);
			ResultSet interps = interpqe.execSelect();
			
			while (interps.hasNext()) {
				QuerySolution solution = interps.next();
				String toremove = solution.getResource("Y").getLocalName();
				if (toremove.contains("-"+msg+"-")) {
					OWLNamedIndividual ind = factory.getOWLNamedIndividual(":" + toremove, pm);
					System.out.println(toremove);
					ind.accept(remover);
					manager.applyChanges(remover.getChanges());
					remover.reset();
				}
			}
			interpqe.close();
			
			String rawquery = prefixRDF+prefixDataOnt+prefixOWL+"SELECT ?Y "
					+"WHERE {" +
					  "?Y rdf:type data:RawValue " +
					"}";
			Query rawq = QueryFactory.create(rawquery);
			QueryExecution rawqe = QueryExecutionFactory.create(rawq, dataontology);
			ResultSet raws = rawqe.execSelect();
			
			while (raws.hasNext()) {
				QuerySolution solution = raws.next();
				String toremove = solution.getResource("Y").getLocalName();
				if (toremove.contains("-"+msg+"-")) {
					OWLNamedIndividual ind = factory.getOWLNamedIndividual(":" + toremove, pm);
					System.out.println(toremove);
					ind.accept(remover);
					manager.applyChanges(remover.getChanges());
					remover.reset();
				}
			}
			rawqe.close();
			
			String resolquery = prefixRDF+prefixDataOnt+prefixOWL+"SELECT ?Y "
					+"WHERE {" +
					  "?Y rdf:type data:ResolvedValue " +
					"}";
			Query resolq = QueryFactory.create(resolquery);
			QueryExecution resolqe = QueryExecutionFactory.create(resolq, dataontology);
			ResultSet resols = resolqe.execSelect();
			
			while (resols.hasNext()) {
				QuerySolution solution = resols.next();
				String toremove = solution.getResource("Y").getLocalName();
				if (toremove.contains("-"+msg+"-")) {
					OWLNamedIndividual ind = factory.getOWLNamedIndividual(":" + toremove, pm);
					System.out.println(toremove);
					ind.accept(remover);
					manager.applyChanges(remover.getChanges());
					remover.reset();
				}
			}
			resolqe.close();
		}
		
		System.out.println("remove finish");
		// Drops the last four characters of the input name and appends _removeMSG.owl, so
		// model.owl becomes model_removeMSG.owl in the same folder.
		File savefile = new File(parentdir+File.separator+ont.getName().subSequence(0, ont.getName().length()-4)+"_removeMSG.owl");
		System.out.println(savefile);
		manager.saveOntology(ontology,  IRI.create(savefile.toURI()));
		// Ends the whole JVM after saving, closing the window, so each launch performs one removal
		// run.
		System.exit(0);
				
	}
	
	/**
	 * Places the window's top-left corner at one third of the screen size, for example (640, 360)
	 * on a 1920 by 1080 screen, then sizes it to its contents with pack.
	 */
	private static void createAndShowGUI() {
		//Create and set up the window.
		JFrame frame = new JFrame("Message Remover");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		//get screen size
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int height = screenSize.height;
		int width = screenSize.width;
		
		frame.setLocation((width/3), (height/3));

		//Add content to the window.
		frame.add(new MessageRemover2());

		//Display the window.
		frame.pack();
		frame.setVisible(true);

	}

	public static void main(String[] args) {
		// Builds the window on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Turn off metal's use of bold fonts
				UIManager.put("swing.boldMetal", Boolean.FALSE);
				createAndShowGUI();
			}
		});

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == browsebutt) {
			int returnVal = fc.showOpenDialog(MessageRemover2.this);
			
			// Only an approved choice changes filefield; cancelling keeps the earlier path.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
	        	File file = fc.getSelectedFile();
	        	filefield.setText(file.getPath());
			}
		}
		
		if(e.getSource() == removebutt){
			
			// An empty field does nothing.
			if (messagetypes.getText() != null && messagetypes.getText().length() !=0 ) { //text field is not empty
				String msgs = messagetypes.getText();
				// Entries must be separated by exactly a comma and one space; A,B stays a single
				// entry A,B, and no other trimming is done.
				String[] msgarray = msgs.split(", ");
				// Load and save failures are only printed, and since exit is never reached in that
				// case, the window stays open.
				try {
					removeMessage(msgarray, filefield.getText());
				} catch (OWLOntologyCreationException e1) {
					e1.printStackTrace();
				} catch (OWLOntologyStorageException e1) {
					e1.printStackTrace();
				}
			}
		}
		
	}

}
