// Stand-in for the DLVWrapper API's DLVInputProgramImpl: keeps the program's files and texts in order.
package it.unical.mat.wrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the files and texts that together form one DLV program.
 */
public class DLVInputProgramImpl implements DLVInputProgram {

	final List<String> files = new ArrayList<String>();
	final StringBuilder text = new StringBuilder();

	@Override
	public void addFile(String path) {
		files.add(path);
	}

	@Override
	public void addText(String text) {
		this.text.append(text).append('\n');
	}
}
