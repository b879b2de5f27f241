/*
 * Builds a modal dialog with a tree of EDI paths read from the given Jena ontology models and a
 * table of event mappings. The user fills the table by dragging tree leaves onto it. buildTree
 * runs first: it collects each ontology's interchange, message metadata and value resources under
 * hyphen-joined tree paths, then has the tree model create one node per path and attach the sample
 * values seen. Drops pass through drop into the table model, and the rows can be serialized to a
 * file and read back. doMapping blocks while the dialog is visible; the Create events button runs
 * createEvents, which turns every table row into events for each message in which its trigger path
 * has a value.
 */
package at.ac.tuwien.ediminer.edimapper;

import at.ac.tuwien.ediminer.Event;
import at.ac.tuwien.ediminer.Events;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.StringUtils;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Modal mapper dialog: the EDI paths of every message ontology in a tree, the event mapping table
 * beside it. doMapping shows it and returns the events the mapping gives, or null once the dialog
 * is closed.
 */
public class Edimapper extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Button labels; button() also uses each label as its button's action command.
	 */
	private static final String fixedString = "Fixed string...";
	private static final String addColumnString = "Add column...";
	private static final String deleteColumnString = "Delete column...";
	private static final String removeRowString = "Remove row";
	private static final String saveString = "Save mapping...";
	private static final String loadString = "Load mapping...";
	private static final String createString = "Create events";

	/**
	 * Ontologies by name; each name is the ontoKey stored in an EdiPath, becomes part of event
	 * ids, and is written with a saved mapping.
	 */
	Hashtable<String, OntModel> ontologies;
	/**
	 * Created with the field so that buildTree, which runs in the constructor before the JTree
	 * exists, has a model to fill.
	 */
	EdimapperTreeModel treeModel = new EdimapperTreeModel();
	/**
	 * Rows are EventMappings; columns after the first four hold the extra event attributes that
	 * createEvents reads.
	 */
	EdimapperTableModel tableModel = new EdimapperTableModel();
	JTree tree;
	JTable table;
	/**
	 * Set only by the Create events button; closing the dialog leaves it null.
	 */
	Events events;

	/**
	 * Order groups and tooltips of the tree path prefixes. Within its group (1 unless set) a node
	 * is ordered as it was created. A tooltip is handed out once, when its node is created, since
	 * addToTree appends the tooltips of existing nodes; getValue gives value for valuePath only.
	 */
	class PathInfo implements EdimapperTreeModel.NodeInfoProvider {
		Hashtable<String, Integer> orderGroups = new Hashtable<String, Integer>();
		Hashtable<String, String> tooltips = new Hashtable<String, String>();
		int created = 0;
		String valuePath;
		String value;

		public int getPartOrderIndex(String part) {
			// Group times a million plus a running counter, so every group-0 part sorts before
			// every group-1 part while fewer than a million calls are made. Example: the third
			// call for "Interchange" gives 0 + 2 = 2; a part with no group on the fifth call gives
			// 1000004.
			return (orderGroups.containsKey(part) ? orderGroups.get(part) : 1) * 1000000 + created++;
		}

		public String getPartTooltip(String part) {
			// remove hands back a tooltip only on its first request; later requests get null.
			return tooltips.remove(part);
		}

		public String getValue(String part) {
			// buildTree sets valuePath and value around each repeated addToTree call.
			return part.equals(valuePath) ? value : null;
		}
	}

	public Edimapper(Hashtable<String, OntModel> ontologies, Frame owner) {
		super(owner, "EDIminer Mapper", true);
		this.ontologies = ontologies;
		setLayout(new BorderLayout());

		// Fills treeModel before the view is created over it.
		buildTree();
		tree = treeModel.new DragSourceJTree(treeModel);
		tree.setCellRenderer(new EdimapperTreeModel.OwnRenderer());
		// Without registration with ToolTipManager the tree would show none of the tooltips its
		// nodes carry.
		ToolTipManager.sharedInstance().registerComponent(tree);
		// Row 0 is the root, so this opens its first level.
		tree.expandRow(0);

		table = new JTable(tableModel);
		table.setRowHeight(48);
		table.setFillsViewportHeight(true);
		table.setCellSelectionEnabled(true);
		// Column indexes from the view go straight to tableModel (names, the >= 4 test), so view
		// and model column order must stay the same.
		table.getTableHeader().setReorderingAllowed(false);
		// A tree entry dropped on a cell maps it there; dropped below the rows it adds an event.
		new DropTarget(table, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
			public void drop(DropTargetDropEvent dtde) {
				try {
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					Transferable t = dtde.getTransferable();
					// Uses the first offered flavor; data that is not a TreeEntry throws, and the
					// catch below reports the drop as failed.
					Object entry = t.getTransferData(t.getTransferDataFlavors()[0]);
					// Success comes from Edimapper.drop, which rejects entries that are not EDI
					// paths.
					dtde.dropComplete(Edimapper.this.drop(((EdimapperTreeModel.TreeEntry) entry).userObject, dtde.getLocation()));
				} catch (Exception e) {
					e.printStackTrace();
					dtde.dropComplete(false);
				}
			}
		});

		JPanel tablePane = new JPanel(new BorderLayout());
		tablePane.add(new JLabel("<html>Drag EDI paths from the tree onto a cell, or below the rows to add an event triggered by the path.</html>"), BorderLayout.PAGE_START);
		tablePane.add(new JScrollPane(table), BorderLayout.CENTER);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), tablePane);
		splitPane.setDividerLocation(320);

		JPanel buttonPane = new JPanel();
		buttonPane.add(button(fixedString, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = table.getSelectedRow();
				int column = table.getSelectedColumn();
				// Needs a selected cell; otherwise nothing changes.
				if (row < 0 || column < 0)
					return;
				String s = JOptionPane.showInputDialog(Edimapper.this, "Fixed string for " + tableModel.getColumnName(column) + ":");
				// Cancel gives null and leaves the cell unchanged; an empty string is stored, and
				// value() treats it as no value.
				if (s != null)
					tableModel.setValueAt(s, row, column);
			}
		}));
		buttonPane.add(button(addColumnString, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name = JOptionPane.showInputDialog(Edimapper.this, "Name of the new column (the event attribute):");
				// The name is trimmed; blank names and names of existing columns are ignored.
				if (name != null && name.trim().length() > 0 && !tableModel.getColumnNames().contains(name.trim()))
					tableModel.addColumn(name.trim());
			}
		}));
		buttonPane.add(button(deleteColumnString, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only added columns can go; the first four are the event's own attributes.
				List<String> added = tableModel.getColumnNames().subList(4, tableModel.getColumnCount());
				// With only the four fixed columns there is nothing to offer.
				if (added.isEmpty())
					return;
				int selected = table.getSelectedColumn();
				Object name = JOptionPane.showInputDialog(Edimapper.this, "Column to delete:", deleteColumnString,
						JOptionPane.QUESTION_MESSAGE, null, added.toArray(), selected >= 4 ? tableModel.getColumnName(selected) : added.get(0));
				if (name != null)
					tableModel.deleteColumn(name.toString());
			}
		}));
		buttonPane.add(button(removeRowString, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// No row sorter is installed, so the view row is also the model row.
				if (table.getSelectedRow() >= 0)
					tableModel.removeEntry(table.getSelectedRow());
			}
		}));
		buttonPane.add(button(saveString, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fch = mappingChooser();
				if (fch.showSaveDialog(Edimapper.this) == JFileChooser.APPROVE_OPTION) {
					try {
						// The file is written under the chosen name exactly; no extension is
						// appended.
						saveMapping(fch.getSelectedFile());
					} catch (IOException ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(Edimapper.this, ex.toString(), "Mapping not saved", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}));
		buttonPane.add(button(loadString, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fch = mappingChooser();
				if (fch.showOpenDialog(Edimapper.this) == JFileChooser.APPROVE_OPTION) {
					try {
						List<String> missing = loadMapping(fch.getSelectedFile());
						// A mapping whose ontologies are not all open is still loaded; the user is
						// only warned.
						if (!missing.isEmpty())
							JOptionPane.showMessageDialog(Edimapper.this, "The mapping was made on ontologies that are not open: " + missing
									+ ". Its paths into them give no events.", "Mapping loaded", JOptionPane.WARNING_MESSAGE);
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(Edimapper.this, ex.toString(), "Mapping not loaded", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}));
		buttonPane.add(button(createString, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set before hiding: setVisible(false) ends the modal wait in doMapping, which
				// then returns this field.
				events = createEvents();
				setVisible(false);
			}
		}));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		add(splitPane, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.PAGE_END);
		setSize(1150, 700);
		setLocationRelativeTo(owner);
	}

	private JButton button(String text, ActionListener listener) {
		JButton button = new JButton(text);
		button.setActionCommand(text);
		button.addActionListener(listener);
		return button;
	}

	private JFileChooser mappingChooser() {
		JFileChooser fch = new JFileChooser();
		fch.setFileFilter(new FileNameExtensionFilter("EDIminer mappings", "edimap"));
		return fch;
	}

	/**
	 * Shows the mapper until Create events is pressed (giving the events of the mapping) or the
	 * dialog is closed (giving null).
	 */
	public Events doMapping() {
		// Cleared so that events from an earlier run are not returned when the dialog is simply
		// closed.
		events = null;
		// Blocks until the dialog is hidden, because the dialog is modal.
		setVisible(true);
		return events;
	}

	/**
	 * Maps a dragged tree entry's EDI path at the table location: onto the cell there, or as the
	 * trigger of a new event row below the rows. A resolved path is marked to resolve.
	 */
	boolean drop(Object userObject, Point location) {
		if (!(userObject instanceof EdiPath))
			return false;
		EdiPath path = (EdiPath) userObject;
		// rowAtPoint gives -1 below the last row or in an empty table, which is the case that adds
		// a new row; columnAtPoint gives -1 beside the columns.
		int row = table.rowAtPoint(location);
		int column = table.columnAtPoint(location);
		if (row < 0) {
			// The new row's trigger takes the path; resolve follows the path's coded flag.
			tableModel.createEntry(path).trigger.resolve = path.coded;
		} else if (column >= 0) {
			tableModel.setValueAt(path, row, column);
			((SingleMapping) tableModel.getValueAt(row, column)).resolve = path.coded;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Writes the columns, the rows and the names of the open ontologies to file.
	 */
	void saveMapping(File file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		// Serializes one SaveState; the ontology names let loadMapping report which ones are
		// absent at load time.
		out.writeObject(new SaveState(tableModel.getColumnNames(), tableModel.getEntries(), ontologies.keySet().toArray(new String[0])));
		out.close();
	}

	/**
	 * Puts a saved mapping into the table and returns the names of its ontologies that are not
	 * open.
	 */
	List<String> loadMapping(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		SaveState state = (SaveState) in.readObject();
		in.close();
		tableModel.setColumnNames(state.columns);
		tableModel.setEntries(state.mappings);
		// The column count may differ from the current one, so the JTable must rebuild its
		// columns, not just its rows.
		tableModel.fireTableStructureChanged();
		List<String> missing = new ArrayList<String>(Arrays.asList(state.ontologies));
		// Example: saved names [a, b] with b and c open leave [a].
		missing.removeAll(ontologies.keySet());
		return missing;
	}

	/**
	 * Each row gives an event for every message holding its trigger path; all events sorted by
	 * date.
	 */
	Events createEvents() {
		Events events = new Events();
		Vector<EventMapping> rows = tableModel.getEntries();
		// Ontologies in key order and messages in URI order make each run walk them in the same
		// order before the final sort.
		for (String ontoKey : sortedKeys()) {
			OntModel onto = ontologies.get(ontoKey);
			for (Resource message : sorted(onto.listResourcesWithProperty(RDF.type, onto.getResource(EdimapperTreeModel.NS + "Message")))) {
				for (int row = 0; row < rows.size(); row++) {
					EventMapping em = rows.get(row);
					// values() is empty for a path from another ontology or message type, so a row
					// fires only on its own kind of message; interchange paths return before that
					// check and fire on every message.
					if (values(ontoKey, onto, message, em.trigger).isEmpty())
						continue;
					Event event = new Event();
					// Unique per ontology, row and message; the correlator shows the message name after the '@'.
					event.id = "row" + (row + 1) + (ontologies.size() > 1 ? "-" + ontoKey : "") + "@" + message.getLocalName();
					// toDate returns null for a missing or unparsable value.
					event.setTimestamp(toDate(value(ontoKey, onto, message, em.timestamp)));
					event.setConceptName(value(ontoKey, onto, message, em.conceptname));
					event.setOrgResource(value(ontoKey, onto, message, em.orgresource));
					// The receiver always comes from the interchange, whatever the row maps.
					event.setReceiver(value(ontoKey, onto, message, new SingleMapping(EdiPath.INTERCHANGE_RECEIVER)));
					Vector<String> columns = tableModel.getColumnNames();
					for (String column : columns.subList(4, columns.size())) {
						// Columns the row does not map, or whose mapping yields nothing, leave
						// that concept unset.
						String value = em.data.containsKey(column) ? value(ontoKey, onto, message, em.data.get(column)) : null;
						if (value != null)
							event.setConcept(column, value);
					}
					events.add(event);
				}
			}
		}
		return events.sortByDate();
	}

	/**
	 * The first value a mapping gives for a message: a fixed string gives itself (the empty one
	 * nothing), an EDI path the first value found there; null if none.
	 */
	private String value(String ontoKey, OntModel onto, Resource message, SingleMapping mapping) {
		if (mapping.ediPathObject == null)
			return mapping.fixedString.length() == 0 ? null : mapping.fixedString;
		Vector<String> values = values(ontoKey, onto, message, mapping);
		// Only the first value counts; values() sorts resources by URI, so the choice does not
		// change between runs.
		return values.isEmpty() ? null : values.firstElement();
	}

	/**
	 * The values of a mapping's EDI path in a message: of its interchange, of its metadata, or of
	 * its raw values (resolved values if the mapping resolves), interpretations by meaning. A path
	 * of another ontology or message type gives none.
	 */
	private Vector<String> values(String ontoKey, OntModel onto, Resource message, SingleMapping mapping) {
		Vector<String> values = new Vector<String>();
		EdiPath path = mapping.ediPathObject;
		if (path == null)
			return values;
		Property containedIn = onto.getProperty(EdimapperTreeModel.NS + "containedIn");
		// An interchange path reads "has" plus its capitalized segmentPath on the message's
		// containedIn resource, e.g. segmentPath "sender" reads hasSender.
		if (path.mode == EdiPath.INTERCHANGE) {
			Resource interchange = message.getPropertyResourceValue(containedIn);
			if (interchange != null)
				values.addAll(texts(interchange.listProperties(onto.getProperty(EdimapperTreeModel.NS + "has" + StringUtils.capitalize(path.segmentPath)))));
			return values;
		}
		// segmentPath is type, '-', then tag: "INVOIC-NAD" gives type "INVOIC"; the tag is
		// everything after the first '-'.
		String type = path.segmentPath.split("-")[0];
		Resource messageType = message.getPropertyResourceValue(onto.getProperty(EdimapperTreeModel.NS + "isOfMessageType"));
		if (!ontoKey.equals(path.ontoKey) || messageType == null || !type.equals(messageType.getLocalName()))
			return values;
		if (path.mode == EdiPath.MESSAGE_METADATA) {
			// A metadata path names a property of the message itself in fieldPath.
			values.addAll(texts(message.listProperties(onto.getProperty(EdimapperTreeModel.NS + path.fieldPath))));
			return values;
		}
		String tag = path.segmentPath.substring(type.length() + 1);
		// Interpretation paths pick Interpretation resources; other paths pick resolved or raw
		// values according to the mapping's resolve flag.
		String kind = path.mode == EdiPath.INTERPRETATION ? "Interpretation" : mapping.resolve ? "ResolvedValue" : "RawValue";
		Resource kindClass = onto.getResource(EdimapperTreeModel.NS + kind);
		// Candidates are all resources contained in the message, in URI order.
		for (Resource value : sorted(onto.listResourcesWithProperty(containedIn, message))) {
			if (value.hasProperty(RDF.type, kindClass)
					&& tag.equals(localName(value, onto, "hasSegmentPath"))
					&& (tag + "-" + path.fieldPath).equals(localName(value, onto, "hasFieldPath"))
					&& (path.mode != EdiPath.INTERPRETATION || path.meaning.equals(text(value.getProperty(onto.getProperty(EdimapperTreeModel.NS + "hasMeaning")))))) {
				values.addAll(texts(value.listProperties(onto.getProperty(EdimapperTreeModel.NS + "hasValue"))));
			}
		}
		return values;
	}

	private static String localName(Resource r, OntModel onto, String property) {
		Resource target = r.getPropertyResourceValue(onto.getProperty(EdimapperTreeModel.NS + property));
		return target == null ? null : target.getLocalName();
	}

	private static String text(Statement s) {
		if (s == null)
			return null;
		RDFNode node = s.getObject();
		// A literal gives its lexical form, a resource its local name; a missing statement gives
		// null.
		return node.isLiteral() ? node.asLiteral().getLexicalForm() : node.asResource().getLocalName();
	}

	private static Vector<String> texts(StmtIterator it) {
		Vector<String> texts = new Vector<String>();
		while (it.hasNext())
			texts.add(text(it.next()));
		return texts;
	}

	private static List<Resource> sorted(ResIterator it) {
		List<Resource> resources = it.toList();
		Collections.sort(resources, new java.util.Comparator<Resource>() {
			public int compare(Resource r1, Resource r2) {
				// Ordering by URI keeps the tree, the value lists and the event order the same
				// from run to run.
				return r1.getURI().compareTo(r2.getURI());
			}
		});
		return resources;
	}

	private List<String> sortedKeys() {
		List<String> keys = new ArrayList<String>(ontologies.keySet());
		Collections.sort(keys);
		return keys;
	}

	/**
	 * A date value CCYYMMDD or CCYYMMDDHHMM, or an xsd:dateTime (the interchange timestamp); null
	 * for anything else.
	 */
	static Date toDate(String value) {
		// Eight digits are read as yyyyMMdd, twelve digits as yyyyMMddHHmm, and anything else as
		// an xsd:dateTime lexical form.
		if (value == null)
			return null;
		try {
			if (value.matches("\\d{8}"))
				return new SimpleDateFormat("yyyyMMdd").parse(value);
			if (value.matches("\\d{12}"))
				return new SimpleDateFormat("yyyyMMddHHmm").parse(value);
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar().getTime();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fills the tree: the interchange, then per ontology and message type the message metadata,
	 * raw and resolved values by segment and field, and interpretations by meaning. Every value
	 * seen is added to its leaf, which shows them as its tooltip.
	 */
	private void buildTree() {
		// One PathInfo serves all addToTree calls, so its counter and its tooltips span the whole
		// tree.
		PathInfo info = new PathInfo();
		// Sorted map: leaves not placed earlier in creationOrder are created in tree-path order.
		TreeMap<String, EdiPath> paths = new TreeMap<String, EdiPath>();
		// Final because the metadata comparator below reads it.
		final Hashtable<String, Integer> metadataCounts = new Hashtable<String, Integer>();
		Hashtable<String, String> leafFormats = new Hashtable<String, String>();
		Hashtable<String, Vector<String>> values = new Hashtable<String, Vector<String>>();
		// Group 0 puts the interchange node ahead of the ontology nodes.
		info.orderGroups.put("Interchange", 0);
		info.tooltips.put("Interchange", "The interchange (UNB) of every message");
		String[] kinds = { "RawValue", "ResolvedValue", "Interpretation" };

		for (String ontoKey : sortedKeys()) {
			OntModel onto = ontologies.get(ontoKey);
			// '-' joins the parts of a tree path, so a hyphen inside a key would split it into two
			// nodes; U+2011 is a non-breaking hyphen.
			String ontoPart = ontoKey.replace('-', '\u2011');
			// Every ontology adds its interchange values to the same three shared paths.
			for (EdiPath path : new EdiPath[] { EdiPath.INTERCHANGE_TIMESTAMP, EdiPath.INTERCHANGE_SENDER, EdiPath.INTERCHANGE_RECEIVER }) {
				String treePath = "Interchange-" + path.segmentPath;
				leafFormats.put(treePath, "<html><font color=\"#226699\">");
				for (Resource interchange : sorted(onto.listResourcesWithProperty(RDF.type, onto.getResource(EdimapperTreeModel.NS + "Interchange"))))
					add(values, treePath, texts(interchange.listProperties(onto.getProperty(EdimapperTreeModel.NS + "has" + StringUtils.capitalize(path.segmentPath)))));
			}

			info.tooltips.put(ontoPart, "Message ontology " + ontoKey);
			Property isOfMessageType = onto.getProperty(EdimapperTreeModel.NS + "isOfMessageType");
			Property containedIn = onto.getProperty(EdimapperTreeModel.NS + "containedIn");
			Hashtable<String, Integer> messageCounts = new Hashtable<String, Integer>();
			for (Resource message : sorted(onto.listResourcesWithProperty(RDF.type, onto.getResource(EdimapperTreeModel.NS + "Message")))) {
				Resource messageType = message.getPropertyResourceValue(isOfMessageType);
				if (messageType == null)
					continue;
				String type = messageType.getLocalName();
				messageCounts.put(type, messageCounts.containsKey(type) ? messageCounts.get(type) + 1 : 1);
				// Rewritten for each message, so the tooltip ends up holding the total count for
				// the type.
				info.tooltips.put(ontoPart + "-" + type, messageCounts.get(type) + " message(s)");
				// Message metadata: the literal values of the message itself.
				for (StmtIterator it = message.listProperties(); it.hasNext();) {
					Statement s = it.next();
					// Only literal-valued properties in the ontology's own namespace count as
					// metadata.
					if (!s.getObject().isLiteral() || !EdimapperTreeModel.NS.equals(s.getPredicate().getNameSpace()))
						continue;
					String treePath = ontoPart + "-" + type + "-" + s.getPredicate().getLocalName();
					if (!paths.containsKey(treePath)) {
						// The segmentPath is the bare type, which values() splits to the same type
						// and then returns before looking for a tag.
						paths.put(treePath, new EdiPath(EdiPath.MESSAGE_METADATA, type, s.getPredicate().getLocalName(), "", false, ontoKey));
						leafFormats.put(treePath, "<html><font color=\"#226699\">");
						// Group 0 puts metadata leaves before the segment nodes under the message
						// type.
						info.orderGroups.put(treePath, 0);
						metadataCounts.put(treePath, 0);
					}
					// Counts, per ontology and type, how often the property occurs; the sort below
					// uses these counts.
					metadataCounts.put(treePath, metadataCounts.get(treePath) + 1);
					add(values, treePath, Collections.singletonList(text(s)));
				}
			}

			for (String kind : kinds) {
				for (Resource value : sorted(onto.listResourcesWithProperty(RDF.type, onto.getResource(EdimapperTreeModel.NS + kind)))) {
					Resource message = value.getPropertyResourceValue(containedIn);
					String tag = localName(value, onto, "hasSegmentPath");
					String field = localName(value, onto, "hasFieldPath");
					// Skips values that lack a message, type, tag or field, and values whose field
					// path does not begin with tag plus '-'.
					if (message == null || message.getPropertyResourceValue(isOfMessageType) == null || tag == null || field == null || !field.startsWith(tag + "-"))
						continue;
					String type = message.getPropertyResourceValue(isOfMessageType).getLocalName();
					// Example: tag "NAD" and field "NAD-F1" give fieldPath "F1".
					String fieldPath = field.substring(tag.length() + 1);
					String segmentPath = type + "-" + tag;
					String segmentTreePath = ontoPart + "-" + segmentPath;
					Statement label = onto.getResource(EdimapperTreeModel.NS + tag).getProperty(RDFS.label);
					info.tooltips.put(segmentTreePath, label == null ? tag : tag + ": " + text(label));
					String treePath;
					if (kind.equals("Interpretation")) {
						String meaning = text(value.getProperty(onto.getProperty(EdimapperTreeModel.NS + "hasMeaning")));
						if (meaning == null)
							continue;
						// The meaning is escaped like the ontology key; group 2 places meaning
						// nodes after the segment's field leaves, which are in group 1.
						String meaningTreePath = segmentTreePath + "-" + meaning.replace('-', '\u2011');
						info.orderGroups.put(meaningTreePath, 2);
						treePath = meaningTreePath + "-" + fieldPath;
						if (!paths.containsKey(treePath)) {
							paths.put(treePath, new EdiPath(EdiPath.INTERPRETATION, segmentPath, fieldPath, meaning, false, ontoKey));
							leafFormats.put(treePath, "<html><font color=\"#BB3333\">");
						}
					} else {
						boolean resolved = kind.equals("ResolvedValue");
						// The suffix keeps resolved leaves apart from raw leaves with the same
						// field.
						treePath = segmentTreePath + "-" + fieldPath + (resolved ? " (resolved)" : "");
						if (!paths.containsKey(treePath)) {
							paths.put(treePath, new EdiPath(EdiPath.RAW_VALUE, segmentPath, fieldPath, "", resolved, ontoKey));
							leafFormats.put(treePath, resolved ? "<html><font color=\"#2222AA\">" : "");
						}
					}
					// Values are collected even when the path already exists, so a leaf gathers
					// the values of every matching resource.
					add(values, treePath, texts(value.listProperties(onto.getProperty(EdimapperTreeModel.NS + "hasValue"))));
				}
			}
		}

		// The interchange first, then the metadata, so that a message type's node (which gets the
		// path its first leaf gets) stands for the metadata most of its messages hold.
		Set<String> creationOrder = new LinkedHashSet<String>();
		for (EdiPath path : new EdiPath[] { EdiPath.INTERCHANGE_TIMESTAMP, EdiPath.INTERCHANGE_SENDER, EdiPath.INTERCHANGE_RECEIVER })
			paths.put("Interchange-" + path.segmentPath, path);
		creationOrder.addAll(Arrays.asList("Interchange-timestamp", "Interchange-sender", "Interchange-receiver"));
		List<String> metadata = new ArrayList<String>(metadataCounts.keySet());
		Collections.sort(metadata, new java.util.Comparator<String>() {
			public int compare(String p1, String p2) {
				// Metadata leaves are grouped by parent path, then ordered by descending count,
				// then by name. Example: under "o-T", "o-T-a" seen five times comes before "o-T-b"
				// seen twice.
				int c = p1.substring(0, p1.lastIndexOf('-')).compareTo(p2.substring(0, p2.lastIndexOf('-')));
				if (c == 0)
					c = metadataCounts.get(p2).compareTo(metadataCounts.get(p1));
				return c == 0 ? p1.compareTo(p2) : c;
			}
		});
		creationOrder.addAll(metadata);
		// Paths already in the set keep their earlier position; the rest follow in sorted order.
		creationOrder.addAll(paths.keySet());

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		for (String treePath : creationOrder) {
			// The first call creates the nodes; addToTree records values of existing nodes only.
			treeModel.addToTree(root, treePath, leafFormats.get(treePath), paths.get(treePath), info);
			// getValue hands out the value only while this leaf's path is current.
			info.valuePath = treePath;
			for (String value : values.get(treePath)) {
				info.value = value;
				treeModel.addToTree(root, treePath, leafFormats.get(treePath), paths.get(treePath), info);
			}
			// Cleared so that the next path's node-creating call attaches no stale value.
			info.valuePath = null;
		}
		// Tells the tree's listeners that the whole structure changed.
		treeModel.reload();
	}

	private static void add(Hashtable<String, Vector<String>> values, String treePath, List<String> newValues) {
		// Creates the list on first use; duplicate values are kept.
		if (!values.containsKey(treePath))
			values.put(treePath, new Vector<String>());
		values.get(treePath).addAll(newValues);
	}
}
