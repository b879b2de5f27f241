/*
 * Turns the concept nodes in map, keyed by concept name, into one tree under a "Business
 * Information" root and serializes it, wrapped in BIStorage, to path + "BIData.edimine". A node
 * whose empty_ literal is listed is cut from its parent with its whole subtree; a remaining
 * parentless node goes under the root.
 */
package brivevo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class BITreeGenerator {

	public BITreeGenerator(Map map, String path, List<String> emptyconcepts){
		

		//Create the nodes.
	    DefaultMutableTreeNode root =
	            new DefaultMutableTreeNode("Business Information");

		Set<String> keyset;
		keyset = map.keySet();
		
		for(String key:keyset){
			DefaultMutableTreeNode nodetemp = (DefaultMutableTreeNode) map.get(key);// get a concept node
			String searchtext = "empty_"+key;
			if(emptyconcepts.contains(searchtext)){
					nodetemp.removeFromParent();
			}
			else{
	    		// Nodes that still have a parent stay put, so a non-empty child of a removed node
	    		// leaves the tree with it.
	    		if(nodetemp.getParent()==null ){
	    			root.add(nodetemp);
	    		}
		    }			
		}

	    JTree tree = new JTree(root);

		  BIStorage bistorage = new BIStorage();
		  bistorage.setTree(tree);
		  try (FileOutputStream fileOut =
	         new FileOutputStream(path+"BIData.edimine");
	         ObjectOutputStream out = new ObjectOutputStream(fileOut))
	      {
	         out.writeObject(bistorage);
	      }catch(IOException i)
	      {
	          throw new UncheckedIOException(i);
	      }

	}

}
