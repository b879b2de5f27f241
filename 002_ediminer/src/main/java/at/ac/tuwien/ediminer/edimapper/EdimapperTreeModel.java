/*
 * Builds a Swing tree from dash-separated names such as "A-B-C", one level per part, with drag
 * support and per-node tooltips. addToTree walks the parts from the root and reuses a child of the
 * same name or creates a DnDNode holding a TreeEntry. The new entry's order index and tooltip come
 * from a NodeInfoProvider, keyed by the prefix up to that part. Each DnDNode keeps its children
 * sorted by that index. When a name reaches nodes that already exist, their tooltips and recorded
 * values grow, and TreeEntry turns the values into a bold label and a frequency tooltip.
 */
package at.ac.tuwien.ediminer.edimapper;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class EdimapperTreeModel extends DefaultTreeModel {
	/**
	 * Tree node that can also be dragged, handing out its TreeEntry as the transfer data.
	 */
	class DnDNode extends DefaultMutableTreeNode implements Transferable, Serializable {
		@Override
		public void insert(MutableTreeNode newChild, int childIndex) {
			super.insert(newChild, childIndex);
			// Collections.sort is stable, so siblings with equal orderIndex keep the relative
			// position given by the caller's index.
			Collections.sort((Vector) this.children,nodeComparator);
		}

		class NodeComparator implements Comparator<DnDNode>, Serializable {
			@Override
			public boolean equals(Object obj) {
				return false;
			}
			@Override
			public int hashCode() {
				int hash = 7;
				return hash;
			}
			/**
			 * Orders nodes by their TreeEntry's orderIndex; both nodes must hold a TreeEntry or
			 * the cast fails.
			 */
			public int compare(DnDNode o1, DnDNode o2) {
				return Integer.compare(((TreeEntry)o1.getUserObject()).orderIndex, ((TreeEntry)o2.getUserObject()).orderIndex);
			}}
		protected NodeComparator nodeComparator = new NodeComparator();
		public DnDNode(Serializable data) {
			super(data);
		}
		public DnDNode(TreeEntry treeEntry) {
			super(treeEntry);
		}
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (this.isDataFlavorSupported(flavor)) {
				return getUserObject();
			} else { 
				throw new UnsupportedFlavorException(flavor);
			}
		}
		public DataFlavor[] getTransferDataFlavors() {
			try {
				DataFlavor[] result = {
						new DataFlavor(DnDNode.class,"DnDNode")
				};
				return result;
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}		
		}
		
		/**
		 * Accepts every serialized-object flavor, not only the one this node lists.
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.isFlavorSerializedObjectType();
		}
	}
	/**
	 * Shows the node's TreeEntry tooltip wrapped in a 600-pixel-wide HTML table.
	 */
	public static class OwnRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {
				if(value instanceof DnDNode) {
					String shortenedText = ((TreeEntry)(((DnDNode) value).getUserObject())).toolTipText;
					if (shortenedText != null) {
							if (!shortenedText.trim().isEmpty()) {
								// Text past 1500 characters is cut off and a bold "[...]" marker
								// appended.
								if (shortenedText.length()>1500) {
									shortenedText = shortenedText.substring(0, 1500) + " <b>[...]</b>";
								}
								this.setToolTipText("<html><table width=600><tr><td><font size=2>" + shortenedText + "</font></td></tr></table></html>");
							} else {
								this.setToolTipText(null);
							}
					} else {
						// A null or empty tooltip clears the tooltip left over from the previously
						// rendered node.
						this.setToolTipText(null);
					}
					
				}
				// The tooltip is set on this component before delegating, because the default
				// renderer hands back the same component for every row.
				return super.getTreeCellRendererComponent(tree, value, sel,
						expanded, leaf, row, hasFocus);
		}
	}

	/**
	 * JTree that starts a copy drag from the node under the pointer; the callbacks for the drag
	 * itself do nothing.
	 */
	class DragSourceJTree extends JTree implements DragGestureListener,DragSourceListener {
		public DragSourceJTree() {
			this(new DefaultTreeModel(new DefaultMutableTreeNode()));
		}
		public DragSourceJTree(DefaultTreeModel model) {
			super(model);
			DragSource dragSource = DragSource.getDefaultDragSource();
			dragSource.createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_COPY,this);
		}
		
		
		public void dragGestureRecognized(DragGestureEvent e) {
			TreePath path = getPathForLocation(e.getDragOrigin().x,
					e.getDragOrigin().y);
			// A drag that starts below the last row is on no node and drags nothing.
			if (path == null) return;
			// The cast needs the node under the pointer to be a DnDNode, which holds for nodes
			// made by addToTree but not for the default root of the no-argument constructor.
			DnDNode node = (DnDNode) path.getLastPathComponent();
			e.startDrag(DragSource.DefaultCopyDrop, node, this);
			
			
		}
		public void dragDropEnd(DragSourceDropEvent e) { }
		public void dragEnter(DragSourceDragEvent e) { }
		public void dragExit(DragSourceEvent e) { }
		public void dragOver(DragSourceDragEvent e) { }
		public void dropActionChanged(DragSourceDragEvent e) { }
	}
	/**
	 * Payload of every DnDNode: the name matched against children, the label shown in the tree,
	 * the sort key, the tooltip and every value recorded for the node.
	 */
	class TreeEntry implements Serializable {
		public String toolTipText;
		public Vector<String> allValues = new Vector<String>();
		public TreeEntry(String name, String displayName, Object userObject, int orderIndex,String tooltip) {
			super();
			this.userObject = userObject;
			this.name = name;
			this.displayName = displayName;
			this.orderIndex = orderIndex;
			this.toolTipText = tooltip;
		}
		public TreeEntry(String name, Object userObject, int orderIndex) {
			this(name,name,userObject,orderIndex,"");
		}
		public Object getUserObject() {
			return userObject;
		}
		public void setUserObject(Object userObject) {
			this.userObject = userObject;
		}
		public int orderIndex=0;
		public Object userObject;
		public String name;
		public String displayName; 
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getDisplayName() {
			return displayName;
		}
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		@Override
		public String toString() {
			return displayName;
		}
		/**
		 * Records a value, bolds the label once two distinct values have been seen, and rewrites
		 * the tooltip as value counts from most to least frequent.
		 */
		public void addValue(String value) {
			allValues.add(value);
			// Leading "<html>" and "<b>" are stripped first so the prefix does not pile up over
			// repeated calls.
			if (displayName.startsWith("<html>")) displayName = displayName.substring("<html>".length());
			if (displayName.startsWith("<b>")) displayName = displayName.substring("<b>".length());
			if (new HashSet<String>(allValues).size() > 1) {
				displayName =  "<html><b>" + displayName; 
			} else {
				displayName =  "<html>" + displayName;
			}
			Hashtable<String, Integer> statistics = new Hashtable<String, Integer>();
			for(String s: allValues) {
				if (statistics.containsKey(s)) {
					Integer i = statistics.get(s);
					i = i +1;
					statistics.put(s, i);
				} else {
					statistics.put(s, 1);
				}
			}
			ArrayList<Map.Entry<?, Integer>> l = new ArrayList<Map.Entry<?, Integer>>(statistics.entrySet());
			Collections.sort(l, new Comparator<Map.Entry<?,Integer>>() {

				public int compare(Map.Entry<?, Integer> o1,
						Map.Entry<?, Integer> o2) {
					return o1.getValue().compareTo(o2.getValue());
				}
			});
			// Sorting by ascending count and then reversing gives descending order. For values
			// "x", "y", "x" the tooltip lists "<b>x</b> [2]" before "<b>y</b> [1]"; equal counts
			// follow the Hashtable's iteration order.
			Collections.reverse(l);
			toolTipText = "";
			for(Map.Entry<?, Integer> entry: l) {
				toolTipText += "<b>" + entry.getKey()+ "</b>" + " [" +entry.getValue() + "]" + " &nbsp;&nbsp;&nbsp;";				
			}
		}
	}
	private static String baseURI = "http://ontology.example/EdiOnto";
	static String NS = baseURI +"#";
	
	
	
	static DefaultMutableTreeNode dummyRoot = new DefaultMutableTreeNode();
	/**
	 * DnDNode is an inner class and needs this model as its enclosing instance, which cannot be
	 * used before super runs. The superclass is therefore built with a plain node, and the real
	 * root is set right after.
	 */
	public EdimapperTreeModel() {
		super(dummyRoot);
		DnDNode newRoot = new DnDNode(new TreeEntry("EDIminer", null, -100));
		this.setRoot(newRoot);
	}
	/**
	 * Supplies each node's order index, tooltip and value, all looked up by the dash-joined prefix
	 * up to that node, e.g. "A-B" for the second part of "A-B-C".
	 */
	interface NodeInfoProvider {
		
		int getPartOrderIndex(String part);
		String getPartTooltip(String part);
		String getValue(String part);
		 
	}
	/**
	 * Returns the node for the last part. leafFormat is prefixed only to the label of a newly
	 * created last node, and userObject is stored in every TreeEntry this call creates.
	 */
	public DefaultMutableTreeNode addToTree(DefaultMutableTreeNode rootNode, String newNodeName, String leafFormat, Object userObject, NodeInfoProvider nip) {
		DefaultMutableTreeNode workingNode = rootNode;
		String[] parts = newNodeName.split("-");
		for (int i=0; i<parts.length; i++) {
			String part = parts[i];
			String previousParts = "";
			
			for(int j = 0; j<i; j++) {
				// append all previous ones
				previousParts += parts[j] + "-";
			}
			previousParts += part;
			// New nodes take no value from getValue; values are recorded only when a later name
			// reaches an existing node.
			if (getChildNode(workingNode, part) == null) {
				DnDNode newNode = new DnDNode(new TreeEntry(part, 
						(i==parts.length-1 ? leafFormat : "")
								+ part,
						userObject,nip.getPartOrderIndex(previousParts),nip.getPartTooltip(previousParts)));
				Enumeration e = workingNode.children();
				int insertAfter = 0;
				int newNodeIndex  = ((TreeEntry)newNode.getUserObject()).orderIndex;

				while (e.hasMoreElements()) {
					DnDNode otherNode = (DnDNode)e.nextElement();
					TreeEntry otherNodeTE = (TreeEntry)otherNode.getUserObject();
					int otherNodeIndex = otherNodeTE.orderIndex;
					if (newNodeIndex < otherNodeIndex) {
						break;
					} else {
						// insertAfter ends after the last sibling whose orderIndex is not greater
						// than the new node's. DnDNode.insert then re-sorts the children anyway.
						insertAfter = otherNode.getParent().getIndex(otherNode) + 1;
					}
				}
				workingNode.insert(newNode, insertAfter);
				workingNode = newNode;

			} else {
				workingNode = getChildNode(workingNode, part);
				if (workingNode instanceof DnDNode) {
					TreeEntry te = (TreeEntry) ((DnDNode) workingNode).getUserObject();
					String tooltip = nip.getPartTooltip(previousParts);
					String value = nip.getValue(previousParts);
					// A null tooltip or value from the provider leaves the entry unchanged.
					if (tooltip != null) {
						if (te.toolTipText == null) {
							te.toolTipText = tooltip;
						} else {
							te.toolTipText += " - " + tooltip;
						}
					}
					if (value != null) {
						te.addValue(value);
					}
				}
			}
		}
		return workingNode;
	}
	private int getElementOrderIndex(String elementName) {
		if (elementName.startsWith("Interchange")) return 0;
		return 1;
	}
	/**
	 * Returns the first child whose TreeEntry name equals part, or null; every child must hold a
	 * TreeEntry.
	 */
	private DefaultMutableTreeNode getChildNode(
			DefaultMutableTreeNode workingNode, String part) {
		Enumeration e = workingNode.children();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement();
			TreeEntry te = (TreeEntry)tn.getUserObject();
			if(te.getName().equals(part))
				return tn;
		}
		return null;
	}
}
