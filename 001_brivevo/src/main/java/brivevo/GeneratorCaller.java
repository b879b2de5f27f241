/*
 * Swing panel that collects the inputs for building a BI ontology: data files, a meta-model folder
 * (the bundled /metaBIModels/ resource by default, or one the user picks), an output folder and
 * the folder holding dlv.exe. Every button reports to the one actionPerformed, which tells them
 * apart by event source. The create button checks the inputs in order and stores each folder with
 * a trailing slash; createBIont then passes them, with slashes normalized, to BIpdlvGenerator and
 * ends the program. metapath is shared state set by the constructor, both radio buttons, the meta
 * browse button and the create button.
 */
package brivevo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.semanticweb.owlapi.expression.ParserException;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

public class GeneratorCaller extends JPanel
                      implements ActionListener{
   
    //For wrapping up the filelist.
	private DefaultListModel<String> listModel;
	private JButton addButton;
	private JButton removeButton;
	private JButton createButton;
	private JButton browse1;
	private JButton browse2;
	private JButton browse3;
    /**
     * fc picks data files; the other three choosers pick folders only.
     */
    private JFileChooser fc;
    private JFileChooser metafc;
    private JFileChooser outputfc;
    private JFileChooser dlvchooser;
	private JPanel filepanel;
	private JPanel metapanel;
	private JPanel outputpanel;	
	private JPanel subpanel1;
	private JPanel subpanel2;
	private JPanel subpanel3;
	private JPanel subpanel4;
	private JPanel subpanel5;
	private JPanel subpanel6;	
	private JPanel subpanel7;
	private JPanel dlvpanel;
	private JPanel subpanel8;
	
	private JLabel filelistL;	
	private JLabel selectdlvpath;
	private ButtonGroup group;
	private JRadioButton rbutton1;
	private JRadioButton rbutton2;
	
	private Border textBorder1;
	private Border textBorder2;
	private Border textBorder3;
	private Border textBorder4;
	/**
	 * Folders handed to BIpdlvGenerator; each ends with a slash by the time createBIont runs,
	 * which also replaces backslashes in them.
	 */
	private String metapath;
	private String outputpath;
	private String dlvpath;
	private JTextField metafield;
	private JTextField outputfield;
	private JTextField dlvfield;
	private JLabel selectMeta;
	private JLabel selectOutput;
	
	private JList<String> list;

	

	
    /**
     * The four input panels are built before the add calls below use them; sections stack top to
     * bottom with 20-pixel gaps.
     */
    public GeneratorCaller() {
    	
    	createFilepanel();    	
    	createMetapanel();    	
    	createOutputpanel();
    	createDLVpanel();

    	
    	setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    	
    	// Empty until the create button copies the text fields in.
    	outputpath= "";
    	dlvpath="";
    	// The URL is turned back into a file path, so a space or non-ASCII character stays as it is.
    	metapath = new File(URI.create(brivevo.GeneratorCaller.class.getResource("/metaBIModels/").toString())).getPath() + "/";

    	
    	
    	subpanel4 = new JPanel(new FlowLayout());
    	createButton = new JButton("Create a BI ontology");
    	createButton.addActionListener(this);
    	subpanel4.add("Center",createButton);
    	
    	this.add(filepanel);
    	this.add(Box.createRigidArea(new Dimension(0,20)));
    	this.add(metapanel);
    	this.add(Box.createRigidArea(new Dimension(0,20)));
    	this.add(outputpanel);
    	this.add(Box.createRigidArea(new Dimension(0,20)));
    	this.add(dlvpanel);
    	this.add(Box.createRigidArea(new Dimension(0,20)));
    	this.add(subpanel4);
    	
    	
    	
        
    }
    
    private void createFilepanel(){
        filepanel = new JPanel(new BorderLayout());
        subpanel1 = new JPanel(new BorderLayout());
        subpanel2 = new JPanel(new FlowLayout());
        subpanel3 = new JPanel(new BorderLayout());
        filelistL = new JLabel("Selected File(s):");
        addButton = new JButton("Add");
        removeButton = new JButton("Remove");
        listModel = new DefaultListModel<>();
        
        list = new JList<>(listModel);
        // A fixed preferred size keeps the list at 500 by 100 pixels even when empty.
        list.setPreferredSize(new Dimension(500, 100));
        
        //Create a file chooser
        fc = new JFileChooser();
        fc.setFileFilter(new OntFileFilter());
        
        textBorder1 = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                "Please select data files",
                TitledBorder.CENTER,
                TitledBorder.DEFAULT_JUSTIFICATION);
        filepanel.setBorder(textBorder1);
        
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        
        subpanel2.add(addButton);
        subpanel2.add(removeButton);       
        
        subpanel1.add("West",filelistL);
        subpanel1.add("East",subpanel2);   
        
        filepanel.add("North",subpanel1);
        filepanel.add("Center",list);
        filepanel.add("South",subpanel3);
    }
    
    /**
     * The field and its browse button start disabled because rbutton1, the default-model choice,
     * starts selected; the radio handlers toggle both, and the ButtonGroup keeps one choice
     * selected.
     */
    private void createMetapanel(){
        metapanel = new JPanel(new BorderLayout());
        // Zero rows and one column stack the two radio buttons and the field row vertically, with
        // as many rows as added.
        subpanel5 = new JPanel(new GridLayout(0,1));
        subpanel6 = new JPanel(new BorderLayout());
        selectMeta = new JLabel("Select meta models folder:");
        browse1 = new JButton("Browse...");
        metafield = new JTextField();
        metafc = new JFileChooser();
        metafc.setFileFilter(new DirFileFilter());
        metafc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        metafield.setEnabled(false);
        browse1.setEnabled(false);
        
        group = new ButtonGroup();
        rbutton1 = new JRadioButton("use default meta mapping model(s)");        
        rbutton2 = new JRadioButton("select meta mapping model(s)");
            
        textBorder2 = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                "Please select a folder containing meta mapping models",
                TitledBorder.CENTER,
                TitledBorder.DEFAULT_JUSTIFICATION);
        subpanel5.setBorder(textBorder2);
        
        rbutton1.addActionListener(this);
        rbutton2.addActionListener(this);
        browse1.addActionListener(this);
                
        rbutton1.setSelected(true);
        
        group.add(rbutton1);
        group.add(rbutton2);
                
        subpanel6.add("West",selectMeta);
        subpanel6.add("Center", metafield);
        subpanel6.add("East",browse1);
                
        subpanel5.add(rbutton1);
        subpanel5.add(rbutton2);        
        
        subpanel5.add(subpanel6);
        
        metapanel.add("North",subpanel5);

    }
    
    /**
     * The field can be typed into as well; its text, not the chooser's, is what the create button
     * reads.
     */
    private void createOutputpanel(){
    	
    	outputpanel = new JPanel(new BorderLayout());
    	selectOutput = new JLabel("Select output folder:");
    	browse2 = new JButton("Browse...");
    	outputfield = new JTextField();
    	outputfc = new JFileChooser();
    	outputfc.setFileFilter(new DirFileFilter());
    	outputfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    	textBorder3 = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                "Please select a working folder",
                TitledBorder.CENTER,
                TitledBorder.DEFAULT_JUSTIFICATION);
    	browse2.addActionListener(this);
    	subpanel7 = new JPanel(new BorderLayout());
    	subpanel7.setBorder(textBorder3);
    	subpanel7.add("West",selectOutput);
    	subpanel7.add("Center",outputfield);
    	subpanel7.add("East",browse2);
    	outputpanel.add("North",subpanel7);
    }
        	
    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    private static void createAndShowGUI() {
        //Create and set up the window.
        JFrame frame = new JFrame("EDImine Tool: Business Information Ontology Creator");
        // Closing the window ends the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Get the screen size 
        Toolkit kit = Toolkit.getDefaultToolkit(); 
        Dimension screenSize = kit.getScreenSize(); 
        //Get height of the screen 
        int height = screenSize.height; 
        //Get width of the screen 
        int width = screenSize.width; 
        // Puts the top-left corner at a third of each screen dimension, e.g. (640, 360) on a
        // 1920x1080 screen; pack keeps this location and sizes the frame to its panel.
        frame.setLocation(width/3,height/3);
        //Add content to the window.
        frame.add(new GeneratorCaller());

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Directories only, so the field holds the folder expected to contain dlv.exe, not the
     * executable itself; the create button appends a slash to it.
     */
    private void createDLVpanel(){
        dlvpanel = new JPanel(new BorderLayout());
        selectdlvpath = new JLabel("Select dlv.exe path:");
        browse3 = new JButton("Browse...");
        dlvfield = new JTextField();
        dlvchooser = new JFileChooser();
        dlvchooser.setFileFilter(new DirFileFilter());
        dlvchooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        textBorder4 = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                 "Please select a dlv.exe path.",
                TitledBorder.CENTER,
                TitledBorder.DEFAULT_JUSTIFICATION);
        browse3.addActionListener(this);
        subpanel8 = new JPanel(new BorderLayout());
        subpanel8.setBorder(textBorder4);
        subpanel8.add("West",selectdlvpath);
        subpanel8.add("Center",dlvfield);
        subpanel8.add("East",browse3);
        dlvpanel.add("North",subpanel8);
    }
    /**
     * Compares the event source with each component in turn; the checks are separate ifs, and a
     * source matches at most one of them.
     */
    public void actionPerformed(ActionEvent e)
    	throws ArrayIndexOutOfBoundsException{
    	if (e.getSource() == addButton) {
            int returnVal = fc.showOpenDialog(GeneratorCaller.this);

            // A cancelled dialog adds nothing; the same file can be added twice, as duplicates are
            // not checked.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
    			             
    			listModel.addElement(file.getPath());
    			
                 
            } 
        }
    	          
        if (e.getSource() == removeButton) {
            // getSelectedIndex is -1 when nothing is selected, which becomes a message; with
            // several rows selected only the lowest index is removed.
            int index = list.getSelectedIndex();
            if (index < 0){
            	JOptionPane.showMessageDialog(
            			GeneratorCaller.this,
            			"Nothing is selected.");
            	
            }
            else{
            	listModel.remove(index);
            } 
        }   
        
        // Checks run in a fixed order: data files, output folder, dlv folder, then the custom meta
        // folder when rbutton2 is chosen; the first gap shows a message and stops.
        if (e.getSource() == createButton) {
        	if(listModel.isEmpty()){
        		JOptionPane.showMessageDialog(
        				GeneratorCaller.this,
        				"No input data files. Please select data file(s).");
        	}
        	else{
            	// The slash is added before the emptiness test, which reads the raw field text; a
            	// blank field gives "/" here but still fails the test below.
            	outputpath = outputfield.getText()+"/";
            	dlvpath = dlvfield.getText()+"/";

            	if(outputfield.getText().isEmpty()){
            		JOptionPane.showMessageDialog(
                			GeneratorCaller.this,
                			"Output folder is not selected.");           		
            		
            		
            	}
            	else{
            		if(dlvfield.getText().isEmpty()){
                		JOptionPane.showMessageDialog(
                    			GeneratorCaller.this,
                    			"dlv.exe path is not selected.");           		
                		
                		
                	}
                	else{
                		if(rbutton2.isSelected()){
                			// The folder is the one in metafield, whether browsed or typed.
                			if(metafield.getText().isEmpty()){
                        		JOptionPane.showMessageDialog(
                            			GeneratorCaller.this,
                            			"Meta-models folder is not selected.");                   				                			
                			}
                			else{
                				metapath = metafield.getText()+"/";
								// A failed build, including unchecked IO errors, is shown in a
								// dialog and the window stays open for another try.
								try {
									createBIont();
								} catch (OWLOntologyCreationException | RuntimeException e1) {
									e1.printStackTrace();
									JOptionPane.showMessageDialog(GeneratorCaller.this, "BI ontology is not created: " + e1);
								}
                			
                			}
                		}
                		
                		else{
        					// metapath holds the bundled folder here, since the constructor sets
        					// it and clicking rbutton1 restores it.
        					try {
    							createBIont();
    						} catch (OWLOntologyCreationException | RuntimeException e1) {
    							e1.printStackTrace();
    							JOptionPane.showMessageDialog(GeneratorCaller.this, "BI ontology is not created: " + e1);
    						}
                			
                		}
                		
                	}
            		
            		
            		

            	}

			
            } 
        }   
  
        // metapath keeps its old value until browse1 or the create button sets it from the field.
        if (e.getSource() == rbutton2) {

			metafield.setEnabled(true);
			browse1.setEnabled(true);

        }
        if (e.getSource() == rbutton1) {

			metafield.setEnabled(false);
			browse1.setEnabled(false);
			// Restores the bundled folder, since browse1 may have overwritten metapath while
			// rbutton2 was chosen.
			metapath = new File(URI.create(brivevo.GeneratorCaller.class.getResource("/metaBIModels/").toString())).getPath() + "/";

        }
        if (e.getSource() == browse1) {
            int returnVal = metafc.showOpenDialog(GeneratorCaller.this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = metafc.getSelectedFile();
    			metafield.setText(file.getPath());            			
    			metapath = metafield.getText()+"/";	
            } 
        }
        
        if (e.getSource() == browse2) {
            int returnVal = outputfc.showOpenDialog(GeneratorCaller.this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = outputfc.getSelectedFile();
    			// Only the field is set; outputpath is copied from it on create, so a typed path
    			// works too.
    			outputfield.setText(file.getPath());
            } 
        }
        
        if (e.getSource() == browse3) {
            int returnVal = dlvchooser.showOpenDialog(GeneratorCaller.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = dlvchooser.getSelectedFile();
    			dlvfield.setText(file.getPath());
            } 
        }
    }
    
	/**
	 * Copies the listed files and the three folders with backslashes turned into slashes, e.g.
	 * data\in.owl becomes data/in.owl, and hands them to the BIpdlvGenerator constructor.
	 * metapath, outputpath and dlvpath are changed in place.
	 */
	public void createBIont() throws OWLOntologyCreationException {
		
		System.out.println("------------input files------------");
		ArrayList<String> datafiles = new ArrayList<String>();
        
		for(int i = 0; i < listModel.getSize(); i++){
        	String filepath = listModel.getElementAt(i);	
        	filepath = filepath.replace('\\', '/');
        	datafiles.add(filepath);
        	System.out.println(filepath);
        }
		
		System.out.println("------------meta path------------");
		metapath = metapath.replace('\\', '/');
    	System.out.println(metapath);
    	
    	System.out.println("------------output path------------");
    	outputpath = outputpath.replace('\\', '/');
    	System.out.println(outputpath);

    	System.out.println("------------dlvt path------------");
		dlvpath = dlvpath.replace('\\', '/');
    	System.out.println(dlvpath);
 
		new BIpdlvGenerator(datafiles, metapath, outputpath, dlvpath);

		// Ends the whole application with status 0 after a successful run; a failure throws first.
		System.exit(0);

		
	}
    /**
     * Builds the GUI on the event dispatch thread, as Swing requires; main itself returns at once.
     */
    public static void main(String[] args) throws IOException, OWLOntologyCreationException, OWLOntologyStorageException, ParserException {

        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                //Turn off metal's use of bold fonts
                UIManager.put("swing.boldMetal", Boolean.FALSE);
                createAndShowGUI();
            }
        });

    }


}
