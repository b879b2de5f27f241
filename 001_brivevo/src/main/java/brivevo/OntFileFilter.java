package brivevo;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for the data file chooser: shows folders to browse through and OWL data files.
 */
public class OntFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase();
		return name.endsWith(".owl") || name.endsWith(".rdf");
	}

	@Override
	public String getDescription() {
		return "OWL data files (*.owl, *.rdf)";
	}

}
