/*
 * Serializable holder for one JTree, so the tree can be written with object serialization.
 */
package brivevo;

import java.io.Serializable;

import javax.swing.JTree;

public class BIStorage implements Serializable {

	private JTree tree;
	
	public JTree getTree(){
		return tree;
	}
	
	public void setTree(JTree inputTree){
		tree = inputTree;
	}

}
