/*
 * Runs a modal Swing dialog in which the user tunes how EDI message events are correlated into
 * traces, sees which message belongs to which trace, and gets back an XES log. The settings
 * widgets are the message type checkboxes, a minimum-events slider, an ordered correlator list and
 * two correlator-pair matrices. buildRules reads them into a Properties object, and update passes
 * it to EdiLog.process and then fires structure changes on the three tables. Each table model
 * overrides fireTableStructureChanged to reapply widths, renderers and colors. All three models
 * read live from the shared EdiLog, so they show whatever the last process call produced.
 * doCorrelation blocks on the dialog until exportLog stores a renamed clone of the log in eventLog
 * and hides the dialog.
 */
package at.ac.tuwien.ediminer.correlator;

import at.ac.tuwien.ediminer.Event;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;
import org.deckfour.xes.model.impl.XAttributeMapImpl;
import org.deckfour.xes.model.impl.XAttributeTimestampImpl;
import org.deckfour.xes.model.impl.XEventImpl;

/**
 * The GUI of the correlator.
 * Phase 1: user gets a visualization of correlation results
 * Phase 2: the results can be exported as a XES log.
 *
 */
public class EdimineCorrelationFrame extends JDialog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Java serialization of this dialog is refused: writing it throws NotSerializableException,
	 * even though the class declares Serializable.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		throw new NotSerializableException("Won't serialize this.");
	}

	private void readObject(java.io.ObjectOutputStream out) throws IOException {
		throw new NotSerializableException("Won't serialize this.");
	}

	/**
	 * Minimum number of events a trace needs for its column to stay in the correlation table;
	 * configureTable hides shorter traces. It starts at 1 and is copied from minMessagesSlider in
	 * update, so slider moves take effect only on the next update.
	 */
	protected int minSize = 1;
	/**
	 * Pastel palette used in two ways: getColumnColors picks an entry by a correlator's position
	 * in the sorted correlator list modulo 100, and configureTable darkens the entry at a trace
	 * group index to color trace headers.
	 */
	protected static Color[] columnColors = new Color[]{
			new Color(255, 242, 230), new Color(230, 255, 242), new Color(242, 230, 255), new Color(222, 230, 255),
			new Color(255, 222, 230), new Color(255, 222, 222), new Color(255, 230, 230), new Color(230, 255, 230),
			new Color(230, 230, 255), new Color(255, 230, 222), new Color(222, 255, 222), new Color(230, 255, 222),
			new Color(222, 255, 230), new Color(255, 255, 222), new Color(235, 242, 255), new Color(255, 242, 230),
			new Color(230, 255, 242), new Color(242, 230, 255), new Color(222, 230, 255), new Color(255, 222, 230),
			new Color(255, 222, 222), new Color(255, 230, 230), new Color(230, 255, 230), new Color(230, 230, 255),
			new Color(255, 230, 222), new Color(222, 255, 222), new Color(230, 255, 222), new Color(222, 255, 230),
			new Color(255, 255, 222), new Color(235, 242, 255), new Color(255, 242, 230), new Color(230, 255, 242),
			new Color(242, 230, 255), new Color(222, 230, 255), new Color(255, 222, 230), new Color(255, 222, 222),
			new Color(255, 230, 230), new Color(230, 255, 230), new Color(230, 230, 255), new Color(255, 230, 222),
			new Color(222, 255, 222), new Color(230, 255, 222), new Color(222, 255, 230), new Color(255, 255, 222),
			new Color(235, 242, 255), new Color(255, 242, 230), new Color(230, 255, 242), new Color(242, 230, 255),
			new Color(222, 230, 255), new Color(255, 222, 230), new Color(255, 222, 222), new Color(255, 230, 230),
			new Color(230, 255, 230), new Color(230, 230, 255), new Color(255, 230, 222), new Color(222, 255, 222),
			new Color(230, 255, 222), new Color(222, 255, 230), new Color(255, 255, 222), new Color(235, 242, 255),
			new Color(255, 242, 230), new Color(230, 255, 242), new Color(242, 230, 255), new Color(222, 230, 255),
			new Color(255, 222, 230), new Color(255, 222, 222), new Color(255, 230, 230), new Color(230, 255, 230),
			new Color(230, 230, 255), new Color(255, 230, 222), new Color(222, 255, 222), new Color(230, 255, 222),
			new Color(222, 255, 230), new Color(255, 255, 222), new Color(235, 242, 255), new Color(255, 242, 230),
			new Color(230, 255, 242), new Color(242, 230, 255), new Color(222, 230, 255), new Color(255, 222, 230),
			new Color(255, 222, 222), new Color(255, 230, 230), new Color(230, 255, 230), new Color(230, 230, 255),
			new Color(255, 230, 222), new Color(222, 255, 222), new Color(230, 255, 222), new Color(222, 255, 230),
			new Color(255, 255, 222), new Color(235, 242, 255), new Color(255, 242, 230), new Color(230, 255, 242),
			new Color(242, 230, 255), new Color(222, 230, 255), new Color(255, 222, 230), new Color(255, 222, 222),
			new Color(255, 230, 230), new Color(230, 255, 230), new Color(230, 230, 255), new Color(255, 230, 222),
			new Color(222, 255, 222), new Color(230, 255, 222), new Color(222, 255, 230), new Color(255, 255, 222),
			new Color(235, 242, 255), new Color(255, 242, 230), new Color(230, 255, 242), new Color(242, 230, 255),
			new Color(222, 230, 255), new Color(255, 222, 230), new Color(255, 222, 222), new Color(255, 230, 230),
			new Color(230, 255, 230), new Color(230, 230, 255), new Color(255, 230, 222), new Color(222, 255, 222),
			new Color(230, 255, 222), new Color(222, 255, 230), new Color(255, 255, 222), new Color(235, 242, 255),
			new Color(255, 242, 230), new Color(230, 255, 242), new Color(242, 230, 255), new Color(222, 230, 255),
			new Color(255, 222, 230), new Color(255, 222, 222), new Color(255, 230, 230), new Color(230, 255, 230),
			new Color(230, 230, 255), new Color(255, 230, 222), new Color(222, 255, 222), new Color(230, 255, 222),
			new Color(222, 255, 230), new Color(255, 255, 222), new Color(235, 242, 255)};
	// the actual UI elements
	EdiLog log;
	/**
	 * Horizontal split with the settings on the left and the correlation table on the right; the
	 * constructor creates it only after both sides are built.
	 */
	JSplitPane overallPanel;
	JPanel parameterSettingsPanel;
	JButton updateButton, exportButton, exportRulesButton;
	JPanel preProcessingPanel;
	JPanel conceptSelectionPanel;
	JPanel messageTypesPanel;
	JPanel matchConceptPanel;
	JTable matchConceptTable;
	JPanel traceConnectionPanel;
	JTable traceConnectionTable;
	/**
	 * Only minMessagesSlider feeds the correlation rules; the other four sliders are read by the
	 * configure methods for row height, column width and header text lengths, so their changes
	 * appear only when the tables are next reconfigured.
	 */
	JSlider minMessagesSlider, rowSizeSlider, colSizeSlider, mainHeadersLengthSlider, otherHeadersLengthSlider;
	/**
	 * Alias of this dialog, used as the parent component inside anonymous listeners, where the
	 * keyword this would refer to the listener object instead.
	 */
	JDialog dialog = this;

	JPanel correlationTablePanel;
	JSplitPane matchAndConnectPanel;
	JSplitPane stretchablePanel;
	JTable table;
	/**
	 * Renderer for the trace columns of the correlation table; configureTable replaces it on every
	 * reconfiguration, and the column-move listener swaps colors in whichever instance is current
	 * at that moment.
	 */
	MyTableCellRenderer mtcr;
	// up-to-date lists of elements that the user can get events correlated to
	final CheckBoxList conceptList = new CheckBoxList();
	/**
	 * Message type list; buildRules resolves its checked indexes against messageTypesEntries, so
	 * both must keep the same order.
	 */
	final CheckBoxList messageTypesList = new CheckBoxList();
	/**
	 * Backing store of the correlator list model; the up and down buttons reorder it in place, and
	 * the compound-correlator action clears it and rebuilds it from the log.
	 */
	protected final Vector<CheckBoxListEntry> correlatorListEntries = new Vector<CheckBoxListEntry>();
	protected final Vector<CheckBoxListEntry> messageTypesEntries = new Vector<CheckBoxListEntry>();
	/**
	 * Log returned by doCorrelation; it stays null unless exportLog runs before the dialog is
	 * hidden.
	 */
	private XLog eventLog = null;
	// matrix of correlator pairs that specify which of these 
	// two correlators is counted as "matching"
	Boolean[][] matchValues;
	// matrix of correlator pairs that specify whether these
	// two correlators are used for identifying
	// traces for correlation, or not.
	Boolean[][] connectValues;

	/**
	 * Constructor
	 *
	 * @param log           Event log that is visualized
	 * @param progress      Progress window (not used by this frame)
	 * @param ownerMainGui  owner frame of this dialog
	 */
	public EdimineCorrelationFrame(EdiLog log, final Progress progress, final JFrame ownerMainGui) {
        super(ownerMainGui);
        setTitle("EDIminer Correlator");
        // Modal, so the setVisible(true) call in doCorrelation blocks until the dialog is hidden
        // again.
        setModal(true);
        this.log = log;
        // Raises the dismiss delay of the application-wide shared ToolTipManager to ten minutes
        // (600000 ms), which changes tooltips everywhere in the application, not only in this
        // dialog.
        ToolTipManager.sharedInstance().setDismissDelay((int) TimeUnit.MINUTES.toMillis(10));
        // The settings panel has to exist first: buildCorrelationTablePanel calls configureTable,
        // which reads rowSizeSlider, colSizeSlider and mainHeadersLengthSlider, and update reads
        // the lists and both pair tables.
        buildParameterSettingsPanel();
        buildCorrelationTablePanel();
        overallPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, parameterSettingsPanel, correlationTablePanel);
        overallPanel.setOneTouchExpandable(true);
        // Gives the settings side 365 pixels at the start; the one-touch arrows let the user
        // collapse either side.
        overallPanel.setDividerLocation(365);
        Dimension minimumSize = new Dimension(100, 50);
        correlationTablePanel.setMinimumSize(minimumSize);
        getContentPane().add(overallPanel);
        getContentPane().validate();
        getContentPane().repaint();
        // pack sizes the dialog from the preferred sizes of its children; the first correlation
        // run below then fills the tables.
        pack();
        // activate first run of correlation
        update();
        System.out.println("Correlation frame is here");
        // The dividers of the two nested vertical splits are placed only after pack and the first
        // update have laid the panels out.
        stretchablePanel.setDividerLocation(220);
        matchAndConnectPanel.setDividerLocation(220);
    }

	/**
	 * Lets the user choose an output file and stores
	 * the filters (settings) there.
	 * Strips away visual features (position of elements,
	 * size of fonts should not be in rules file)
	 */
	private void exportRules() {
		// Rules come from the current widget state, not from the last update, so changes that were
		// never applied are exported too.
		Properties props = buildRules();
		
		// let user select a location to save the currently
		// defined rule etc. 
		JFileChooser chooser = new JFileChooser(); 
	    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		// Nothing is written unless the user approves a file; cancelling the chooser just returns.
		int returnVal = chooser.showSaveDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
		    File f = chooser.getSelectedFile();
		    // Properties.store writes the given comment line, a timestamp comment and one
		    // key=value line per rule; try-with-resources closes the stream on success and on
		    // failure.
		    try (FileOutputStream out = new FileOutputStream(f)) {
		    	props.store(out, "Edimine Correlation Plug-In: Exported Rules");
				JOptionPane.showMessageDialog(this, "Rules saved to:"+f.getCanonicalPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "An error occured. "+e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "An error occured. "+e.getMessage());
			}
		}
	}

	/**
	 * Collects information about selected rules and returns properties.
	 */
	private Properties buildRules() {
		Properties props = new Properties();
		
		// minMessagesPerTrace is always present, stored as text such as "1"; the other four keys
		// are added only when something is selected.
		props.put("minMessagesPerTrace", minMessagesSlider.getValue()+"");

		// find correlator rules
		String correlatorList = "";
		// Checked correlators are collected by tag in the order getCheckedItems returns them, each
		// prefixed with a comma; e.g. tags A and C give ",A,C", which becomes "A,C" below.
		for (CheckBoxListEntry corrItem : conceptList.getCheckedItems()) {
			correlatorList += "," + corrItem.getTag();
		}

		// find "identical/synonymous" correlator rules
		String[] correlators = log.getSortedCorrelators();
		String identities = "";
		for (int i = 0; i < correlators.length; i++) {
			for (int j = 0; j < correlators.length; j++) {
				// Only the strict lower triangle of the match table holds Booleans; the diagonal
				// returns null and the upper cells return distance strings, so casting those to
				// boolean would throw. Example with correlators A, B, C: a tick in row 2, table
				// column 1 yields "C/A".
				if (i > j) {
					boolean checked = (boolean) matchConceptTable.getModel().getValueAt(i, j + 1);
					if (checked) {
						identities += "," + correlators[i] + "/" + correlators[j];
					}
				}
			}
		}

		// find message types to be included.
		String messageTypeList = "";
		// getCheckedIndexes gives positions in messageTypesList, which equal positions in
		// messageTypesEntries because the list model reads that vector directly.
		for (int i : messageTypesList.getCheckedIndexes()) {
			messageTypeList = messageTypeList + "," + messageTypesEntries.elementAt(i).getTag();
		}

		// find "connect traces" correlator rules
		String traceConnections = "";
		for (int i = 0; i < correlators.length; i++) {
			for (int j = 0; j < correlators.length; j++) {
				// The connection table also accepts the diagonal, so a correlator can be paired
				// with itself, e.g. "A/A"; cells above the diagonal are null and are skipped here.
				if (i >= j) {
					boolean checked = (boolean) traceConnectionTable.getModel().getValueAt(i, j + 1);
					if (checked) {
						traceConnections += "," + correlators[i] + "/" + correlators[j];
					}
				}
			}
		}
		
		// Each collected string starts with a comma, which substring(1) drops; an empty string
		// means nothing was selected, and the key is then left out entirely.
		if(!traceConnections.equals("")) {
			props.put("connectTraces", traceConnections.substring(1));
		}
		if(!messageTypeList.equals("")) {
			props.put("messageTypes", messageTypeList.substring(1));
		}
		if(!identities.equals("")) {
			props.put("identities", identities.substring(1));
		}
		if(!correlatorList.equals("")) {
			props.put("correlators", correlatorList.substring(1));
		}
		
		return props;
	}
	
	/**
	 * Recalculates correlations from the current UI settings
	 */
	private void update() {
		
		Properties props = buildRules();

		System.out.println("XmessageTypes: " + props.getProperty("messageTypes"));
		System.out.println("Xidentities: " + props.getProperty("identities"));
		System.out.println("Xcorrelators: " + props.getProperty("correlators"));
		System.out.println("XconnectTraces: " + props.getProperty("connectTraces"));
		
		// Reprocesses the shared EdiLog with the rules, passing null as the second argument. The
		// table models read from the log, so they show the new result only after the
		// structure-change events below.
		log.process(props, null);

		// minSize must be set before the structure change, because the correlation table's
		// fireTableStructureChanged calls configureTable, which hides traces shorter than minSize.
		// Each model reapplies its own setup there, since JTable rebuilds its columns on a
		// structure change and would otherwise lose the custom widths and renderers.
		minSize = minMessagesSlider.getValue();
		((AbstractTableModel) table.getModel()).fireTableStructureChanged();
		((AbstractTableModel) matchConceptTable.getModel()).fireTableStructureChanged();
		((AbstractTableModel) traceConnectionTable.getModel()).fireTableStructureChanged();
	}

	/**
	 * Sub GUI objects are organized in subpanels
	 * Builds the panel in which all UI elements that control parameter settings
	 * (i.e., everything except the table that shows correlations) are lined up.
	 */
	private void buildParameterSettingsPanel() {

		// buildMessageTypesPanel must run before buildPreProcessingPanel, which embeds
		// messageTypesPanel; all five panels must exist before they get borders and are placed in
		// the split panes below.
		buildMessageTypesPanel();
		buildPreProcessingPanel();
		buildConceptSelectionPanel();
		buildMatchConceptPanel();
		buildTraceConnectionPanel();

		parameterSettingsPanel = new JPanel();
		parameterSettingsPanel.setLayout(new BorderLayout());
		// One border instance is shared by the four panels.
		BevelBorder border = new BevelBorder(BevelBorder.RAISED);

		preProcessingPanel.setBorder(border);
		conceptSelectionPanel.setBorder(border);
		matchConceptPanel.setBorder(border);
		traceConnectionPanel.setBorder(border);

		parameterSettingsPanel.add(preProcessingPanel, BorderLayout.NORTH);

		// Nested vertical splits: the correlator list on top, then the synonym matrix above the
		// connection matrix; the compound-correlator action later swaps new panels into
		// matchAndConnectPanel.
		matchAndConnectPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, matchConceptPanel, traceConnectionPanel);
		stretchablePanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, conceptSelectionPanel, matchAndConnectPanel);

		Dimension minimumSize = new Dimension(100, 50);
		matchConceptPanel.setMinimumSize(minimumSize);
		traceConnectionPanel.setMinimumSize(minimumSize);
		conceptSelectionPanel.setMinimumSize(minimumSize);

		parameterSettingsPanel.add(stretchablePanel, BorderLayout.CENTER);

		updateButton = new JButton("<html>" + "<font color=\"#AA1111\">" + "Update visualization" + "</font>" + "</html>");

		// With a fixed row count, GridLayout derives the number of columns from the number of
		// components, so all three buttons share one row.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		exportButton = new JButton("<html>" + "<font color=\"#AA1111\">" + "Create XES log" + "</font>" + "</html>");
		exportRulesButton = new JButton("Export rules");

		buttonPanel.add(updateButton);
		buttonPanel.add(exportButton);
		buttonPanel.add(exportRulesButton);

		// Reprocesses the log with the current settings and refreshes all three tables.
		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Always false on this path, so exportLog does not add Start and End events here.
				boolean insertStartEndEvents = false;

				String logName = JOptionPane.showInputDialog(dialog, "Enter a name for the log", "Log from correlated EDI messages");
				// Cancelling the prompt gives null and stops the export.
				if (logName == null) return;
				// An empty entry falls back to the same default name the prompt offers.
				if (logName.equals("")) logName = "Log from correlated EDI messages";

				// builds the XES log under the given name
				exportLog(logName, insertStartEndEvents);
			}
		});

		exportRulesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Saves the current rules to a file chosen by the user; the dialog stays open
				// afterwards.
				exportRules();
			}
		});

		parameterSettingsPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Create an XES log from the current correlations. Then the dialog window is closed.
	 *
	 * @param logName: name of the log
	 */
	private void exportLog(String logName, boolean insertStartEndEvents) {
		// The clone is renamed and returned, while log.xlog stays as the tables show it; how deep
		// the copy goes is up to the XES library.
		XLog clonedLog = (XLog) log.xlog.clone();
		// Sets or overwrites the log-level concept:name attribute with the chosen name.
		clonedLog.getAttributes().put("concept:name", new XAttributeLiteralImpl("concept:name", logName));

		// Adds a Start event one second before the first event and an End event one second after
		// the last event of each trace; e.g. a first event at 10:00:00.000 gives a Start at
		// 09:59:59.000. Each trace must be non-empty, and its first and last events must carry a
		// time:timestamp of this implementation type, or the get calls and casts throw.
		if (insertStartEndEvents) {
			for (XTrace trace : clonedLog) {
				Long startEventTime = ((XAttributeTimestampImpl) trace.get(0).getAttributes().get("time:timestamp")).getValue().getTime() - 1000;
				Long endEventTime = ((XAttributeTimestampImpl) trace.get(trace.size() - 1).getAttributes().get("time:timestamp")).getValue().getTime() + 1000;
				XAttributeMap startEventAttributes = new XAttributeMapImpl();
				Date startEventTimestamp = new Date(startEventTime);
				startEventAttributes.put("concept:name", new XAttributeLiteralImpl("concept:name", "Start"));
				startEventAttributes.put("lifecycle:transition", new XAttributeLiteralImpl("lifecycle:transition", "complete"));
				startEventAttributes.put("org:resource", new XAttributeLiteralImpl("org:resource", "EDIminePlugin"));
				startEventAttributes.put("time:timestamp", new XAttributeTimestampImpl("time:timestamp", startEventTimestamp));
				// The event UID is taken from the string form of the attribute map after the other
				// four attributes are in it, so Start and End of one trace get different UIDs
				// through their timestamps.
				startEventAttributes.put("edimine:eventUID", new XAttributeLiteralImpl("edimine:eventUID", startEventAttributes.toString()));
				XEvent startEvent = new XEventImpl(startEventAttributes);
				trace.insertOrdered(startEvent);

				XAttributeMap endEventAttributes = new XAttributeMapImpl();
				Date endEventTimestamp = new Date(endEventTime);
				endEventAttributes.put("concept:name", new XAttributeLiteralImpl("concept:name", "End"));
				endEventAttributes.put("lifecycle:transition", new XAttributeLiteralImpl("lifecycle:transition", "complete"));
				endEventAttributes.put("org:resource", new XAttributeLiteralImpl("org:resource", "EDIminePlugin"));
				endEventAttributes.put("time:timestamp", new XAttributeTimestampImpl("time:timestamp", endEventTimestamp));
				endEventAttributes.put("edimine:eventUID", new XAttributeLiteralImpl("edimine:eventUID", endEventAttributes.toString()));
				XEvent endEvent = new XEventImpl(endEventAttributes);
				trace.insertOrdered(endEvent);
			}
		}

		// Stored before post-processing, which works on the same object, so the returned log
		// includes any attributes lifted to case level.
		eventLog = clonedLog;
		int postProcessAnswer = JOptionPane.showConfirmDialog(dialog,
				"<html>Post-process log so that always-identical event attributes in cases are lifted to" +
						" case-level attributes?", "Post-process log?", JOptionPane.YES_NO_OPTION);
		if (postProcessAnswer == JOptionPane.YES_OPTION) {
			// Changes eventLog in place; answering no keeps the clone as it is.
			EdiLog.postProcessLog(eventLog);
		}

		// The count is read from log.xlog, which has as many traces as the clone.
		JOptionPane.showMessageDialog(dialog,
				"Log with " + log.xlog.size() + " traces has been created. " +
						"Next step: Select XES file for saving.");
		// Hiding the modal dialog lets setVisible in doCorrelation return, and doCorrelation then
		// hands back eventLog.
		setVisible(false);
	}

	/**
	 * Constructs the panel for selecting which activities (message types) to include
	 */
	private void buildMessageTypesPanel() {
		messageTypesPanel = new JPanel(new BorderLayout());
		messageTypesPanel.setBorder(BorderFactory.createEtchedBorder());
		JLabel label = new JLabel("Activities to include");

		// Message types are the keys of log.getMessageTypes(), sorted alphabetically so list
		// positions are stable; the mapped value is shown in parentheses, e.g. type X mapped to 12
		// is listed as "X (12)".
		String[] sortedMessageTypes = log.getMessageTypes().keySet().toArray(new String[0]);
		Arrays.sort(sortedMessageTypes);
		for (String messageType : sortedMessageTypes) {
			// Every type starts checked; the tag keeps the bare type name that buildRules writes
			// into messageTypes.
			CheckBoxListEntry cble = new CheckBoxListEntry(messageType + " (" + log.getMessageTypes().get(messageType) + ")", true);
			cble.setTag(messageType);
			messageTypesEntries.add(cble);
		}
		MyListModel mlm = new MyListModel(messageTypesEntries);
		messageTypesList.setModel(mlm);
		messageTypesPanel.setPreferredSize(new Dimension(80, 100));
		messageTypesPanel.setMinimumSize(new Dimension(80, 100));
		messageTypesPanel.add(label, BorderLayout.NORTH);
		messageTypesPanel.add(new JScrollPane(messageTypesList), BorderLayout.CENTER);
	}

	/**
	 * Constructs the panel where pre-processing parameters can be set
	 */
	private void buildPreProcessingPanel() {
		preProcessingPanel = new JPanel(new BorderLayout());
		preProcessingPanel.setBorder(BorderFactory.createEtchedBorder());

		JPanel horizSplitPanel = new JPanel();
		horizSplitPanel.setLayout(new BoxLayout(horizSplitPanel, BoxLayout.X_AXIS));
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

		JLabel minMessagesLabel = new JLabel("Display only traces");
		JLabel withAtLeastLabel = new JLabel("with at least");

		innerPanel.add(minMessagesLabel);
		innerPanel.add(withAtLeastLabel);

		// All five sliders run from 1 to 50; their start values 1, 15, 15, 25 and 15 are repeated
		// in the value labels created below.
		minMessagesSlider = new JSlider(JSlider.HORIZONTAL,
				1, 50, 1);
		rowSizeSlider = new JSlider(JSlider.HORIZONTAL,
				1, 50, 15);
		colSizeSlider = new JSlider(JSlider.HORIZONTAL,
				1, 50, 15);
		mainHeadersLengthSlider = new JSlider(JSlider.HORIZONTAL,
				1, 50, 25);
		otherHeadersLengthSlider = new JSlider(JSlider.HORIZONTAL,
				1, 50, 15);
		minMessagesSlider.setPreferredSize(new Dimension(150, 15));
		minMessagesSlider.setMaximumSize(new Dimension(150, 15));
		rowSizeSlider.setPreferredSize(new Dimension(100, 15));
		rowSizeSlider.setMaximumSize(new Dimension(100, 15));
		colSizeSlider.setPreferredSize(new Dimension(100, 15));
		colSizeSlider.setMaximumSize(new Dimension(100, 15));
		mainHeadersLengthSlider.setPreferredSize(new Dimension(100, 15));
		mainHeadersLengthSlider.setMaximumSize(new Dimension(100, 15));
		otherHeadersLengthSlider.setPreferredSize(new Dimension(100, 15));
		otherHeadersLengthSlider.setMaximumSize(new Dimension(100, 15));
		innerPanel.add(minMessagesSlider);

		JLabel eventsLabel = new JLabel("events");
		// Value labels must start with the same text as the slider start values, because the
		// change listeners update them only after the slider moves.
		final JLabel minMessagesValue = new JLabel("1");
		final JLabel rowSize = new JLabel("15");
		final JLabel colSize = new JLabel("15");
		final JLabel mainHeadersLength = new JLabel("25");
		final JLabel otherHeadersLength = new JLabel("15");
		innerPanel.add(minMessagesValue);
		innerPanel.add(eventsLabel);

		JPanel slidersPanel = new JPanel();
		slidersPanel.setLayout(new BoxLayout(slidersPanel, BoxLayout.Y_AXIS));
		JPanel pane1 = new JPanel(new BorderLayout());
		pane1.add(rowSizeSlider, BorderLayout.CENTER);
		pane1.add(rowSize, BorderLayout.EAST);
		JPanel pane2 = new JPanel(new BorderLayout());
		pane2.add(colSizeSlider, BorderLayout.CENTER);
		pane2.add(colSize, BorderLayout.EAST);
		JPanel pane3 = new JPanel(new BorderLayout());
		pane3.add(mainHeadersLengthSlider, BorderLayout.CENTER);
		pane3.add(mainHeadersLength, BorderLayout.EAST);
		JPanel pane4 = new JPanel(new BorderLayout());
		pane4.add(otherHeadersLengthSlider, BorderLayout.CENTER);
		pane4.add(otherHeadersLength, BorderLayout.EAST);

		slidersPanel.add(pane1);
		slidersPanel.add(pane2);
		slidersPanel.add(pane3);
		slidersPanel.add(pane4);

		// From left to right: the minimum-events controls, the message type list, and the four
		// display sliders.
		horizSplitPanel.add(innerPanel);
		horizSplitPanel.add(messageTypesPanel);
		horizSplitPanel.add(slidersPanel);

		preProcessingPanel.add(horizSplitPanel, BorderLayout.NORTH);
		// These listeners only mirror slider values into the labels; nothing is recomputed until
		// update or a table reconfiguration reads the sliders.
		minMessagesSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				minMessagesValue.setText(minMessagesSlider.getValue() + "");
			}
		});
		rowSizeSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				rowSize.setText(rowSizeSlider.getValue() + "");
			}
		});
		colSizeSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				colSize.setText(colSizeSlider.getValue() + "");
			}
		});
		mainHeadersLengthSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				mainHeadersLength.setText(mainHeadersLengthSlider.getValue() + "");
			}
		});
		otherHeadersLengthSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				otherHeadersLength.setText(otherHeadersLengthSlider.getValue() + "");
			}
		});
	}

	/**
	 * List model that serves entries straight from a shared vector instead of DefaultListModel's
	 * own storage, so edits to the vector show up once a contents-changed event is fired.
	 */
	protected class MyListModel extends DefaultListModel {
		protected Vector<CheckBoxListEntry> listEntries;

		/**
		 * Keeps a reference to the caller's vector, not a copy; later edits to that vector are
		 * what the list displays.
		 */
		public MyListModel(Vector<CheckBoxListEntry> entries) {
			listEntries = entries;
		}

		@SuppressWarnings("unused")
		public int size() {
			return getSize();
		}

		/**
		 * Size and elements come from the vector; entries have to be changed through the vector,
		 * since the inherited add and remove methods change separate storage that these two
		 * methods never read.
		 */
		public int getSize() {
			return listEntries.size();
		}

		public Object getElementAt(int index) {
			return listEntries.elementAt(index);
		}

		/**
		 * Widened to public so the enclosing dialog's listeners, which are not subclasses, can
		 * notify the list after editing the vector.
		 */
		public void fireContentsChanged(Object source, int index0, int index1) {
			super.fireContentsChanged(source, index0, index1);
		}
	}

	/**
	 * Constructs the panel for selecting, ordering and combining correlators
	 */
	private void buildConceptSelectionPanel() {
		conceptSelectionPanel = new JPanel(new BorderLayout());
		conceptSelectionPanel.setBorder(BorderFactory.createEtchedBorder());
		JLabel label = new JLabel("Correlators (~trace length, %cov.) ");

		// Running sum of coverages, used to pre-check correlators in sorted order.
		float cumulatedCoverage = 0;
		// The arrays from getSortedCorrelators, getCorrelatorCoverages and getAverageTraceLengths
		// are parallel, so index i in each describes one correlator.
		for (int i = 0; i < log.getSortedCorrelators().length; i++) {
			String correlator = log.getSortedCorrelators()[i];
			Float coverage = log.getCorrelatorCoverages()[i];
			Float averageTraceLength = log.getAverageTraceLengths()[i];
			StringWriter sw = new StringWriter();
			// The Formatter writes into the same StringWriter as the appends, so text comes out in
			// call order; Locale.US keeps a dot as decimal separator. Example: correlator A with
			// average length 3.46 and coverage 0.25 gives "A (3.5, 25.0%)".
			Formatter formatter = new Formatter(sw);
			sw.append(correlator + " (");
			formatter.format(Locale.US, "%1$.1f", averageTraceLength);

			sw.append(", ");
			formatter.format(Locale.US, "%1$.1f", coverage * 100);
			sw.append("%)");
			String s = sw.toString();

			cumulatedCoverage += coverage;
			// pre-check correlators as long as the cumulated coverage stays within 100%
			CheckBoxListEntry cble = new CheckBoxListEntry(s, cumulatedCoverage <= 1);
			cble.setTag(correlator);
			correlatorListEntries.add(cble);
		}
		// Final so that the move and compound listeners can capture it.
		final MyListModel mlm = new MyListModel(correlatorListEntries);
		conceptList.setModel(mlm);
		JButton up = new JButton("<html>&uarr;</html>");
		JButton down = new JButton("<html>&darr;</html>");
		ActionListener moveAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// One listener serves both buttons and does nothing without a selection; any
				// source other than the up button is treated as down.
				int i = conceptList.getSelectedIndex();

				if (i == -1) return;
				if (e.getSource() == up) {
					// Moving swaps entry i with its neighbour in the backing vector, notifies the
					// two affected rows and moves the selection along, so repeated clicks keep
					// moving the same entry; the first entry cannot go up and the last cannot go
					// down.
					if (i > 0) {
						CheckBoxListEntry cble = correlatorListEntries.get(i);
						correlatorListEntries.setElementAt(correlatorListEntries.get(i - 1), i);
						correlatorListEntries.setElementAt(cble, i - 1);
						mlm.fireContentsChanged(conceptList, i, i - 1);
						conceptList.setSelectedIndex(i - 1);
					}
				} else {
					if (i < correlatorListEntries.size() - 1) {
						CheckBoxListEntry cble = correlatorListEntries.get(i);
						correlatorListEntries.setElementAt(correlatorListEntries.get(i + 1), i);
						correlatorListEntries.setElementAt(cble, i + 1);
						mlm.fireContentsChanged(conceptList, i, i + 1);
						conceptList.setSelectedIndex(i + 1);
					}
				}
			}
		};
		up.addActionListener(moveAction);
		down.addActionListener(moveAction);

		// "building compound correlators"
		JButton btnCompoundCorrelator = new JButton("<html>&amp;</html>");
		// Lets the user pick correlators to combine, registers the combination with the log, then
		// rebuilds every widget that depends on the correlator list.
		ActionListener compoundAction = new ActionListener() {
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public void actionPerformed(ActionEvent e) {
				CheckBoxList cbl = new CheckBoxList();
				Vector<CheckBoxListEntry> v = new Vector<CheckBoxListEntry>();

				// The picker is a throwaway list with every sorted correlator, all unchecked.
				for (String c : log.getSortedCorrelators()) {
					CheckBoxListEntry entry = new CheckBoxListEntry(c, false);
					v.add(entry);
				}
				MyListModel compoundModel = new MyListModel(v);
				cbl.setModel(compoundModel);

				int result = JOptionPane.showConfirmDialog(dialog, cbl, "Select correlators to build compound correlator",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Cancel or closing the prompt returns with nothing changed; OK with nothing
				// checked adds no correlator but still rebuilds the widgets below.
				if (result == JOptionPane.OK_OPTION) {
					List<CheckBoxListEntry> corrs = cbl.getCheckedItems();
					if (corrs.size() != 0) {
						String compoundCorrelator = "";
						for (CheckBoxListEntry corr : corrs) {
							// Checked values are joined with '&' and the trailing separator is cut
							// off; e.g. A and C give "A&C".
							compoundCorrelator += corr.getValue() + "&";
						}
						compoundCorrelator = compoundCorrelator.substring(0, compoundCorrelator.length() - 1);
						log.addCorrelator(compoundCorrelator);
					}
				} else {
					return;
				}

				// recalculate GUI elements
				correlatorListEntries.clear();
				// The list is refilled from the log after clearing, with the same coverage
				// pre-check as at construction, so any earlier reordering and checkbox state give
				// way to the log's sorted order.
				float cumulatedCoverage = 0;
				for (int i = 0; i < log.getSortedCorrelators().length; i++) {
					String correlator = log.getSortedCorrelators()[i];
					System.out.println("=============" + correlator);
					Float coverage = log.getCorrelatorCoverages()[i];
					Float averageTraceLength = log.getAverageTraceLengths()[i];
					StringWriter sw = new StringWriter();
					Formatter formatter = new Formatter(sw);
					sw.append(correlator + " (");
					formatter.format(Locale.US, "%1$.1f", averageTraceLength);

					sw.append(", ");
					formatter.format(Locale.US, "%1$.1f", coverage * 100);
					sw.append("%)");
					String s = sw.toString();

					cumulatedCoverage += coverage;
					// pre-check correlators as long as the cumulated coverage stays within 100%
					CheckBoxListEntry cble = new CheckBoxListEntry(s, cumulatedCoverage <= 1);
					cble.setTag(correlator);
					correlatorListEntries.add(cble);
				}
				mlm.listEntries = correlatorListEntries;

				// update matrices for building "identical/synonymous" and "trace connection" rules 
				connectValues = new Boolean[log.getSortedCorrelators().length][log.getSortedCorrelators().length];
				matchValues = new Boolean[log.getSortedCorrelators().length][log.getSortedCorrelators().length];
				for (int i = 0; i < matchValues.length; i++)
					for (int j = 0; j < matchValues[i].length; j++)
						matchValues[i][j] = false;
				for (int i = 0; i < connectValues.length; i++)
					for (int j = 0; j < connectValues[i].length; j++)
						connectValues[i][j] = false;
				// The rebuilt panels and tables replace the fields, so buildRules and update read
				// the new tables from here on.
				buildMatchConceptPanel();
				buildTraceConnectionPanel();
				// the new panels take the old ones' places in the split pane
				matchAndConnectPanel.setTopComponent(matchConceptPanel);
				matchAndConnectPanel.setBottomComponent(traceConnectionPanel);
				// update correlator list GUI element
				mlm.fireContentsChanged(mlm, 0, correlatorListEntries.size() - 1);
			}
		};
		btnCompoundCorrelator.addActionListener(compoundAction);

		// Header row with the label and the up, down and compound buttons side by side above the
		// scrollable correlator list.
		JPanel buttonsPane = new JPanel();
		buttonsPane.setLayout(new BoxLayout(buttonsPane, BoxLayout.Y_AXIS));
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(label);
		buttonPane.add(up);
		buttonPane.add(down);
		buttonPane.add(btnCompoundCorrelator);
		buttonsPane.add(buttonPane);
		conceptSelectionPanel.add(buttonsPane, BorderLayout.NORTH);
		conceptSelectionPanel.add(new JScrollPane(conceptList), BorderLayout.CENTER);
	}

	/**
	 * Constructs and adds to the big parameter settings panel the panel
	 * in which the user defines which correlator pairs are synonymous
	 * and which are normal (additional) fields.
	 */
	private void buildMatchConceptPanel() {
		matchConceptPanel = new JPanel();
		matchConceptPanel.setLayout(new BorderLayout());
		matchConceptPanel.setBorder(BorderFactory.createEtchedBorder());
		JLabel label = new JLabel("Synonymous correlators   ");

		// Fresh all-false matrix sized to the current correlators; the table model reads and
		// writes only the cells below the diagonal.
		matchValues = new Boolean[log.getSortedCorrelators().length][log.getSortedCorrelators().length];
		for (int i = 0; i < matchValues.length; i++)
			for (int j = 0; j < matchValues[i].length; j++)
				matchValues[i][j] = false;

		TableModel model = new AbstractTableModel() {
			Boolean[][] values;

			{
				values = new Boolean[log.getSortedCorrelators().length][log.getSortedCorrelators().length];
				for (int i = 0; i < values.length; i++)
					for (int j = 0; j < values[i].length; j++)
						values[i][j] = false;
			}

			// Column 0 holds row labels; column c > 0 is correlator c - 1.
			public String getColumnName(int column) {
				if (column == 0) return "";
				return log.getSortedCorrelators()[column - 1];
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					return log.getSortedCorrelators()[rowIndex];
				}
				// The distance is formatted to two decimals and the leading zero is removed, so
				// 0.456 shows as ".46", while anything that rounds to 0.00 becomes null and is
				// drawn blank.
				StringWriter sw = new StringWriter();
				Formatter formatter = new Formatter(sw);
				formatter.format(Locale.US, "%1$.2f", log.correlatorDistances[rowIndex][columnIndex - 1]);
				String s = sw.toString();
				if (s.equals("0.00")) {
					s = null;
				} else if (s.startsWith("0.")) {
					s = s.substring(1);
				}
				// Below the diagonal the cell is the user's Boolean choice from matchValues, on
				// the diagonal it is null, and above it is the distance text computed above.
				return rowIndex > columnIndex - 1 ? matchValues[rowIndex][columnIndex - 1] :
						(rowIndex == columnIndex - 1) ? null : s;
			}

			public int getRowCount() {
				return log.getSortedCorrelators().length;
			}

			public int getColumnCount() {
				return log.getSortedCorrelators().length + 1;
			}

			// Every data column reports Boolean even though upper cells hold text; the renderer
			// set in configureMatchConceptTable tells the value types apart.
			public Class getColumnClass(int c) {
				if (c > 0) {
					return Boolean.class;
				}
				return Object.class;
			}

			// Only the strict lower triangle is editable, matching the cells buildRules reads as
			// identities.
			public boolean isCellEditable(int row, int column) {
				if (column == 0) return false;
				if (row > column - 1) {
					return true;
				} else {
					return false;
				}
			}

			// Values that are not Boolean are ignored; the offset of one for the label column is
			// removed when storing.
			public void setValueAt(Object value, int rowIndex, int columnIndex) {
				if (value instanceof Boolean) {
					matchValues[rowIndex][columnIndex - 1] = ((Boolean) value);
				}
			}

			// JTable recreates its columns on a structure change, so widths and renderers are
			// reapplied right after the event.
			public void fireTableStructureChanged() {
				super.fireTableStructureChanged();
				configureMatchConceptTable();
			}
		};

		matchConceptTable = new JTable(model);
		configureMatchConceptTable();

		JScrollPane scrollPane = new JScrollPane(matchConceptTable);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Opens a separate read-only window with the full distance matrix, including the cells
		// that the checkboxes cover in the match table.
		JButton bhattacharyyaButton = new JButton("Show Bhattacharyya Coefficients");
		ActionListener showAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFrame f = new JFrame("Bhattacharyya Coefficients");
				Container c = f.getContentPane();
				c.setLayout(new BorderLayout());
				TableModel m = new AbstractTableModel() {
					public Object getValueAt(int row, int col) {
						if (col == 0) return log.getSortedCorrelators()[row];
						StringWriter sw = new StringWriter();
						Formatter formatter = new Formatter(sw);
						formatter.format(Locale.US, "%1$.2f", log.correlatorDistances[row][col - 1]);
						String s = sw.toString();
						// Values that round to zero show as a dot instead of "0.00".
						if (s.equals("0.00")) return ".";
						return s;
					}

					public int getRowCount() {
						return log.getSortedCorrelators().length;
					}

					public int getColumnCount() {
						return log.getSortedCorrelators().length + 1;
					}

					public String getColumnName(int col) {
						if (col == 0) return "";
						return log.getSortedCorrelators()[col - 1];
					}
				};
				JTable coefficientTable = new JTable(m);
				JScrollPane p = new JScrollPane(coefficientTable);
				c.add(p, BorderLayout.CENTER);
				c.doLayout();
				f.setSize(600, 400);
				f.setLocationRelativeTo(null);
				// usable while the modal correlator dialog is open
				f.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
				f.setVisible(true);
				f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			}
		};
		bhattacharyyaButton.addActionListener(showAction);
		JPanel northPane = new JPanel();
		northPane.setLayout(new BoxLayout(northPane, BoxLayout.X_AXIS));
		northPane.add(label);
		northPane.add(bhattacharyyaButton);
		matchConceptPanel.add(northPane, BorderLayout.NORTH);
		matchConceptPanel.add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Constructs and adds to the big parameter settings panel the panel
	 * in which the user defines which correlators are used for connecting traces
	 */
	private void buildTraceConnectionPanel() {
		traceConnectionPanel = new JPanel();
		traceConnectionPanel.setLayout(new BorderLayout());
		traceConnectionPanel.setBorder(BorderFactory.createEtchedBorder());
		JLabel label = new JLabel("Connect traces of correlators:");

		// Fresh all-false matrix; cells on and below the diagonal are used, so a correlator can
		// also be connected with itself.
		connectValues = new Boolean[log.getSortedCorrelators().length][log.getSortedCorrelators().length];
		for (int i = 0; i < connectValues.length; i++)
			for (int j = 0; j < connectValues[i].length; j++)
				connectValues[i][j] = false;

		TableModel model = new AbstractTableModel() {
			public String getColumnName(int column) {
				if (column == 0) return "";
				return log.getSortedCorrelators()[column - 1];
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					return log.getSortedCorrelators()[rowIndex];
				}
				// Table column c maps to connectValues column c - 1; cells above the diagonal are
				// null and render as an empty panel.
				return rowIndex >= columnIndex - 1 ? connectValues[rowIndex][columnIndex - 1] : null;
			}

			public int getRowCount() {
				return log.getSortedCorrelators().length;
			}

			public int getColumnCount() {
				return log.getSortedCorrelators().length + 1;
			}

			public Class getColumnClass(int c) {
				if (c > 0) {
					return Boolean.class;
				}
				return Object.class;
			}

			// Editable cells match what getValueAt exposes and what buildRules reads as
			// connectTraces.
			public boolean isCellEditable(int row, int column) {
				if (column == 0) return false;
				if (row >= column - 1) {
					return true;
				} else {
					return false;
				}
			}

			public void setValueAt(Object value, int rowIndex, int columnIndex) {
				if (value instanceof Boolean) {
					connectValues[rowIndex][columnIndex - 1] = ((Boolean) value);
				}
			}

			// Reapplies the fixed widths and renderers after JTable rebuilds the columns.
			public void fireTableStructureChanged() {
				super.fireTableStructureChanged();
				configureTraceConnectionTable();
			}

		};

		traceConnectionTable = new JTable(model);
		configureTraceConnectionTable();

		JScrollPane scrollPane = new JScrollPane(traceConnectionTable);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		traceConnectionPanel.add(label, BorderLayout.NORTH);
		traceConnectionPanel.add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * This method creates the UI and data behind the table that shows the correlations
	 */
	private void buildCorrelationTablePanel() {
		correlationTablePanel = new JPanel();
		correlationTablePanel.setLayout(new BorderLayout());
		// Rows are the log's processed messages and columns after the first are its traces; a cell
		// is true when the message's UID is found in that trace.
		TableModel model = new AbstractTableModel() {
			public String getColumnName(int column) {
				if (column == 0) {
					// The corner header summarizes counts over several lines, e.g. "Showing 40 out
					// of 50 events, 3 out of 7 traces"; if building it throws
					// NullPointerException, the trace part is left out.
					try {
						return "<html><center>Showing <br/>" + log.getProcessedMessages().size() +
								" out of " + log.getAllMessages().size() + " <br/>events, <br/>" +
								log.visibleTraceCount + " out of " + log.xlog.size() + " <br/>traces</center></html>";
					} catch (NullPointerException e) {
						return "<html><center>Showing <br/>" + log.getProcessedMessages().size() +
								" out of " + log.getAllMessages().size() + " <br/>events</center></html>";
					}
				}
				// Trace headers show the trace's concept:name attribute; getColumnColors later
				// takes the part before the first space as the correlator name.
				return log.xlog.get(column - 1).getAttributes().get("concept:name").toString();
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				Event message = log.getProcessedMessages().elementAt(rowIndex);
				if (columnIndex == 0) {
					String msgId = message.id;
					// Row label: message type, date as yyyy.MM.dd and the id after its first '@';
					// an id without '@' is shown whole, because indexOf returns -1 and the
					// substring then starts at 0.
					return message.getMessageType() + " " + new SimpleDateFormat("yyyy.MM.dd").format(message.getTimestamp()) + " " + msgId.substring(msgId.indexOf('@') + 1);
				}
				// Membership is computed on each call here, not cached by the model.
				return EdiLog.isUIDContainedInTrace(log.xlog.get(columnIndex - 1), message);
			}

			public int getRowCount() {
				return log.getProcessedMessages().size();
			}

			public int getColumnCount() {
				return log.xlog.size() + 1;
			}

			public Class getColumnClass(int c) {
				if (c > 0) {
					return Boolean.class;
				}
				return Object.class;
			}

			// Swaps two processed messages in the log's vector; it fires no table event itself.
			public void reorder(int fromIndex, int toIndex) {
				Event message = log.getProcessedMessages().elementAt(toIndex);
				log.getProcessedMessages().setElementAt(log.getProcessedMessages().elementAt(fromIndex), toIndex);
				log.getProcessedMessages().setElementAt(message, fromIndex);
			}

			// Structure changes rebuild the columns, so configureTable runs afterwards to restore
			// widths, renderers, colors and the minimum-size filter.
			public void fireTableStructureChanged() {
				super.fireTableStructureChanged();
				configureTable();
			}

		};
		table = new JTable(model);
		// Keeps colors attached to columns while the user drags them: the renderer looks colors up
		// by view index, so the entries at the two positions are exchanged as well; moves with
		// equal indexes leave the array as it was.
		table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnMoved(TableColumnModelEvent e) {
				int from = e.getFromIndex();
				int to = e.getToIndex();
				Color swap = mtcr.getColumnColors()[from];
				mtcr.getColumnColors()[from] = mtcr.getColumnColors()[to];
				mtcr.getColumnColors()[to] = swap;
			}

			public void columnMarginChanged(ChangeEvent e) {
			}

			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});

		// Must run after the table exists; it also creates mtcr, which the column-move listener
		// above relies on.
		configureTable();
		// With auto-resize off the fixed column widths hold and the scroll pane scrolls sideways
		// instead.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setVisible(true);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double-click on the label column opens the details window;
				// this listener ignores every other click.
				if (!e.getComponent().isEnabled()) return;
				if (e.getButton() != MouseEvent.BUTTON1) return;
				if (e.getClickCount() != 2) return;
				Point p = e.getPoint();
				int row = table.rowAtPoint(p);
				int column = table.columnAtPoint(p);
				// View indexes are converted to model indexes so the label column and the message
				// are found even after columns were dragged.
				if (table.convertColumnIndexToModel(column) == 0) {
					Event document = log.processedMessages.get(table.convertRowIndexToModel(row));
					JFrame f = new JFrame(document.getMessageType() + " " +
							document.id.substring(document.id.indexOf('@') + 1));
					Container c = f.getContentPane();
					c.setLayout(new BorderLayout());

					String s = "From: " + document.getSender() + " To: " + document.getReceiver() +
							" Timestamp:" + document.getTimestamp();
					JLabel info = new JLabel(s);

					String attributes = "";
					// Attributes come from the first trace that contains the message, and the loop
					// stops there; literal and timestamp attributes show their values, all other
					// types a placeholder. If no trace contains the message the text area stays
					// empty.
					for (XTrace trace : log.xlog) {
						if (EdiLog.isUIDContainedInTrace(trace, document)) {
							XEvent ev = EdiLog.getEventForMessage(trace, document);
							for (Map.Entry<String, XAttribute> entry : ev.getAttributes().entrySet()) {
								if (entry.getValue() instanceof XAttributeLiteral) {
									XAttributeLiteral att = (XAttributeLiteral) entry.getValue();
									attributes += entry.getKey() + ": " + att.getValue() + "\n";
								} else if (entry.getValue() instanceof XAttributeTimestampImpl) {
									XAttributeTimestampImpl att = (XAttributeTimestampImpl) entry.getValue();
									attributes += entry.getKey() + ": " + att.getValue() + "\n";
								} else {
									attributes += entry.getKey() + ": (no literal/date)" + "\n";
								}
							}
							break;
						}
					}
					JScrollPane attributeListing = new JScrollPane(new JTextArea(attributes));
					attributeListing.setPreferredSize(new Dimension(380, 700));
					c.add(attributeListing, BorderLayout.WEST);
					c.add(info, BorderLayout.NORTH);
					c.doLayout();
					f.setSize(1200, 850);
					f.setLocationRelativeTo(null);
					// Excluded from modality so this window can be used while the correlator
					// dialog is open.
					f.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
					f.setVisible(true);
					f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		correlationTablePanel.add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Builds one background color per view position of the correlation table; position 0 is the
	 * label column and stays null. Each other header is cut at its first space to get a correlator
	 * name whose sorted index modulo 100 picks the palette color, and unknown names get white;
	 * e.g. header "A 3" with A at index 2 gets columnColors[2]. A header without a space makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private Color[] getColumnColors() {
		// Sized by the model's column count, which is at least the number of visible columns, so
		// hidden columns leave unused slots at the end.
		Color[] result = new Color[table.getModel().getColumnCount()];
		Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
		if (columns.hasMoreElements()) columns.nextElement();
		int c = 1;
		while (columns.hasMoreElements()) {
			String header = columns.nextElement().getHeaderValue().toString();
			String correlator = header.substring(0, header.indexOf(" "));
			result[c] = Color.WHITE;
			for (int i = 0; i < log.getSortedCorrelators().length; i++) {
				if (correlator.equals(log.getSortedCorrelators()[i])) {
					result[c] = columnColors[i % 100];
				}
			}
			c++;
		}
		return result;
	}

	/**
	 * Configures the settings of the table where correlator pairs are marked as synonymous or not
	 */
	private void configureMatchConceptTable() {
		// Runs after construction and after every structure change, since both give the table new
		// columns.
		Enumeration<TableColumn> columns = matchConceptTable.getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			TableColumn column = columns.nextElement();
			if (column.getModelIndex() == 0) {
				column.setCellRenderer(new DefaultTableCellRenderer() {
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
						Component c = super.getTableCellRendererComponent(table, value, isSelected,
								hasFocus, rowIndex, vColIndex);
						String header = (String) value;
						log.getTraceGroupIndex(header);
						return c;
					}
				});
			} else if (column.getModelIndex() != 0) {
				// Data columns get a fixed 21 px width and a vertical header whose text length is
				// capped by otherHeadersLengthSlider.
				VerticalTableHeaderCellRenderer headerRenderer = new VerticalTableHeaderCellRenderer();
				headerRenderer.setMaxLength(otherHeadersLengthSlider.getValue());
				column.setPreferredWidth(21);
				column.setMaxWidth(21);
				column.setMinWidth(21);
				String header = (String) column.getHeaderValue();
				log.getTraceGroupIndex(header);
				column.setHeaderRenderer(headerRenderer);
				column.setCellRenderer(new DefaultTableCellRenderer() {
					protected JPanel jpanel = new JPanel();

					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
						// Null cells (diagonal and rounded-zero distances) render as a blank
						// panel, Boolean choices as a new checkbox per call, and distance text
						// through the default renderer.
						if (value == null) return jpanel;
						if (value instanceof Boolean) {
							return new JCheckBox("", (Boolean) value);
						}
						return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
					}
				});
			}
		}
		// The row label column is widened to 100 px; auto-resize is off so the narrow columns keep
		// their width.
		TableColumn firstCol = matchConceptTable.getColumnModel().getColumn(0);
		firstCol.setPreferredWidth(100);
		matchConceptTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		matchConceptTable.getTableHeader().setVisible(true);
	}

	/**
	 * Configures the settings of the table where user says which correlators are used for trace grouping
	 */
	private void configureTraceConnectionTable() {
		// A single header renderer is shared by all data columns of this table, while the match
		// table creates one per column.
		VerticalTableHeaderCellRenderer headerRenderer = new VerticalTableHeaderCellRenderer();
		headerRenderer.setMaxLength(otherHeadersLengthSlider.getValue());
		Enumeration<TableColumn> columns = traceConnectionTable.getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			TableColumn column = columns.nextElement();
			if (column.getModelIndex() != 0) {
				column.setCellRenderer(new DefaultTableCellRenderer() {
					protected JPanel jpanel = new JPanel();

					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
						// Null cells above the diagonal render as a blank panel, Boolean cells as
						// a new checkbox.
						if (value == null) return jpanel;
						if (value instanceof Boolean) {
							return new JCheckBox("", (Boolean) value);
						}
						return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
					}
				});
				column.setPreferredWidth(21);
				column.setMaxWidth(21);
				column.setMinWidth(21);
				column.setHeaderRenderer(headerRenderer);
			}
		}
		// Row label column widened to 100 px, with auto-resize off so the 21 px columns stay
		// narrow.
		TableColumn col = traceConnectionTable.getColumnModel().getColumn(0);
		col.setPreferredWidth(100);
		traceConnectionTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		traceConnectionTable.getTableHeader().setVisible(true);
	}

	/**
	 * Formats the table where correlation results are shown.
	 */
	private void configureTable() {
		// Column 0 holds the message labels and gets 200 px; row height comes from rowSizeSlider.
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		table.setRowHeight(rowSizeSlider.getValue());
		table.setGridColor(new Color(200, 200, 200));
		Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
		Vector<TableColumn> toRemove = new Vector<TableColumn>();
		// The new renderer starts with colors for the current columns, before any of them are
		// hidden.
		mtcr = new MyTableCellRenderer(getColumnColors());
		while (columns.hasMoreElements()) {
			TableColumn column = columns.nextElement();
			if (column.getModelIndex() != 0) {
				column.setCellRenderer(mtcr);
				VerticalTableHeaderCellRenderer headerRenderer = new VerticalTableHeaderCellRenderer();
				headerRenderer.setMaxLength(mainHeadersLengthSlider.getValue());
				// Traces with fewer events than minSize are only collected here and removed after
				// the loop, so the column model is not changed while it is being enumerated; e.g.
				// with minSize 3 a trace of two events is hidden.
				if (log.xlog.get(column.getModelIndex() - 1).size() < minSize) {
					toRemove.add(column);
				} else {
					// Traces in a group get a darkened palette color in their header; -1 means no
					// group and keeps the default header color.
					int traceGroupIndex = log.getTraceGroupIndex(column.getModelIndex() - 1);
					if (traceGroupIndex != -1) {
						// The header color is the palette color with each channel halved by
						// integer division, e.g. (255, 242, 230) becomes (127, 121, 115). The index is not
						// wrapped, so group indexes must stay below the palette length.
						headerRenderer.setTraceGroupColor(new Color(columnColors[traceGroupIndex].getRed() / 2, columnColors[traceGroupIndex].getGreen() / 2, columnColors[traceGroupIndex].getBlue() / 2));
					}
				}
				// Every trace column, including those about to be hidden, gets the fixed width
				// from colSizeSlider.
				int columnWidth = colSizeSlider.getValue();
				column.setPreferredWidth(columnWidth);
				column.setMaxWidth(columnWidth);
				column.setMinWidth(columnWidth);
				column.setHeaderRenderer(headerRenderer);
			}
		}
		for (TableColumn removedColumn : toRemove) {
			table.getColumnModel().removeColumn(removedColumn);
		}
		// Colors are recomputed after removal, because hiding columns shifts the view positions
		// the renderer indexes by.
		mtcr.setColumnColors(getColumnColors());
	}

	/**
	 * Cell colorizations and render final table elements
	 */
	class MyTableCellRenderer extends JPanel implements TableCellRenderer {
		/**
		 * Background colors by view column index; replaced via setColumnColors and swapped in
		 * place by the column-move listener.
		 */
		protected Color[] columnColors;

		public Color[] getColumnColors() {
			return columnColors;
		}

		public void setColumnColors(Color[] columnColors) {
			this.columnColors = columnColors;
		}

		public MyTableCellRenderer(Color[] columnColors) {
			this.columnColors = columnColors;
		}

		/**
		 * One panel paints every cell, so layout and property-change notifications are turned into
		 * no-ops to avoid needless work per cell.
		 */
		public void validate() {
		}

		public void revalidate() {
		}

		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		}

		public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		}

		/**
		 * A true membership paints dark gray and false paints the column's own color; for
		 * non-Boolean values the background left by the previous cell stays.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
			if (value instanceof Boolean) {
				boolean val = (Boolean) value;
				if (val) {
					setBackground(Color.DARK_GRAY);
				} else {
					// vColIndex is a view index, which is why the color array follows view order
					// rather than model order.
					setBackground(columnColors[vColIndex]);
				}
			}
			return this;
		}
	}

	/**
	 * Shows the modal dialog and returns the created log,
	 * or null if no log was created.
	 */
	public XLog doCorrelation() {
		// Blocks because the dialog is modal; it returns once exportLog hides the dialog or the
		// user closes it, and eventLog is null in the latter case unless an export ran earlier.
		setVisible(true);
		return eventLog;
	}
}
