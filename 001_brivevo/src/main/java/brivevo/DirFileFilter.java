package brivevo;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for the folder choosers: shows folders only.
 */
public class DirFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory();
	}

	@Override
	public String getDescription() {
		return "Folders";
	}

}
